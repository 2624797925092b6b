/*
 * Stand-in for the platform's instance registry (kd.bos.instance). An instance is a running JVM,
 * named pid@host; one of this host is alive while its process runs (seen in /proc), one of
 * another host is taken as alive.
 */
package kd.bos.instance;

import java.io.File;
import java.lang.management.ManagementFactory;

public class Instance {

	private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();
	private static final String HOST = INSTANCE_ID.substring(INSTANCE_ID.indexOf('@') + 1);

	public static String getInstanceId() {
		return INSTANCE_ID;
	}

	public static boolean isAlive(String instanceId) {
		int at = instanceId.indexOf('@');
		if (at < 0 || !HOST.equals(instanceId.substring(at + 1))) {
			return true;
		}
		return new File("/proc/" + instanceId.substring(0, at)).exists();
	}
}
