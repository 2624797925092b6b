/*
 * Stand-in for the platform's tracing (kd.bos.trace): a span keeps its tags and logs them with
 * the elapsed time on close.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceSpan implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(TraceSpan.class);

	private final String name;
	private final String operation;
	private final Map<String, String> tags = new LinkedHashMap<>();
	private final long start = System.currentTimeMillis();

	protected TraceSpan(String name, String operation) {
		this.name = name;
		this.operation = operation;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	@Override
	public void close() {
		log.debug("{} {} {} {}: {} ms", getClass().getSimpleName(), name, operation, tags,
				System.currentTimeMillis() - start);
	}
}
