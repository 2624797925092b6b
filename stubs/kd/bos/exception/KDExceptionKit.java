/*
 * Stand-in for the platform's exception helper (kd.bos.exception).
 */
package kd.bos.exception;

public class KDExceptionKit {

	public static RuntimeException wrapRuntimeException(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
