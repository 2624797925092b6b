/*
 * Static accessors over JVM system properties; each boolean setting is false unless its property
 * equals "true", ignoring case.
 */
package kd.bos.dlock.config;

/**
 * 分布式锁配置，每次调用时读取系统属性
 */
public class DLockConfig {

	private DLockConfig() {
	}

	/**
	 * 账套节点不带__dlock__前缀
	 */
	public static boolean isdLockVersion2() {
		return Boolean.getBoolean("dlock.version2");
	}

	public static boolean isLockMaximumEnable() {
		return Boolean.getBoolean("dlock.maximum.enable");
	}

	/**
	 * 同一锁路径上等待锁的最大数
	 */
	public static int getLockMaximum() {
		// Integer.getInteger returns 1000 when the property is absent or not a valid integer.
		return Integer.getInteger("dlock.maximum", 1000);
	}

	/**
	 * 稳定模式的acquired标记存放在redis，而非zookeeper
	 */
	public static boolean useRedisAcquired() {
		return Boolean.getBoolean("dlock.redis.acquired");
	}
}
