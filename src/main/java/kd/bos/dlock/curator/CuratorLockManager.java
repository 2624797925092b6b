/*
 * Manages distributed locks kept as ZooKeeper nodes through Curator clients, and picks a client
 * for each key from a split client set. createLock returns the thread's existing reentrant lock,
 * or else builds a DLock that lazily creates a performance or stability mutex, acquires it with
 * tracing and auditing, and on final release tries to delete the key's empty nodes. Reentrant
 * locks are shared per thread through a thread-local map keyed by full path, with a reference
 * count, so only the first acquire and the last release touch the mutex. A static per-path counter
 * tracks live lock objects; when it exceeds a configured maximum, it is checked against the real
 * number of waiting nodes. Inspection walks the node tree, and forced unlock or clear deletes
 * nodes and, when configured, a Redis marker.
 */
package kd.bos.dlock.curator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.KDExceptionKit;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundVersionable;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorLockManager implements DLockManager {

	private static final Logger log = LoggerFactory.getLogger(CuratorLockManager.class);
	private static final String TRACER_NAME = "DLock";
	private static final String AUDIT_NAME = "dlock_cost";
	private static final String LEASE_PARENT = "leases";
	private static final String LOCK_PARENT = "locks";
	private static final String LOCK_ACQUIRED = "acquired";
	private static final String REDIS_URL = InterProcessMutexStability.REDIS_URL;
	/**
	 * Shared results for a key that has a leases node but no leases. The true flag stops
	 * getAllLockInfo from descending into it.
	 */
	private static final DLockInfoItem no_lockinfo_with_lockkey = new DLockInfoItem(null, true);
	/**
	 * Shared result for a key with no leases node, or one whose lookup failed. The false flag
	 * makes getAllLockInfo treat it as a folder and recurse into its children.
	 */
	private static final DLockInfoItem no_lockinfo_without_lockkey = new DLockInfoItem(null, false);

	/**
	 * Pairs a lock's info with whether the key is a lock node, so the tree walk can tell a lock
	 * that is not held from an intermediate path.
	 */
	private static final class DLockInfoItem {

		private DLockInfo info;
		private boolean isLockKey;

		private DLockInfoItem(DLockInfo info, boolean isLockKey) {
			this.info = info;
			this.isLockKey = isLockKey;
		}

	}

	/**
	 * Per-thread map from full path to reentrant wrapper. createLock adds entries; unlock removes
	 * them on the last release, or when the lock was never acquired.
	 */
	private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock = ThreadLocal
			.withInitial(() -> new HashMap<String, ReentrantDLock>());

	private DLockMode defaultMode;
	private ZookeeperClientSplit zkClient;
	private String connectString;
	private final String rootPath;

	// 存放lockPath并发次数
	private static volatile Map<String, AtomicInteger> keySizeMap = new ConcurrentHashMap<>();

	/**
	 * @param connectString 注册中心地址
	 * @param rootPath      根路径
	 * @param defaultMode   默认锁模式
	 */
	public CuratorLockManager(String connectString, String rootPath, DLockMode defaultMode) throws KDException {
		this.connectString = connectString;
		// A null root path becomes an empty string, and any other root path is trimmed.
		this.rootPath = rootPath == null ? "" : rootPath.trim();
		this.defaultMode = defaultMode;
		start();
	}

	private void start() throws KDException {
		this.zkClient = new ZookeeperClientSplit(connectString);
	}

	/**
	 * Counts nested successful acquires of one lock by one thread. canRelease becomes true once
	 * the count falls to zero or below.
	 */
	static class ReentrantDLock {

		private DLock lock;
		private int ref;

		ReentrantDLock(DLock lock) {
			this.lock = lock;
			this.ref = 0;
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
	}

	private String getFullPath(String lockPath) {
		return DLockUtil.getFullPath(this.rootPath, lockPath.trim());
	}

	@Override
	public DLock createLock(final String lockPath, final String lockDesc, boolean reentrant) {
		// The client is chosen from the raw key, matching getLockInfo, forceUnlock and forceClear,
		// so every call for one key reaches the same ZooKeeper client.
		final CuratorFramework client = zkClient.getBalanceClient(lockPath);
		String fullPath = getFullPath(lockPath);
		if (reentrant) {
			// A thread that already has a reentrant lock for this path gets the same object back,
			// and the path counter is not incremented again.
			ReentrantDLock rlock = thReentrantDLock.get().get(fullPath);
			if (rlock != null) {
				return rlock.lock;
			}
		}
		// One increment per new lock object. It is undone by the first unlock or by a failed
		// acquire.
		AtomicInteger count = CuratorLockManager.keySizeMap.computeIfAbsent(fullPath, k -> new AtomicInteger(0));
		incrementLockCount(count);
		DLock lock = new AbstractDLock() {

			private static final String TRACER_ACQUIRE_NAME = "acquire";
			private static final String TRACER_PATH_TAG_NAME = "path";

			private boolean acquired = false;
			private boolean lockOccurException = false;
			private boolean calledUnlock = false;
			// fastMode and stableMode only take effect before the mutex is created, because
			// getMutex caches the mutex until release sets it to null.
			private DLockMode lockMode = defaultMode;
			private InterProcessLock mutex;

			@Override
			public String[] getLockAccountIds() {
				GetChildrenBuilder getChildren = client.getChildren();
				try {
					// Lists the children of the root path's parent as account IDs. If the root
					// path has no '/', substring throws, and the catch returns empty_strings.
					String path = rootPath.substring(0, rootPath.lastIndexOf('/'));
					List<String> accountIds = getChildren.forPath(path);
					if (!accountIds.isEmpty()) {
						Set<String> ret;
						if(DLockConfig.isdLockVersion2()) {
							ret = accountIds.stream().collect(Collectors.toSet());
						}else {
							// For example, child "__dlock__acc1" yields "acc1"; children without
							// the prefix are dropped, and the TreeSet returns the rest sorted.
							ret = getPrefixAccountIds("__dlock__", accountIds);
						}

						if (ret.isEmpty()) {
							return empty_strings;
						}
						return ret.toArray(new String[ret.size()]);
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
				return empty_strings;
			}

			private Set<String> getPrefixAccountIds(String prefix, List<String> accountIds) {
				Set<String> ret = new TreeSet<>();
				for (String key : accountIds) {
					if (key.startsWith(prefix)) {
						ret.add(key.substring(prefix.length()));
					}
				}
				return ret;
			}

			// unlock passes false, so a release without a created mutex raises an error instead of
			// creating a mutex that was never acquired.
			private InterProcessLock getMutex(boolean ensureCreate) {
				if (mutex == null) {
					if (!ensureCreate) {
						throw new IllegalStateException(Resources.getString("bos-dlock", "CuratorLockManager_0"));
					}
					switch (lockMode) {
						case performance:
							mutex = new InterProcessMutexPerformance(client, fullPath, lockDesc);
							break;
						case stability:
							mutex = new InterProcessMutexStability(client, fullPath, lockDesc);
							break;
						default:
							// 不应该到达的分支，方便扩展
							throw new UnsupportedOperationException("Unsupproted mode: " + lockMode);
					}
				}
				return mutex;
			}

			@Override
			public void lock() {
				try {
					validateLockCount(fullPath, count, client);
					log.debug("acquire lock " + lockPath + "...");
					if (reentrant) {
						// Only an acquire at ref 0 touches the mutex. For example, lock() twice on
						// one thread gives one mutex acquire and ref 2.
						ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
						if (rd.ref <= 0) {
							tryAcquire();
						}
						rd.incRef();
					} else {
						tryAcquire();
					}
					log.debug("acquired lock " + lockPath);
				} catch (Exception e) {
					log.error("acquire lock failed: " + fullPath, e);
					// The flag stops the later unlock from decrementing the path counter a second
					// time.
					lockOccurException = true;
					decrementLockCount(fullPath);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}

			private void tryAcquire() throws Exception {
				// The span, the memory trace and the audit are all closed after acquire returns,
				// so their timing covers the blocking wait.
				try (
						TraceSpan ts = Tracer.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
						MemSpanTrace mst = MemSpanTrace.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
						Auditable audit = Audit.audit(AUDIT_NAME, lockPath);) {
					mst.addTag(TRACER_PATH_TAG_NAME, lockPath);
					ts.addTag(TRACER_PATH_TAG_NAME, lockPath);
					getMutex(true).acquire();
					// Set only after acquire succeeds; unlock relies on this flag to decide
					// whether there is anything to release.
					acquired = true;
				}
			}

			@Override
			public boolean tryLock(long timeoutMillis) {
				try {
					validateLockCount(fullPath, count, client);
					log.debug("acquire lock " + lockPath + "...");
					if (reentrant) {
						ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
						// The thread already holds this lock, so the mutex is skipped and only ref
						// is bumped.
						if (rd.ref > 0) {
							rd.incRef();
							log.debug("acquired lock " + lockPath);
							return true;
						}
						if (getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
							acquired = true;
							rd.incRef();
							log.debug("acquired lock " + lockPath);
							return true;
						}
						// On timeout the counter stays incremented until unlock, which then only
						// decrements it and drops the thread's entry.
						return false;
					} else {
						if (getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
							acquired = true;
							log.debug("acquired lock " + lockPath);
							return true;
						}
						return false;
					}
				} catch (Exception e) {
					log.error("acquire lock failed: " + fullPath, e);
					lockOccurException = true;
					decrementLockCount(fullPath);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}

			@Override
			public boolean tryLock() {
				// Waits at most one millisecond.
				return tryLock(1);
			}

			@Override
			public void unlock() {
				// Lock Occurred exception, No need to decrement lock count.
				if (!lockOccurException && !calledUnlock) {
					decrementLockCount(fullPath);
				}
				// Ensures the counter is decremented at most once per lock object, even when
				// unlock runs once for each nested reentrant acquire.
				calledUnlock = true;

				// Nothing was acquired, so only this lock's own thread-local entry is removed; an
				// entry belonging to another lock object is left alone.
				if (!acquired) {
					ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
					if (rd != null && rd.lock == this) {
						thReentrantDLock.get().remove(fullPath);
					}
					return;
				}
				try {
					log.debug("release lock " + lockPath + "...");
					if (reentrant) {
						ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
						if (rd == null) {
							throw new IllegalStateException(Resources.getString("bos-dlock", "CuratorLockManager_1"));
						}
						rd.decRef();
						// Last nested release: the mutex is freed and set to null so a later
						// acquire builds a new one, the thread entry is dropped, and empty nodes
						// are cleared.
						if (rd.canRelease()) {
							getMutex(false).release();
							mutex = null;
							acquired = false;
							thReentrantDLock.get().remove(fullPath);
							tryClear(client, fullPath);
						}
					} else {
						getMutex(false).release();
						mutex = null;
						acquired = false;
						tryClear(client, fullPath);
					}
				} catch (Exception e) {
					log.error("unlock failed: " + fullPath, e);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}

			@Override
			public void close() {
				// Lets try-with-resources release the lock.
				unlock();
			}

			@Override
			public DLock fastMode() {
				lockMode = DLockMode.performance;
				return this;
			}

			@Override
			public DLock stableMode() {
				lockMode = DLockMode.stability;
				return this;
			}
		};

		if (reentrant) {
			thReentrantDLock.get().put(fullPath, new ReentrantDLock(lock));
		}
		return lock;
	}

	/**
	 * Runs only when the limit is enabled and the local count exceeds it. The count is checked
	 * against the children of the locks node, with one 2-second retry if that node is missing. It
	 * throws if the real children exceed the maximum; otherwise the local count is treated as
	 * stale and reset. For example, maximum 100, count 101 and 40 children gives a warning and a
	 * reset to 0.
	 */
	private void validateLockCount(String fullPath, AtomicInteger currentNum, CuratorFramework client) throws Exception {
		if (DLockConfig.isLockMaximumEnable()) {
			if (DLockConfig.getLockMaximum() < currentNum.get()) {
				Stat stat = client.checkExists().forPath(fullPath + "/" + LOCK_PARENT);
				if (stat == null) {
					TimeUnit.SECONDS.sleep(2);
					stat = client.checkExists().forPath(fullPath + "/" + LOCK_PARENT);
				}
				if (stat != null) {
					int numChildren = stat.getNumChildren();
					if (numChildren > DLockConfig.getLockMaximum()) {
						throw new KDException(BosErrorCode.dlock, String.format(
								"Acquire the lock error, the number of locks cannot exceed the maximum.\n Instance=%s, lockKey=%s, maximum=%s",
								Instance.getInstanceId(), fullPath, DLockConfig.getLockMaximum()));
					}
				}
				log.warn(String.format(
						"Something wrong occurred in the lock path :%s, maybe the lock was not close correctly.Resetting concurrent lock count.",
						fullPath));
				resetLockCount(fullPath);
			}
		}
	}

	/**
	 * Synchronized together with the other counter methods on this manager, so a decrement and its
	 * removal are not interleaved with them.
	 */
	private synchronized void incrementLockCount(AtomicInteger count) {
		count.getAndIncrement();
	}

	private synchronized void decrementLockCount(String fullPath) {
		AtomicInteger lockCount = keySizeMap.get(fullPath);
		// The entry is removed at zero or below, so idle paths do not stay in the map.
		if (lockCount != null && lockCount.decrementAndGet() <= 0) {
			keySizeMap.remove(fullPath);
		}
	}

	private synchronized void resetLockCount(String fullPath) {
		AtomicInteger lockCount = keySizeMap.get(fullPath);
		if (lockCount != null) {
			lockCount.set(0);
		}
	}

	/**
	 * Deletes locks, leases and the key node in one transaction. If any of them still has children
	 * or is missing, the whole transaction fails and nothing is deleted; every error is ignored.
	 */
	private void tryClear(CuratorFramework client, String fullPath) {
		try {
			client.transaction().forOperations(
					client.transactionOp().delete().forPath(fullPath + '/' + LOCK_PARENT),
					client.transactionOp().delete().forPath(fullPath + '/' + LEASE_PARENT),
					client.transactionOp().delete().forPath(fullPath));
		} catch (KeeperException.NotEmptyException | KeeperException.NoNodeException e) {
			DisCardUtil.discard();
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}

	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> ret = new HashMap<>();
		try {
			// Results from all clients are merged into one map; a key found on a later client
			// overwrites an earlier one.
			for (CuratorFramework client : zkClient.getClients()) {
				GetChildrenBuilder getChildren = client.getChildren();
				ExistsBuilder checkExists = client.checkExists();
				GetDataBuilder getData = client.getData();
				String path = getFullPath("");
				// Drops the last character of the path built for an empty key before listing its
				// children.
				path = path.substring(0, path.length() - 1);
				for (String key : getChildren.forPath(path)) {
					getAllLockInfo(key, ret, getChildren, checkExists, getData);
				}
			}
		} catch (Exception e) {
			DisCardUtil.discard();
		}
		return ret;
	}

	/**
	 * Recurses depth-first, building keys such as "a/b". Held locks are recorded; lock keys
	 * without leases are neither recorded nor descended.
	 */
	private void getAllLockInfo(String longKey, Map<String, DLockInfo> map, GetChildrenBuilder getChildren,
			ExistsBuilder checkExists, GetDataBuilder getData) {
		DLockInfoItem di = getLockInfo(longKey, getChildren, checkExists, getData);
		if (di.info != null) {
			map.put(longKey, di.info);
		} else if (!di.isLockKey) {
			try {
				for (String key : getChildren.forPath(getFullPath(longKey))) {
					String subKey = longKey + '/' + key;
					getAllLockInfo(subKey, map, getChildren, checkExists, getData);
				}
			} catch (Exception e) {
				DisCardUtil.discard();
			}
		}
	}

	@Override
	public DLockInfo getLockInfo(String key) {
		return getLockInfo(key, zkClient.getBalanceClient(key).getChildren(),
				zkClient.getBalanceClient(key).checkExists(), zkClient.getBalanceClient(key).getData()).info;
	}

	private DLockInfoItem getLockInfo(String key, GetChildrenBuilder getChildren, ExistsBuilder checkExists,
			GetDataBuilder getData) {
		try {
			String value = null;
			// owner of lease node's sessionId
			long ephemeralOwner = 0;
			long ctime = 0;
			int waitingLocks = 0;

			// leases parent
			String leasesPath = getFullPath(key + '/' + LEASE_PARENT);
			// No leases node means this key is not a lock node.
			Stat leasesStat = checkExists.forPath(leasesPath);
			if (leasesStat == null) {
				return no_lockinfo_without_lockkey;
			}
			if (leasesStat.getNumChildren() <= 0) {
				// lockKey && no children
				return no_lockinfo_with_lockkey;
			}

			// Sorts by the text after "-lease-" (7 characters), so "x-lease-0000000003" sorts by
			// "0000000003".
			List<String> sortedLockIds = getChildren.forPath(leasesPath).stream()
					.sorted(Comparator.comparing(o -> o.substring(o.indexOf("-lease-") + 7)))
					.collect(Collectors.toList());

			for (String lockId : sortedLockIds) {
				String lockIdPath = leasesPath + '/' + lockId;
				if (value == null) {
					// The stored value is read only from the first lease in sorted order.
					value = new String(getData.forPath(lockIdPath), "UTF-8");
				}
				Stat idStat = checkExists.forPath(lockIdPath);
				// Keeps the earliest creation time and that lease's session owner; ctime 0 marks
				// that nothing has been seen yet.
				if (ctime == 0 || ctime > idStat.getCtime()) {
					ctime = idStat.getCtime();
					ephemeralOwner = idStat.getEphemeralOwner();
				}
			}

			String locksPath = getFullPath(key + '/' + LOCK_PARENT);
			Stat locksStat = checkExists.forPath(locksPath);
			if (locksStat != null) {
				// Waiting locks are counted as the children of the locks node.
				waitingLocks += locksStat.getNumChildren();
			}

			return new DLockInfoItem(
					new DLockInfo(key, getFullPath(""), value, ephemeralOwner, ctime, 0, waitingLocks), true);
		} catch (Exception e) {
			DisCardUtil.discard();
		}
		// Any failure reports the key as not a lock node, so the tree walk will try to descend
		// into it.
		return no_lockinfo_without_lockkey;
	}

	@Override
	public void forceUnlock(String... keys) {
		if (keys == null || keys.length <= 0) {
			return;
		}
		try {
			for (String key : keys) {
				CuratorFramework client = zkClient.getBalanceClient(key);
				// A guaranteed delete that also removes child nodes; it is reused below for the
				// acquired marker and for the lease.
				BackgroundVersionable background = client.delete().guaranteed().deletingChildrenIfNeeded();

				GetChildrenBuilder getChildren = client.getChildren();
				String path = getFullPath(key);
				try {

					// The acquired marker is removed from Redis or from ZooKeeper, depending on
					// configuration; failures are ignored so the lease is still deleted.
					if (DLockConfig.useRedisAcquired()) {
						try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
							jedisClient.del(path + '/' + LOCK_ACQUIRED);
						}
					} else {
						background.forPath(path + '/' + LOCK_ACQUIRED);
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
				try {
					List<String> leasePaths = getChildren.forPath(path + '/' + LEASE_PARENT);
					if (!leasePaths.isEmpty()) {
						log.info("unlock path :" + path);
						List<String> sortedList = leasePaths.stream()
								.sorted(Comparator
										.comparing(o -> o.substring(o.indexOf("-lease-") + 7)))
								.collect(Collectors.toList());
						// Deletes only the first lease in sequence order, releasing one holder
						// rather than every lease.
						String deleteLeasePath = sortedList.get(0);
						background.forPath(path + '/' + LEASE_PARENT + '/' + deleteLeasePath);
					}
					// Decrements the local counter only if this path is still being tracked.
					if (keySizeMap.containsKey(path)) {
						decrementLockCount(path);
					}
				} catch (KeeperException.NoNodeException e) {
					// ignore if lease parent node not exists
					DisCardUtil.discard();
				}
			}
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	@Override
	public void forceClear(String... keys) {
		if (keys == null || keys.length <= 0) {
			return;
		}
		try {
			for (String key : keys) {
				CuratorFramework client = zkClient.getBalanceClient(key);
				BackgroundVersionable background = client.delete().guaranteed().deletingChildrenIfNeeded();
				String path = getFullPath(key);
				try {
					log.info("clear lock path :" + path);
					// Removes the whole key subtree, drops the path's local counter entirely, and
					// deletes any Redis acquired marker.
					background.forPath(path);
					keySizeMap.remove(path);
					if (DLockConfig.useRedisAcquired()) {
						try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
							jedisClient.del(path + '/' + LOCK_ACQUIRED);
						}
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
			}
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

}
