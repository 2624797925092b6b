/*
 * Stand-in for the platform's resource lookup (kd.bos.bundle): the string from the bundle named project.
 */
package kd.bos.bundle;

import java.util.ResourceBundle;

public class Resources {

	public static String getString(String project, String key) {
		return ResourceBundle.getBundle(project).getString(key);
	}
}
