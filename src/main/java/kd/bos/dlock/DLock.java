package kd.bos.dlock;

/**
 * 分布式锁，由 {@link DLockManager#createLock(String, String, boolean)} 创建
 */
public interface DLock extends AutoCloseable {

	/**
	 * 加锁，直到获得锁为止
	 */
	void lock();

	/**
	 * 尝试加锁，不等待
	 */
	boolean tryLock();

	/**
	 * 尝试加锁，最多等待timeoutMillis毫秒
	 */
	boolean tryLock(long timeoutMillis);

	void unlock();

	/**
	 * 同unlock
	 */
	@Override
	void close();

	/**
	 * 性能模式
	 */
	DLock fastMode();

	/**
	 * 稳定模式
	 */
	DLock stableMode();

	/**
	 * 锁根路径旁的账套
	 */
	String[] getLockAccountIds();
}
