/*
 * Stand-in for the platform's in-memory tracing (kd.bos.trace.tracer).
 */
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;

public class MemSpanTrace extends TraceSpan {

	private MemSpanTrace(String name, String operation) {
		super(name, operation);
	}

	public static MemSpanTrace create(String name, String operation) {
		return new MemSpanTrace(name, operation);
	}
}
