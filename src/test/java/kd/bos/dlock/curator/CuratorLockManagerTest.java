/*
 * Tests CuratorLockManager against an in-process ZooKeeper TestingServer, using a second raw
 * Curator client, zk, to check the nodes the locks leave behind. One manager in performance mode
 * is shared by every test, and each test uses its own path (z1 to z10) so the tests do not block
 * one another. Tests that switch on behaviour through system properties clear those properties in
 * finally blocks, so later tests see the defaults.
 */
package kd.bos.dlock.curator;

import static kd.bos.dlock.LockTestSupport.awaitWaiting;
import static kd.bos.dlock.LockTestSupport.tryLockElsewhere;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockMode;
import kd.bos.exception.KDException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

class CuratorLockManagerTest {

	private static final String ROOT = "/dlock/__dlock__acc";

	private static TestingServer server;
	private static CuratorLockManager manager;
	private static CuratorFramework zk;

	@BeforeAll
	static void start() throws Exception {
		server = new TestingServer();
		manager = new CuratorLockManager(server.getConnectString(), ROOT, DLockMode.performance);
		zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		zk.start();
	}

	@AfterAll
	static void stop() throws Exception {
		zk.close();
		server.close();
	}

	@Test
	void secondLockWaitsForTheFirstAndThePathIsClearedAfter() throws Exception {
		DLock first = manager.createLock("z1", "first", false);
		first.lock();
		// A second manager on the same root, so the waiter gets its lock from a different manager
		// instance.
		CuratorLockManager otherManager = new CuratorLockManager(server.getConnectString(), ROOT,
				DLockMode.performance);
		DLock second = otherManager.createLock("z1", "second", false);
		CompletableFuture<Void> waiter = CompletableFuture.runAsync(second::lock);
		// Gives the waiter time to block; the next assertion checks that it is still waiting while
		// the first lock is held.
		TimeUnit.MILLISECONDS.sleep(300);
		assertFalse(waiter.isDone());
		first.unlock();
		waiter.get(10, TimeUnit.SECONDS);
		second.close();
		// Once both holders have unlocked, the lock's node is gone.
		assertNull(zk.checkExists().forPath(ROOT + "/z1"));
	}

	@Test
	void stableModeWaitsForAStaleAcquiredMarker() throws Exception {
		try (DLock lock = manager.createLock("z2", "stable", false).stableMode()) {
			lock.lock();
			// In stable mode the holder writes its description into an acquired child node.
			assertEquals("stable", new String(zk.getData().forPath(ROOT + "/z2/acquired"), StandardCharsets.UTF_8));
		}
		assertNull(zk.checkExists().forPath(ROOT + "/z2"));

		// a marker left by a holder whose session is gone
		zk.create().creatingParentsIfNeeded().forPath(ROOT + "/z2/acquired");
		DLock lock = manager.createLock("z2", "next", false).stableMode();
		assertFalse(lock.tryLock(300));
		manager.forceUnlock("z2");
		assertTrue(lock.tryLock(300));
		lock.unlock();
	}

	@Test
	void tryLockFailsWhileHeldAndSucceedsOnceFree() throws Exception {
		DLock lock = manager.createLock("z3", "held", false);
		lock.lock();
		assertFalse(tryLockElsewhere(manager, "z3"));
		lock.unlock();
		assertTrue(tryLockElsewhere(manager, "z3"));
	}

	@Test
	void reentrantLockIsReleasedAtTheLastUnlock() throws Exception {
		DLock outer = manager.createLock("z4", "outer", true);
		outer.lock();
		DLock inner = manager.createLock("z4", "inner", true);
		// A reentrant lock asked for again on the same thread is the same object, so the inner
		// unlock leaves the lock held.
		assertSame(outer, inner);
		inner.lock();
		inner.unlock();
		assertFalse(tryLockElsewhere(manager, "z4"));
		outer.unlock();
		assertTrue(tryLockElsewhere(manager, "z4"));

		DLock holder = manager.createLock("z4", "holder", false);
		holder.lock();
		// In another thread a reentrant tryLock times out because holder has the lock; after
		// unlock, asking again must give a new object, which shows the failed attempt left no
		// cached entry behind.
		assertTrue(CompletableFuture.supplyAsync(() -> {
			DLock timedOut = manager.createLock("z4", "timed out", true);
			timedOut.tryLock(100);
			timedOut.unlock();
			DLock next = manager.createLock("z4", "next", true);
			next.unlock();
			return next != timedOut;
		}).get(10, TimeUnit.SECONDS));
		holder.unlock();
	}

	@Test
	void lockInfoWhileHeldAndNullWhenFree() throws Exception {
		DLock lock = manager.createLock("z5", "holder", false);
		lock.lock();
		DLockInfo info = manager.getLockInfo("z5");
		assertEquals("holder", info.getDesc());
		assertNotEquals(0L, info.getOwner());
		assertTrue(info.getCreateTime() > 0);
		lock.unlock();
		assertNull(manager.getLockInfo("z5"));
	}

