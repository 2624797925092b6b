/*
 * Stand-in for the platform's tracing (kd.bos.trace).
 */
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String name, String operation) {
		return new TraceSpan(name, operation);
	}
}
