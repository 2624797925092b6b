/*
 * Tests RedisLockManager against a real Redis server at the dlock.redis.url property
 * (localhost:6379 by default). A raw Jedis connection reads each lock's hash directly at
 * PREFIX/path, checking the fields desc and waitingLocks, the key's TTL, and whether the key
 * exists. Each test builds its own manager field and uses its own path (r1 to r8), so no test
 * waits on a lock left by another.
 */
package kd.bos.dlock.redis;

import static kd.bos.dlock.LockTestSupport.awaitWaiting;
import static kd.bos.dlock.LockTestSupport.tryLockElsewhere;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.instance.Instance;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

class RedisLockManagerTest {

    private static final String URL = System.getProperty("dlock.redis.url", "localhost:6379");
    private static final String PREFIX = "__dlock__test";

    private static Jedis jedis;
    private final RedisLockManager manager = new RedisLockManager(URL, PREFIX);

    @BeforeAll
    static void connect() {
        jedis = new Jedis(HostAndPort.from(URL));
        // Deletes keys left by earlier runs, so stale locks cannot block these tests.
        jedis.keys(PREFIX + "/*").forEach(jedis::del);
    }

    @AfterAll
    static void disconnect() {
        jedis.close();
    }

    private static String key(String path) {
        return PREFIX + '/' + path;
    }

    @Test
    void secondLockerWaitsUntilTheFirstUnlocks() throws Exception {
        DLock first = manager.createLock("r1", "first", false);
        first.lock();
        CompletableFuture<Void> waiter = CompletableFuture.runAsync(() -> {
            try (DLock second = manager.createLock("r1", "second", false)) {
                second.lock();
            }
        });
        TimeUnit.MILLISECONDS.sleep(300);
        assertFalse(waiter.isDone());
        first.unlock();
        waiter.get(10, TimeUnit.SECONDS);
        // After both lockers have released, the lock key itself is deleted.
        assertFalse(jedis.exists(key("r1")));
    }

    @Test
    void timedOutTryLockLeavesWaitingLocksAsItWas() throws Exception {
        DLock lock = manager.createLock("r2", "held", false);
        lock.lock();
        String waiting = jedis.hget(key("r2"), "waitingLocks");
        assertFalse(tryLockElsewhere(manager, "r2"));
        // A tryLock from elsewhere that times out must leave waitingLocks as it found it, so it
        // does not count as a waiter afterwards.
        assertEquals(waiting, jedis.hget(key("r2"), "waitingLocks"));
        lock.unlock();
    }

    @Test
    void reentrantLockNestsAndATimedOutTryLockHoldsNothing() throws Exception {
        DLock outer = manager.createLock("r3", "outer", true);
        outer.lock();
        assertSame(outer, manager.createLock("r3", "inner", true));
        // Locked twice, so one unlock keeps it held, as the next assertion checks.
        outer.lock();
        outer.unlock();
        assertFalse(tryLockElsewhere(manager, "r3"));
        outer.unlock();
        assertTrue(tryLockElsewhere(manager, "r3"));

        DLock holder = manager.createLock("r3", "holder", false);
        holder.lock();
        assertFalse(CompletableFuture.supplyAsync(() -> {
            DLock reentrant = manager.createLock("r3", "reentrant", true);
            // Both attempts fail because holder has the lock. The lambda returns false only when
            // nothing was acquired and the next request gave a new object, which shows the cache
            // entry was dropped.
            boolean locked = reentrant.tryLock(100) || reentrant.tryLock(100);
            reentrant.unlock();
            DLock next = manager.createLock("r3", "next", true);
            next.unlock();
            return locked || reentrant == next;
        }).get(10, TimeUnit.SECONDS));
        // Starts true, so the assertion also fails if the catch block never runs.
        AtomicBoolean retried = new AtomicBoolean(true);
        Thread interrupted = new Thread(() -> {
            DLock reentrant = manager.createLock("r3", "interrupted", true);
            try {
                reentrant.tryLock(10000);
            } catch (RuntimeException e) {
                retried.set(reentrant.tryLock(100));
            }
        });
        interrupted.start();
        awaitWaiting(manager, "r3", 1);
        // The interrupt makes the waiting tryLock throw; the retry inside the catch must fail too,
        // and waitingLocks must be back to 0.
        interrupted.interrupt();
        interrupted.join(10000);
        assertFalse(retried.get());
        assertEquals("0", jedis.hget(key("r3"), "waitingLocks"));
        holder.unlock();
    }

