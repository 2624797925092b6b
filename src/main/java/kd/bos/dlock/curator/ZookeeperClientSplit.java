/*
 * Opens one started Curator client for each non-blank ';'-separated ensemble, waiting up to 15 s
 * for each to connect. A lock key is mapped to one client by its hash, so a given key always
 * reaches the same ensemble while the list is unchanged. A connect failure closes that client and
 * throws KDException.
 */
package kd.bos.dlock.curator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * 每个zookeeper集群一个客户端，集群之间以';'分隔，锁按key的hash分布到各集群
 */
class ZookeeperClientSplit {

	private static final int CONNECT_TIMEOUT_SECONDS = 15;

	private final List<CuratorFramework> clients = new ArrayList<>();

	ZookeeperClientSplit(String connectString) throws KDException {
		for (String ensemble : connectString.split(";")) {
			if (ensemble.trim().isEmpty()) {
				continue;
			}
			CuratorFramework client = CuratorFrameworkFactory.newClient(ensemble.trim(),
					new ExponentialBackoffRetry(1000, 3));
			client.start();
			boolean connected;
			try {
				connected = client.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and treats the interruption as a failed connect.
				Thread.currentThread().interrupt();
				connected = false;
			}
			if (!connected) {
				client.close();
				throw new KDException(BosErrorCode.dlock, "Can not connect to zookeeper: " + ensemble);
			}
			clients.add(client);
		}
	}

	CuratorFramework getBalanceClient(String key) {
		// floorMod keeps the index within 0..size-1 even for negative hash codes; a hash of -7
		// with 3 clients gives index 2. With no ensembles parsed, size is zero and this throws
		// ArithmeticException.
		return clients.get(Math.floorMod(key.hashCode(), clients.size()));
	}

	List<CuratorFramework> getClients() {
		return clients;
	}
}
