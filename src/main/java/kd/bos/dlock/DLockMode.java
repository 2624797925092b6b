/*
 * Two lock modes; the example hands performance to CuratorLockManager.
 */
package kd.bos.dlock;

public enum DLockMode {
	/**
	 * 性能模式
	 */
	performance,
	/**
	 * 稳定模式：持有标记不随会话失效
	 */
	stability
}
