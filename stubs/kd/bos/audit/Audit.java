/*
 * Stand-in for the platform's audit API (kd.bos.audit): it logs how long the audited work took.
 */
package kd.bos.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Audit {

	private static final Logger log = LoggerFactory.getLogger(Audit.class);

	public static Auditable audit(String name, String key) {
		long start = System.currentTimeMillis();
		return () -> log.debug("{} {}: {} ms", name, key, System.currentTimeMillis() - start);
	}
}
