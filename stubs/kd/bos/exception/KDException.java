/*
 * Stand-in for the platform's exception (kd.bos.exception).
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(BosErrorCode code, String message) {
		super(code + ": " + message);
	}
}
