/*
 * Stand-in for the platform's audit API (kd.bos.audit), which is not part of this module.
 */
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

	@Override
	void close();
}
