/*
 * Implements a distributed lock kept as one Redis hash per lock key, with the fields desc, owner,
 * waitingLocks and createTime. tryLock first raises waitingLocks, then polls hsetnx on desc until
 * it wins or times out, clearing holds left by instances that DLockUtil reports as not alive. On a
 * win, LOCK_SET_SCRIPT sets the expiry and metadata and lowers the waiter count, and the locker is
 * passed to RedisLockKeeper.keep. unlock deletes the hash only when nobody waits; otherwise it
 * removes just desc so a waiter's hsetnx can succeed. An optional reentrant counter rd
 * short-circuits nested lock and unlock calls, and static helpers read or force-release locks by
 * key.
 */
package kd.bos.dlock.redis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockUtil;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.util.DisCardUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于redis hash的分布式锁
 */
public class RedisLocker extends AbstractDLock implements DLock, Comparable<RedisLocker> {

    private final static Logger log = LoggerFactory.getLogger(RedisLocker.class);

    /**
     * Written into desc by the polling hsetnx and used as the prefix of lockDesc; the text before
     * the first '#' in desc is compared with it to tell this instance's holds from other
     * instances'.
     */
    private final static String ACQUIRED_INSTANCE = Instance.getInstanceId();

    /**
     * 5 * 60 * 1000 = 300000 ms, used by the five-argument constructor.
     */
    static final long defaultExpireTime = 5 * 60 * 1000L;//5分钟

    /**
     * lock hash map field
     */
    private final static String FIELD_DESC = "desc";
    private final static String FIELD_OWNER = "owner";
    private final static String FIELD_WAITING_LOCKS = "waitingLocks";
    private final static String FIELD_CREATE_TIME = "createTime";

    /**
     * Runs once hsetnx has been won: ARGV[1] is the expiry in ms, ARGV[2] the full lockDesc that
     * overwrites the bare instance id, ARGV[3] the formatted time and ARGV[4] the locking thread
     * id. It then removes the caller from the waiter count, never taking it below zero.
     */
    private final static String LOCK_SET_SCRIPT =
            "redis.call('pexpire', KEYS[1], ARGV[1]); " +
                    "redis.call('hset', KEYS[1], 'desc', ARGV[2]); " +
                    "redis.call('hset', KEYS[1], 'createTime', ARGV[3]); " +           //KEYS[1] 锁名称
                    "redis.call('hset', KEYS[1], 'owner', ARGV[4]); " +
                    "local waitLock = tonumber(redis.call('hget', KEYS[1] ,'waitingLocks')); " +
                    "if waitLock ~= nil and waitLock > 0 then " +
                    "  redis.call('hincrBy', KEYS[1], 'waitingLocks', -1); " +
                    "end;";
    /**
     * Acts only when owner equals the thread id passed in. With no waiters the whole hash is
     * deleted; otherwise only desc is removed, so the waitingLocks count survives and a polling
     * hsetnx can claim the lock.
     */
    private final static String UNLOCK_SCRIPT =
            "local waitingLocks=tonumber(redis.call('hget', KEYS[1] ,'waitingLocks')); " +
                    "local field = ARGV[1];" +
                    "local threadId=redis.call('hget', KEYS[1], 'owner');" +
                    "if threadId~=nil and threadId==field " +
                    "then " +
                    "if waitingLocks==nil or waitingLocks<= 0 " +
                    "then " +
                    "redis.call('del', KEYS[1]) " +
                    "else " +
                    "redis.call('hdel', KEYS[1], 'desc') " +
                    "end;" +
                    "end;";