	@Test
	void allLockInfoHasNestedKeys() throws Exception {
		DLock nested = manager.createLock("z6/a", "nested", false);
		nested.lock();
		DLock plain = manager.createLock("z6b", "plain", false);
		plain.lock();
		Map<String, DLockInfo> all = manager.getAllLockInfo();
		// A nested path such as z6/a is reported under its path relative to the root.
		assertEquals("nested", all.get("z6/a").getDesc());
		assertEquals("plain", all.get("z6b").getDesc());
		nested.unlock();
		plain.unlock();
		assertFalse(manager.getAllLockInfo().containsKey("z6/a"));
	}

	@Test
	void forceUnlockLetsAWaiterIn() throws Exception {
		DLock holder = manager.createLock("z7", "holder", false);
		holder.lock();
		CompletableFuture<Boolean> waiter = CompletableFuture
				.supplyAsync(() -> manager.createLock("z7", "waiter", false).tryLock(10000));
		// Waits until the waiter is counted before forcing the unlock, so the forced unlock hands
		// the lock to it.
		awaitWaiting(manager, "z7", 1);
		manager.forceUnlock("z7");
		assertTrue(waiter.get(10, TimeUnit.SECONDS));
		assertEquals("waiter", manager.getLockInfo("z7").getDesc());
		holder.unlock();
		// The old holder's late unlock does not take the lock away from the waiter that now holds
		// it.
		assertEquals("waiter", manager.getLockInfo("z7").getDesc());
	}

	@Test
	void forceClearRemovesThePathAndTheRedisMarker() throws Exception {
		// With this property set, the acquired marker is kept in Redis rather than in ZooKeeper,
		// as the next assertions check; forceClear has to remove both.
		System.setProperty("dlock.redis.acquired", "true");
		try (Jedis jedis = new Jedis(HostAndPort.from(InterProcessMutexStability.REDIS_URL))) {
			DLock lock = manager.createLock("z8", "held", false).stableMode();
			lock.lock();
			assertEquals("held", jedis.get(ROOT + "/z8/acquired"));
			assertNull(zk.checkExists().forPath(ROOT + "/z8/acquired"));
			manager.forceClear("z8");
			assertNull(jedis.get(ROOT + "/z8/acquired"));
			assertNull(zk.checkExists().forPath(ROOT + "/z8"));
			lock.unlock();
		} finally {
			System.clearProperty("dlock.redis.acquired");
		}
	}

	@Test
	void lockAccountIdsInBothNamingForms() throws Exception {
		zk.create().creatingParentsIfNeeded().forPath("/ids/__dlock__acc1");
		zk.create().forPath("/ids/plain");
		DLock lock = new CuratorLockManager(server.getConnectString(), "/ids/__dlock__acc1", DLockMode.performance)
				.createLock("k", "", false);
		// Sibling nodes of the root are read as account ids: by default only names with the
		// __dlock__ prefix count, with the prefix stripped, so acc1.
		assertArrayEquals(new String[] { "acc1" }, lock.getLockAccountIds());
		System.setProperty("dlock.version2", "true");
		try {
			// With dlock.version2 on, every sibling name is returned unchanged, plain included.
			assertEquals(new HashSet<>(Arrays.asList("__dlock__acc1", "plain")),
					new HashSet<>(Arrays.asList(lock.getLockAccountIds())));
		} finally {
			System.clearProperty("dlock.version2");
		}
	}

	@Test
	void lockOverTheMaximumWaitingFails() throws Exception {
		System.setProperty("dlock.maximum.enable", "true");
		System.setProperty("dlock.maximum", "1");
		try {
			DLock holder = manager.createLock("z10", "holder", false);
			holder.lock();
			// two locks counted but none waiting in ZooKeeper: the count is reset and the lock waits
			CompletableFuture<Void> first = CompletableFuture.runAsync(() -> lockAndUnlock("z10"));
			awaitWaiting(manager, "z10", 1);
			CompletableFuture<Void> second = CompletableFuture.runAsync(() -> lockAndUnlock("z10"));
			awaitWaiting(manager, "z10", 2);
			// With a limit of 1 and two locks already waiting, a third lock throws KDException
			// instead of waiting.
			assertThrows(KDException.class, manager.createLock("z10", "over", false)::lock);
			holder.unlock();
			// Both waiters get the lock in turn once holder unlocks, and release it through close.
			CompletableFuture.allOf(first, second).get(10, TimeUnit.SECONDS);
		} finally {
			System.clearProperty("dlock.maximum.enable");
			System.clearProperty("dlock.maximum");
		}
	}

	private static void lockAndUnlock(String key) {
		try (DLock lock = manager.createLock(key, "waiter", false)) {
			lock.lock();
		}
	}
}
