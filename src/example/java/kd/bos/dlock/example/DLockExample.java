/*
 * Demonstrates one lock path through two managers in turn, ZooKeeper first and then Redis. While
 * the lock is held, it probes the lock from another thread and prints the lock info. After
 * try-with-resources closes the lock, it repeats the info and the probe. Both args[0] and args[1]
 * must be present, or main fails before or between the runs.
 */
package kd.bos.dlock.example;

import java.util.concurrent.CompletableFuture;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.curator.CuratorLockManager;
import kd.bos.dlock.redis.RedisLockManager;

/**
 * Takes a lock on ZooKeeper and on Redis: args are the ZooKeeper connect string and the Redis URL (host:port).
 */
public class DLockExample {

	public static void main(String[] args) throws Exception {
		run("zookeeper", new CuratorLockManager(args[0], "/dlock/__dlock__demo", DLockMode.performance));
		run("redis", new RedisLockManager(args[1], "__dlock__demo"));
	}

	private static void run(String name, DLockManager manager) throws Exception {
		try (DLock lock = manager.createLock("orders/42", "example", false)) {
			lock.lock();
			System.out.println(name + ": locked orders/42");
			System.out.println(name + ": another thread's tryLock: " + tryLockElsewhere(manager));
			System.out.println(name + ": " + manager.getLockInfo("orders/42"));
		}
		System.out.println(name + ": unlocked, getLockInfo: " + manager.getLockInfo("orders/42"));
		System.out.println(name + ": another thread's tryLock: " + tryLockElsewhere(manager));
	}

	/**
	 * Probes from a pool thread so the caller that holds the lock is not the one trying. A fresh
	 * non-reentrant lock is used, get() blocks for its answer, and close() runs on the probe lock
	 * whether or not tryLock succeeded.
	 */
	private static boolean tryLockElsewhere(DLockManager manager) throws Exception {
		return CompletableFuture.supplyAsync(() -> {
			try (DLock other = manager.createLock("orders/42", "other", false)) {
				return other.tryLock();
			}
		}).get();
	}
}