    /**
     * Same delete-or-hdel rule as UNLOCK_SCRIPT, but without the owner check.
     */
    private final static String FORCE_UNLOCK_SCRIPT =
            "local waitingLocks=tonumber(redis.call('hget', KEYS[1] ,'waitingLocks')); " +
                    "if waitingLocks==nil or waitingLocks<= 0 " +
                    "then " +
                    "redis.call('del', KEYS[1]) " +
                    "else " +
                    "redis.call('hdel', KEYS[1], 'desc') " +
                    "end";
    /**
     * KEYS[2] names the field to test and ARGV[1] the instance believed dead. The field is
     * removed, and waitingLocks lowered when positive, only if its value up to the first '#' still
     * equals that instance.
     */
    private final static String RELEASE_NOT_LIVE_SCRIPT =
            "local field = ARGV[1];" +
                    "local instanceId = redis.call('hget', KEYS[1], KEYS[2]); " +
                    "if instanceId ~= nil and instanceId ~= ' ' then " +
                    "local index = string.find(instanceId, '#');" +
                    "instanceId = index and string.sub(instanceId, 1, index -1) or instanceId;" +
                    "if instanceId==field " +
                    "then " +
                    "redis.call('HDEL', KEYS[1], KEYS[2]); " +
                    "local waitLock = tonumber(redis.call('hget', KEYS[1] ,'waitingLocks'));" +
                    "if waitLock ~= nil and waitLock > 0 " +
                    "then redis.call('hincrBy', KEYS[1], 'waitingLocks', -1);" +
                    "end;" +
                    "end;" +
                    "end;";

    /**
     * Lowers the waiter count by one without going below zero; used when a waiter gives up.
     */
    private final static String WAITING_LOCKS_DECR_SCRIPT = "local waitLock = tonumber(redis.call('hget', KEYS[1] ,'waitingLocks'));" +
            "if waitLock ~= nil and waitLock > 0 " +
            "then redis.call('hincrBy', KEYS[1], 'waitingLocks', -1);" +
            "end;";

    /**
     * 锁占用最少时间
     */
    private final static long MIN_EXPIRE_TIME = 30000;//30s

    /**
     * The polling sleep is min(msTimeout, 1000), so lock() sleeps 1000 ms between attempts and
     * tryLock() sleeps 1 ms.
     */
    private final static long MAX_RETRY_INTERVAL = 1000;//1s

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own; the same pattern formats
     * createTime in now() and parses it in getLockInfo.
     */
    private static final ThreadLocal<SimpleDateFormat> TH_SDF = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private static String now() {
        return TH_SDF.get().format(new Date());
    }

    /**
     * 有效期
     */
    private long expireTime;
    /**
     * Used for all Redis work except touchExpire, which uses keeperAloneJedis.
     */
    private Supplier<JedisClient> jedisCreator;
    private Supplier<JedisClient> keeperAloneJedis;
    /**
     * 锁标识
     */
    private String lockKey;

    /**
     * 锁节点值
     */
    private String lockDesc;

    /**
     * Set after hsetnx wins and cleared inside the unlockObj block, so only one caller runs
     * UNLOCK_SCRIPT.
     */
    private volatile boolean acquired = false;
    private final Object unlockObj = new Object();

    /**
     * 可重入锁，有可能为null
     */
    private RedisLockManager.ReentrantDLock rd;
    private final String rootPath;

    public RedisLocker(Supplier<JedisClient> jedisCreator,
                       Supplier<JedisClient> keeperAloneJedis,
                       String lockKey, String lockDesc, String keyPrefix) {
        this(jedisCreator, keeperAloneJedis, lockKey, lockDesc, keyPrefix, defaultExpireTime);
    }

    public RedisLocker(Supplier<JedisClient> jedisCreator,
                       Supplier<JedisClient> keeperAloneJedis,
                       String lockKey, String lockDesc, String keyPrefix, long expireTime) {
        super();
        // Any expiry below 30000 ms is raised to 30000; for example, 10000 becomes 30000.
        if (expireTime < MIN_EXPIRE_TIME) {
            expireTime = MIN_EXPIRE_TIME;
        }

        Objects.requireNonNull(lockKey, "Lock key can not be null.");
        this.jedisCreator = jedisCreator;
        this.keeperAloneJedis = keeperAloneJedis;
        this.rootPath = keyPrefix;
        this.lockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
        // The result looks like instanceId#host#threadText#desc; only the part before the first
        // '#' is compared by tryLock and RELEASE_NOT_LIVE_SCRIPT.
        this.lockDesc = ACQUIRED_INSTANCE + '#'
                + DLockUtil.getHostAddress() + '#'
                + Thread.currentThread() + '#'
                + (lockDesc == null ? "" : lockDesc);
        this.expireTime = expireTime;
    }

