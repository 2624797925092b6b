package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class LockTestSupport {

	private LockTestSupport() {
	}

	/** tryLock(200) on key from another thread, as another caller would; unlocks what it took. */
	public static boolean tryLockElsewhere(DLockManager manager, String key) throws Exception {
		// Runs on a pool thread, so the caller's reentrant lock is not shared. get gives up after
		// 10 s rather than hanging.
		return CompletableFuture.supplyAsync(() -> {
			try (DLock other = manager.createLock(key, "other", false)) {
				return other.tryLock(200);
			}
		}).get(10, TimeUnit.SECONDS);
	}

	/** Waits until getLockInfo(key) counts the given number of waiting locks. */
	public static void awaitWaiting(DLockManager manager, String key, int waiting) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so about 10 s before failing.
		for (int i = 0; i < 100; i++) {
			DLockInfo info = manager.getLockInfo(key);
			if (info != null && info.getWaitingLocks() == waiting) {
				return;
			}
			TimeUnit.MILLISECONDS.sleep(100);
		}
		fail(key + " never had " + waiting + " waiting");
	}
}
