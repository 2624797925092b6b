package kd.bos.dlock;

import java.util.Map;

public interface DLockManager {

	/**
	 * @param lockPath  锁路径，相对根路径
	 * @param lockDesc  锁描述
	 * @param reentrant 同一线程内是否可重入
	 */
	DLock createLock(String lockPath, String lockDesc, boolean reentrant);

	/**
	 * 根路径下所有被持有的锁
	 */
	Map<String, DLockInfo> getAllLockInfo();

	/**
	 * @return 锁被持有时的信息，否则null
	 */
	DLockInfo getLockInfo(String key);

	void forceUnlock(String... keys);

	void forceClear(String... keys);
}
