/*
 * Creates Redis-backed distributed locks and answers admin queries about them. Each lock is a
 * RedisLocker that takes a fresh pooled client through the method references it is given. The
 * admin methods borrow one client per call and hand it to RedisLocker's static helpers along with
 * the key prefix. Reentrant locks are cached per thread in a static ThreadLocal map keyed by full
 * lock path, so a thread asking again for the same path gets the same lock object back.
 */
package kd.bos.dlock.redis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockUtil;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * 基于redis的分布式锁管理
 */
public class RedisLockManager implements DLockManager {

    /**
     * Static, so it is shared by every manager instance; being thread-local, one thread's
     * reentrant lock is never handed to another thread.
     */
    private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock = ThreadLocal
            .withInitial(() -> new HashMap<String, ReentrantDLock>());

    private final String url;
    private final String keyPrefix;

    /**
     * @param url       redis地址，host:port
     * @param keyPrefix 锁key前缀
     */
    public RedisLockManager(String url, String keyPrefix) {
        this.url = url;
        this.keyPrefix = keyPrefix;
    }

    /**
     * Wraps a reentrant lock with a hold counter; canRelease is true once the count is zero or
     * below.
     */
    static class ReentrantDLock {

        private final DLock lock;
        private int ref;

        ReentrantDLock(DLock lock) {
            this.lock = lock;
        }

        void incRef() {
            ref++;
        }

        void decRef() {
            ref--;
        }

        boolean canRelease() {
            return ref <= 0;
        }

        void release(String lockKey) {
            // The two-argument remove drops the entry only while it still maps to this wrapper, so
            // a newer wrapper under the same key is left in place.
            thReentrantDLock.get().remove(lockKey, this);
        }
    }

    private JedisClient getJedisClient() {
        return RedisFactory.getJedisClient(url);
    }

    @Override
    public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
        // The cache key is the full path, so the same relative path under two different prefixes
        // gives two separate entries.
        String lockKey = DLockUtil.getFullPath(keyPrefix, lockPath);
        if (reentrant) {
            ReentrantDLock rd = thReentrantDLock.get().get(lockKey);
            if (rd != null) {
                return rd.lock;
            }
        }
        // Method references rather than a client, so the locker can take a new pooled connection
        // each time it needs one.
        RedisLocker locker = new RedisLocker(this::getJedisClient, this::getJedisClient, lockPath, lockDesc, keyPrefix);
        if (reentrant) {
            ReentrantDLock rd = new ReentrantDLock(locker);
            locker.setReentrantDLock(rd);
            thReentrantDLock.get().put(lockKey, rd);
        }
        return locker;
    }

    @Override
    public Map<String, DLockInfo> getAllLockInfo() {
        // Try-with-resources gives the connection back to the pool even if the lookup throws.
        try (JedisClient jedis = getJedisClient()) {
            return RedisLocker.getAllLockInfo(jedis, keyPrefix);
        }
    }

    @Override
    public DLockInfo getLockInfo(String key) {
        try (JedisClient jedis = getJedisClient()) {
            return RedisLocker.getLockInfo(jedis, key, keyPrefix);
        }
    }

    @Override
    public void forceUnlock(String... keys) {
        try (JedisClient jedis = getJedisClient()) {
            RedisLocker.forceUnlock(jedis, keyPrefix, keys);
        }
    }

    @Override
    public void forceClear(String... keys) {
        try (JedisClient jedis = getJedisClient()) {
            RedisLocker.forceClear(jedis, keyPrefix, keys);
        }
    }
}