    @Override
    public String[] getLockAccountIds() {
        // Lists the keys under rootPath, strips that prefix and keeps the text up to the first
        // '/'. For example, with rootPath "p/" the key "p/acc1/x" yields "acc1". Keys with no '/'
        // after the prefix are skipped, and the TreeSet sorts and removes duplicates.
        try (JedisClient jedis = jedisCreator.get()) {
            Set<String> accountIds = jedis.keys(rootPath + "*");
            if (accountIds.isEmpty()) {
                return empty_strings;
            }
            Set<String> ret = new TreeSet<>();
            for (String key : accountIds) {
                key = key.substring(rootPath.length());
                int i = key.indexOf('/');
                if (i != -1) {
                    ret.add(key.substring(0, i));
                }
            }
            if (ret.isEmpty()) {
                return empty_strings;
            }
            return ret.toArray(new String[ret.size()]);
        }
    }

    public void setReentrantDLock(RedisLockManager.ReentrantDLock rd) {
        this.rd = rd;
    }

    /**
     * True only when PEXPIRE replies 1, which happens when the key still exists.
     */
    boolean touchExpire() {
        try (JedisClient jedis = keeperAloneJedis.get()) {
            return 1L == jedis.pexpire(lockKey, expireTime);
        }
    }

    /**
     * Redis PTTL: remaining ms, or a negative value when the key or its expiry is absent.
     */
    long pttl() {
        try (JedisClient jedis = jedisCreator.get()) {
            return jedis.pttl(lockKey);
        }
    }

    long getExpireTime() {
        return expireTime;
    }

    @Override
    public void lock() {
        // With a Long.MAX_VALUE timeout, the elapsed-time check never ends the wait.
        tryLock(Long.MAX_VALUE);
    }

    @Override
    public boolean tryLock() {
        // A 1 ms timeout: after a failed hsetnx and a 1 ms sleep the elapsed check usually returns
        // false, unless a dead holder was cleared first.
        return tryLock(1);
    }

