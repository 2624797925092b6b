/*
 * Adapts a Curator semaphore with one lease to InterProcessLock. Acquiring stores the lease in a
 * field, and releasing returns it and clears the field. isAcquiredInThisProcess only tests that
 * field, so the field is the sole record of holding.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;

/**
 * 性能模式：fullPath上只有一个租约的信号量，租约节点(fullPath/leases)存放锁描述，等待者在fullPath/locks排队
 */
class InterProcessMutexPerformance implements InterProcessLock {

	private final InterProcessSemaphoreV2 semaphore;
	/**
	 * Volatile, so a lease written by the acquiring thread is visible to isAcquiredInThisProcess
	 * on another thread.
	 */
	private volatile Lease lease;

	InterProcessMutexPerformance(CuratorFramework client, String fullPath, String lockDesc) {
		semaphore = new InterProcessSemaphoreV2(client, fullPath, 1);
		// String.valueOf turns a null description into the text "null" instead of failing.
		semaphore.setNodeData(String.valueOf(lockDesc).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void acquire() throws Exception {
		lease = semaphore.acquire();
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws Exception {
		// Curator's timed acquire returns null when time runs out, which makes this return false.
		lease = semaphore.acquire(time, unit);
		return lease != null;
	}

	@Override
	public void release() throws Exception {
		semaphore.returnLease(lease);
		lease = null;
	}

	@Override
	public boolean isAcquiredInThisProcess() {
		return lease != null;
	}
}
