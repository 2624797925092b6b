/*
 * Immutable snapshot of one lock's state. Every field is set once in the constructor and only read
 * back through getters and toString, so an instance can be handed between threads unchanged.
 */
package kd.bos.dlock;

public class DLockInfo {

	private final String key;
	private final String path;
	private final String desc;
	private final long owner;
	private final long createTime;
	private final long pttl;
	private final int waitingLocks;

	public DLockInfo(String key, String path, String desc, long owner, long createTime, long pttl,
			int waitingLocks) {
		this.key = key;
		this.path = path;
		this.desc = desc;
		this.owner = owner;
		this.createTime = createTime;
		this.pttl = pttl;
		this.waitingLocks = waitingLocks;
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public String getDesc() {
		return desc;
	}

	public long getOwner() {
		return owner;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getPttl() {
		return pttl;
	}

	public int getWaitingLocks() {
		return waitingLocks;
	}

	@Override
	public String toString() {
		// Prints each field as it is, so a null key, path or desc shows up as the text "null".
		return "DLockInfo [key=" + key + ", path=" + path + ", desc=" + desc + ", owner=" + owner + ", createTime="
				+ createTime + ", pttl=" + pttl + ", waitingLocks=" + waitingLocks + "]";
	}
}
