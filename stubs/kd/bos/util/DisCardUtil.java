/*
 * Stand-in for the platform's kd.bos.util.DisCardUtil: marks a caught exception as dropped on purpose.
 */
package kd.bos.util;

public class DisCardUtil {

	public static void discard() {
		// nothing to do: the mark is for readers and code checkers
	}
}
