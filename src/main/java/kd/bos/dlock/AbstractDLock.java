/*
 * Base for DLock implementations, sharing a reusable zero-length String array.
 */
package kd.bos.dlock;

public abstract class AbstractDLock implements DLock {

	protected static final String[] empty_strings = new String[0];

}
