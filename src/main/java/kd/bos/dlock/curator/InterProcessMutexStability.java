/*
 * Acquisition takes two steps: first the parent's semaphore lease, then polling every 100 ms to
 * create the acquired marker. If the deadline passes first, it gives the lease back. Release
 * deletes the marker and then returns the lease. useRedisAcquired is read anew on each create and
 * delete, and it picks whether the marker lives in Redis or in a persistent ZooKeeper node.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.config.DLockConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * 稳定模式：在性能模式的租约之上，持有者另建fullPath/acquired标记，标记不随会话失效，
 * 存放在zookeeper的持久节点，或DLockConfig.useRedisAcquired()时存放在redis；标记存在时等待
 */
class InterProcessMutexStability extends InterProcessMutexPerformance {

	/**
	 * Read once when the class loads, defaulting to localhost:6379.
	 */
	static final String REDIS_URL = System.getProperty("dlock.redis.url", "localhost:6379");
	private static final String LOCK_ACQUIRED = "acquired";
	private static final long RETRY_INTERVAL = 100;

	private final CuratorFramework client;
	private final String acquiredPath;
	private final String lockDesc;

	InterProcessMutexStability(CuratorFramework client, String fullPath, String lockDesc) {
		super(client, fullPath, lockDesc);
		this.client = client;
		this.acquiredPath = fullPath + '/' + LOCK_ACQUIRED;
		this.lockDesc = String.valueOf(lockDesc);
	}

	@Override
	public void acquire() throws Exception {
		super.acquire();
		// A Long.MAX_VALUE budget means the loop can exit only by creating the marker.
		awaitAcquired(System.currentTimeMillis(), Long.MAX_VALUE);
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws Exception {
		// start is taken before waiting for the lease, so queuing time counts toward one budget;
		// with 5 s given and 3 s spent on the lease, about 2 s remain for marker polling.
		long start = System.currentTimeMillis();
		return super.acquire(time, unit) && awaitAcquired(start, unit.toMillis(time));
	}

	private boolean awaitAcquired(long start, long timeoutMillis) throws Exception {
		while (!createAcquired()) {
			// Checked only after a failed create, so at least one attempt is made even when the
			// budget is already spent. On timeout the lease goes back through super, so no marker
			// delete is tried.
			if (System.currentTimeMillis() - start >= timeoutMillis) {
				super.release();
				return false;
			}
			TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL);
		}
		return true;
	}

	private boolean createAcquired() throws Exception {
		if (DLockConfig.useRedisAcquired()) {
			try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
				// setnx returns 1 only if the key was absent, which makes the Redis key exclusive
				// like the node.
				return jedisClient.setnx(acquiredPath, lockDesc) == 1L;
			}
		}
		try {
			client.create().withMode(CreateMode.PERSISTENT).forPath(acquiredPath,
					lockDesc.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (KeeperException.NodeExistsException e) {
			return false;
		}
	}

	@Override
	public void release() throws Exception {
		if (DLockConfig.useRedisAcquired()) {
			try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
				jedisClient.del(acquiredPath);
			}
		} else {
			try {
				// guaranteed() has Curator keep retrying the delete in the background if the
				// connection fails.
				client.delete().guaranteed().forPath(acquiredPath);
			} catch (KeeperException.NoNodeException e) {
				// 已被forceUnlock删除
			}
		}
		super.release();
	}
}