    @Override
    public boolean tryLock(long msTimeout) {

        boolean reentry = false;
        // When rd reports that it cannot release, the lock counts as already held through rd and
        // only the reference count rises. Otherwise the count rises before going to Redis, and
        // every failure path below lowers it again.
        if (rd != null) {
            reentry = true;
            //1. 非第一次加锁，可重入
            if (!rd.canRelease()) {
                rd.incRef();
                return true;
            }
            //2. 全局第一次加锁，需加锁到redis
            rd.incRef();
        }

        //3. 一个锁的生命周期内只有一把锁
        if (acquired) {
            // One RedisLocker can hold the lock at most once until unlock clears acquired.
            throw new IllegalStateException("Has acquired");
        }

        log.debug("acquire lock " + lockKey + "..." + (reentry ? " reentryDLock" : ""));

        //4. 加锁
        JedisClient jedis = jedisCreator.get();
        try {
            // 处理锁排队，等待锁可用
            jedis.hincrBy(lockKey, FIELD_WAITING_LOCKS, 1);
            //设置锁的值，表示当前线程等待获取分布式锁

            long sleep = Math.min(msTimeout, MAX_RETRY_INTERVAL);

            // The waiter count was raised just before this loop, which keeps UNLOCK_SCRIPT from
            // deleting the hash while this caller polls. hsetnx returns 1 only when desc was
            // absent, which means this caller won.
            for (long ts = System.currentTimeMillis();
                 jedis.hsetnx(lockKey, FIELD_DESC, ACQUIRED_INSTANCE) != 1L;/*本客户端等待时设置失败则继续等待*/ ) {

                /**获取锁标识,进行判断*/
                String instanceId = jedis.hget(lockKey, FIELD_DESC);
                if (instanceId != null) {

                    // A bare instance id, written by hsetnx before LOCK_SET_SCRIPT runs, has no
                    // '#' and is used whole.
                    int i = instanceId.indexOf('#');
                    if (i != -1) {
                        instanceId = instanceId.substring(0, i);
                    }
                    //加锁方不同了，注意在本服务器多线程中，那instanceId就一样了
                    if (!ACQUIRED_INSTANCE.equals(instanceId)) {
                        // Only holders from other instances are checked for liveness; threads of
                        // this instance share the id and simply wait.
                        log.info(String.format("check lock %s instance %s if alive before...", lockKey, instanceId));
                        //判断实例是否存活
                        if (!DLockUtil.isInstanceAlive(instanceId)) {
                            log.info(String.format("del lock %s during instance %s dead...", lockKey, instanceId));

                            // Clears desc only if the dead instance still holds it, then retries
                            // hsetnx at once, skipping both the sleep and the timeout check.
                            jedis.eval(RELEASE_NOT_LIVE_SCRIPT, 2, lockKey, FIELD_DESC, instanceId);
                            continue;//继续尝试
                        } else {
                            log.info(String.format("check lock %s instance %s still alive...", lockKey, instanceId));
                        }
                    }
                }

                // The connection is closed during the sleep and reopened afterwards. On interrupt
                // the waiter count is lowered and the RuntimeException is caught by the outer
                // catch, which also lowers rd.
                if (sleep > 0) {
                    try {
                        //存活，sleep一下
                        jedis.close();
                        Thread.sleep(sleep);
                        jedis = jedisCreator.get();
                    } catch (InterruptedException e) {
                        jedis = jedisCreator.get();
                        jedis.eval(WAITING_LOCKS_DECR_SCRIPT, 1, lockKey);
                        throw new RuntimeException(e);
                    }
                }

                // The timeout is checked only after a sleep. For example, with msTimeout 2500 the
                // checks fall at about 1000, 2000 and 3000 ms, and the caller gives up at the
                // third.
                if (System.currentTimeMillis() - ts >= msTimeout) {
                    //超时不需要了，去除自增1
                    jedis.eval(WAITING_LOCKS_DECR_SCRIPT, 1, lockKey);
                    if (reentry) {
                        rd.decRef();
                    }
                    return false;
                }
            }

            acquired = true;
            // The owner is recorded as the locking thread's id, which unlock must match.
            jedis.eval(LOCK_SET_SCRIPT, 1, lockKey, String.valueOf(expireTime),
                    lockDesc, now(), String.valueOf(Thread.currentThread().getId()));
            log.debug("acquired lock " + lockKey + (reentry ? " reentryDLock" : ""));
        } catch (Exception e) {
            log.info("acquire lock failed " + lockKey + (reentry ? " reentryDLock" : ""));
            if (reentry) {
                rd.decRef();
            }
            // The failure propagates after rd has been lowered; finally still closes the
            // connection.
            throw e;
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
        //MUST AFTER try block
        RedisLockKeeper.keep(this);
        // keep(this) sits outside the try, so an exception from it never reaches the decRef path
        // while the Redis lock is held.
        return true;
    }

    @Override
    public void unlock() {
        // With no Redis hold, only rd's entry for this key is released and Redis is not called.
        if (!acquired) {
            if (rd != null) {
                rd.release(lockKey);
            }
            return;
        }

        log.debug("release lock " + lockKey + "...");

        /*1. 重入锁释放*/
        if (rd != null) {
            // The lock stays in Redis while local reentrant references remain; the last release
            // drops rd's entry and falls through to the Redis unlock.
            rd.decRef();
            //2. 本地无需释放
            if (!rd.canRelease()) {
                return;
            }

            /*3. 释放重入锁*/
            rd.release(lockKey);
        }

        if (acquired) {
            // The re-check under unlockObj means concurrent unlock or close calls run the script
            // once. acquired is cleared before eval, so a failing eval still leaves the locker
            // marked released.
            synchronized (unlockObj) {
                try (JedisClient jedis = jedisCreator.get()) {
                    if (acquired) {
                        acquired = false;
                        // The current thread's id must equal the stored owner; when unlock runs on
                        // a different thread, the script changes nothing in Redis.
                        jedis.eval(UNLOCK_SCRIPT, 1, lockKey, String.valueOf(Thread.currentThread().getId()));
                        RedisLockKeeper.unkeep(this);
                    }
                } catch (Exception e) {
                    log.info("release lock failed " + lockKey + "...");
                    throw e;
                }
            }
        }
    }

    @Override
    public void close() {
        // Lets try-with-resources release the lock.
        unlock();
    }

    /**
     * Returns the same instance; the mode does not change.
     */
    @Override
    public DLock fastMode() {
        /**
         * NO-OP
         */
        return this;
    }

    @Override
    public DLock stableMode() {
        /**
         * NO-OP
         */
        return this;
    }

    @Override
    public int compareTo(RedisLocker o) {
        // Orders lockers by their full Redis key.
        return this.lockKey.compareTo(o.lockKey);
    }

    /**
     * Returns null when hgetAll finds no fields. Missing fields become 0, and an unparsable
     * createTime also stays 0. Non-numeric owner or waitingLocks values raise
     * NumberFormatException. The TTL comes from a separate PTTL call.
     */
    static DLockInfo getLockInfo(JedisClient jedis, String lockKey, String keyPrefix) {
        String fullLockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
        Map<String, String> map = jedis.hgetAll(fullLockKey);
        if (!map.isEmpty()) {
            String createTime = map.get(FIELD_CREATE_TIME);
            String desc = map.get(FIELD_DESC);
            String owner = map.get(FIELD_OWNER);
            String waitingLocks = map.get(FIELD_WAITING_LOCKS);

            long n_owner = (owner == null ? 0 : Long.parseLong(owner));
            long n_createTime = 0;
            try {
                n_createTime = (createTime == null ? 0 : TH_SDF.get().parse(createTime).getTime());
            } catch (ParseException e) {
                DisCardUtil.discard();
            }
            int n_waitingLocks = (waitingLocks == null ? 0 : Integer.parseInt(waitingLocks));
            long pttl = jedis.pttl(fullLockKey);

            return new DLockInfo(lockKey, fullLockKey, desc, n_owner,
                    n_createTime, pttl, n_waitingLocks);
        } else {
            return null;
        }
    }

    /**
     * Strips the getPathPrefix result from each matched key to get the short key passed to
     * getLockInfo; keys that vanish before their hgetAll are left out.
     */
    static Map<String, DLockInfo> getAllLockInfo(JedisClient jedis, String keyPrefix) {
        String prefix = DLockUtil.getPathPrefix(keyPrefix);
        int len = prefix.length();
        Map<String, DLockInfo> map = new HashMap<>();
        for (String fullLockKey : jedis.keys(prefix + "*" /*通配*/)) {
            String lockKey = fullLockKey.substring(len/*全路径长度*/);
            DLockInfo lock = getLockInfo(jedis, lockKey, keyPrefix);
            if (lock != null) {
                map.put(lockKey, lock);
            }
        }
        return map;
    }

    /**
     * Ignores ownership but keeps the waiter rule: a key with waiters only loses desc.
     */
    static void forceUnlock(JedisClient jedis, String rootPath, String... keys) {
        for (String key : keys) {
            String fullLockKey = DLockUtil.getFullPath(rootPath, key);

            log.info("unlock path :" + fullLockKey);

            jedis.eval(FORCE_UNLOCK_SCRIPT, 1, fullLockKey);
        }
    }

    /**
     * When waiters keep the hash alive after the first forced unlock, the loop deletes the key
     * outright. For example, with waitingLocks 2 the script only removes desc, getLockInfo is
     * still non-null, and del removes the key; the loop repeats until getLockInfo returns null.
     */
    static void forceClear(JedisClient jedis, String rootPath, String... keys) {
        for (String key : keys) {
            log.info("clear lock path :" + key);
            forceUnlock(jedis, rootPath, key);
            while (getLockInfo(jedis, key, rootPath) != null) {
                forceUnlock(jedis, rootPath, key);
                jedis.del(DLockUtil.getFullPath(rootPath, key));
            }
        }
    }
}