    @Test
    void keeperRenewsAHeldLock() throws Exception {
        DLock lock = manager.createLock("r4", "kept", false);
        lock.lock();
        // Shortens the TTL to 3000 ms, then polls for up to about 3 s for a renewal to push it
        // back above 3000.
        jedis.pexpire(key("r4"), 3000);
        for (int i = 0; i < 30 && jedis.pttl(key("r4")) <= 3000; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertTrue(jedis.pttl(key("r4")) > 3000);
        lock.unlock();
    }

    @Test
    void lockOfADeadInstanceIsTakenOverAtOnce() {
        DLock lock = manager.createLock("r5", "next", false);
        // desc is instanceId#ip#thread#text. An instance on another host is taken as alive here,
        // so the lock cannot be taken.
        jedis.hset(key("r5"), "desc", "1@another-host#127.0.0.1#Thread[main]#alive elsewhere");
        assertFalse(lock.tryLock());
        String id = Instance.getInstanceId();
        // Same host but pid Integer.MAX_VALUE, which has no process, so the holder counts as dead
        // and tryLock takes the lock over at once.
        jedis.hset(key("r5"), "desc", Integer.MAX_VALUE + id.substring(id.indexOf('@')) + "#127.0.0.1#Thread[main]#dead");
        assertTrue(lock.tryLock());
        assertTrue(manager.getLockInfo("r5").getDesc().endsWith("#next"));
        lock.unlock();
    }

    @Test
    void lockInfoAndAllLockInfo() {
        DLock lock = manager.createLock("r6/a", "info", false);
        lock.lock();
        DLockInfo info = manager.getLockInfo("r6/a");
        assertTrue(info.getDesc().startsWith(Instance.getInstanceId() + '#'));
        assertTrue(info.getDesc().endsWith("#info"));
        // The owner recorded is the locking thread's id.
        assertEquals(Thread.currentThread().getId(), info.getOwner());
        assertTrue(info.getCreateTime() > 0 && info.getPttl() > 0);
        assertEquals(info.getDesc(), manager.getAllLockInfo().get("r6/a").getDesc());
        lock.unlock();
        assertNull(manager.getLockInfo("r6/a"));
    }

    @Test
    void forceUnlockLetsAWaiterInAndForceClearRemovesTheLock() throws Exception {
        DLock holder = manager.createLock("r7", "holder", false);
        holder.lock();
        CompletableFuture<Boolean> waiter = CompletableFuture
                .supplyAsync(() -> manager.createLock("r7", "waiter", false).tryLock(10000));
        awaitWaiting(manager, "r7", 1);
        manager.forceUnlock("r7");
        assertTrue(waiter.get(10, TimeUnit.SECONDS));
        assertTrue(manager.getLockInfo("r7").getDesc().endsWith("#waiter"));
        // A fake waiter that will never arrive: forceClear must still return within 5 s and delete
        // the key.
        jedis.hincrBy(key("r7"), "waitingLocks", 1);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> manager.forceClear("r7"));
        assertNull(manager.getLockInfo("r7"));
    }

    @Test
    void lockAccountIdsAreTheAccountsUnderTheRootPrefix() {
        // Held so that its key exists; the manager with the bare __dlock__ prefix then lists r8acc
        // among its account ids.
        DLock lock = new RedisLockManager(URL, "__dlock__r8acc").createLock("k", "", false);
        lock.lock();
        DLock root = new RedisLockManager(URL, "__dlock__").createLock("k", "", false);
        assertTrue(Arrays.asList(root.getLockAccountIds()).contains("r8acc"));
        lock.unlock();
    }
}
