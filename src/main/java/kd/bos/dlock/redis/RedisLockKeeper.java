/*
 * Registered lockers live in a concurrent set that is shared with a daemon thread started at class
 * initialisation. keep and unkeep add and remove entries, and the thread sweeps the set about once
 * a second until it is interrupted.
 */
package kd.bos.dlock.redis;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 锁持有期间续期：一个守护线程定期检查，剩余有效期不足一半时续期
 */
final class RedisLockKeeper {

    private final static Logger log = LoggerFactory.getLogger(RedisLockKeeper.class);

    private final static long CHECK_INTERVAL = 1000;//1s

    /**
     * A concurrent key set lets lock threads register or unregister while the keeper thread
     * iterates, without ConcurrentModificationException.
     */
    private final static Set<RedisLocker> lockers = ConcurrentHashMap.newKeySet();

    static {
        Thread keeper = new Thread(RedisLockKeeper::run, "RedisLockKeeper");
        keeper.setDaemon(true);
        keeper.start();
    }

    private RedisLockKeeper() {
    }

    static void keep(RedisLocker locker) {
        lockers.add(locker);
    }

    static void unkeep(RedisLocker locker) {
        lockers.remove(locker);
    }

    private static void run() {
        while (true) {
            for (RedisLocker locker : lockers) {
                try {
                    //锁已不存在时续期失败，不再维持
                    if (locker.pttl() < locker.getExpireTime() / 2 && !locker.touchExpire()) {
                        lockers.remove(locker);
                    }
                } catch (Exception e) {
                    // An exception only logs, and the locker stays in the set to be retried on the
                    // next sweep.
                    log.warn("keep lock failed", e);
                }
            }
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // Interruption ends the thread, and nothing here starts it again.
                return;
            }
        }
    }
}
