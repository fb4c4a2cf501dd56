/*
 * Stand-in for the platform's process information class (not served by any registry): the figures
 * of one process, read from its /proc/<pid>/stat.
 */
package com.zalnoren.util.os;

public class ProcessInfo {

	/** Clock ticks per second of the times in /proc/<pid>/stat, and the size of a memory page. */
	private static final int HZ = 100;
	private static final int PAGE_SIZE = 4096;

	private final int pid;
	private final String name;
	private final String state;
	private final int ppid;
	private final int pgid;
	private final int priority;
	private final long vmSize;
	private final long vmRSS;
	private final float cpuUsage;

	/**
	 * @param stat content of /proc/&lt;pid&gt;/stat
	 * @param uptime milliseconds since the machine started
	 */
	ProcessInfo(int pid, String stat, long uptime) {
		this.pid = pid;
		// The name stands in parentheses and may itself hold spaces and parentheses.
		int open = stat.indexOf('(');
		int close = stat.lastIndexOf(')');
		this.name = stat.substring(open + 1, close);
		String[] f = stat.substring(close + 2).trim().split("\\s+");
		this.state = f[0];
		this.ppid = Integer.parseInt(f[1]);
		this.pgid = Integer.parseInt(f[2]);
		this.priority = Integer.parseInt(f[15]);
		this.vmSize = Long.parseLong(f[20]);
		this.vmRSS = Long.parseLong(f[21]) * PAGE_SIZE;
		// CPU time used against the time the process has existed.
		long cpuMillis = (Long.parseLong(f[11]) + Long.parseLong(f[12])) * 1000 / HZ;
		long lifeMillis = uptime - Long.parseLong(f[19]) * 1000 / HZ;
		this.cpuUsage = lifeMillis <= 0 ? 0f : Math.round(1000f * cpuMillis / lifeMillis) / 10f;
	}

	public int getPid() {
		return pid;
	}

	public int getPPid() {
		return ppid;
	}

	public int getPGid() {
		return pgid;
	}

	public int getPriority() {
		return priority;
	}

	/** Virtual memory size in bytes. */
	public long getVmSize() {
		return vmSize;
	}

	/** Resident set size in bytes. */
	public long getVmRSS() {
		return vmRSS;
	}

	/** Average CPU usage in percent over the life of the process. */
	public float getCPUUsage() {
		return cpuUsage;
	}

	public String toString() {
		return pid + " " + name + " [" + state + "] ppid=" + ppid + " vmSize=" + vmSize / 1024 + " KB rss=" + vmRSS / 1024
				+ " KB cpu=" + cpuUsage + "%";
	}
}
