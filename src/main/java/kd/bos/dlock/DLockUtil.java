/*
 * Static helpers for building lock paths from a root, finding this host's address and asking
 * whether an instance is alive.
 */
package kd.bos.dlock;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.instance.Instance;

public class DLockUtil {

	private DLockUtil() {
	}

	public static String getFullPath(String rootPath, String lockPath) {
		// Joins with exactly one slash and trims nothing, so ("/dlock", "a/b") gives "/dlock/a/b"
		// and a root ending in '/' gives "//".
		return rootPath + '/' + lockPath;
	}

	/**
	 * 根路径下锁的全路径前缀，等于getFullPath(rootPath, "")
	 */
	public static String getPathPrefix(String rootPath) {
		return getFullPath(rootPath, "");
	}

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Falls back to the loopback address when the local host cannot be resolved, so
			// callers never see UnknownHostException.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * 持有锁的实例是否仍在运行
	 */
	public static boolean isInstanceAlive(String instanceId) {
		return Instance.isAlive(instanceId);
	}
}
