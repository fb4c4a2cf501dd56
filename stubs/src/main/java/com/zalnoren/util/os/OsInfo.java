/*
 * Stand-in for the platform's OS information class (not served by any registry): every figure is
 * read live from /proc.
 */
package com.zalnoren.util.os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class OsInfo {

	private static final OsInfo INSTANCE = new OsInfo();

	/** CPU times of the previous getCPUUsage call, so that each call measures the time since then. */
	private long lastTotal;
	private long lastIdle;

	private OsInfo() {
	}

	/** The information of this machine, or null where there is no /proc to read it from. */
	public static OsInfo getSystemInfo() {
		return new File("/proc/stat").canRead() ? INSTANCE : null;
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	/** Milliseconds since the machine started. */
	public long getUptime() {
		try {
			return (long) (Double.parseDouble(read("/proc/uptime").trim().split("\\s+")[0]) * 1000);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Percentage of CPU time spent busy since the previous call (since boot at the first), or -1. */
	public synchronized float getCPUUsage() {
		try {
			String[] fields = read("/proc/stat").split("\n")[0].trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < fields.length; i++) {
				total += Long.parseLong(fields[i]);
			}
			// idle and iowait
			long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
			long dTotal = total - lastTotal;
			long dIdle = idle - lastIdle;
			lastTotal = total;
			lastIdle = idle;
			return dTotal <= 0 ? 0f : Math.round(1000f * (dTotal - dIdle) / dTotal) / 10f;
		} catch (Exception e) {
			return -1f;
		}
	}

	private static long memInfo(String key) {
		try {
			for (String line : read("/proc/meminfo").split("\n")) {
				if (line.startsWith(key + ":")) {
					return Long.parseLong(line.substring(key.length() + 1).trim().split("\\s+")[0]) * 1024;
				}
			}
		} catch (Exception e) {
			// no figure
		}
		return 0;
	}

	/** Free memory in bytes. */
	public long getFreeMemory() {
		return memInfo("MemFree");
	}

	/** Total memory in bytes. */
	public long getTotalMemory() {
		return memInfo("MemTotal");
	}

	/** The ids of the running processes, in ascending order. */
	public int[] listProcesses() {
		String[] names = new File("/proc").list();
		if (null == names) {
			return null;
		}
		int[] pids = new int[names.length];
		int count = 0;
		for (String name : names) {
			if (name.matches("\\d+")) {
				pids[count++] = Integer.parseInt(name);
			}
		}
		pids = Arrays.copyOf(pids, count);
		Arrays.sort(pids);
		return pids;
	}

	/** The id of this Java process. */
	public int getPID() {
		return (int) ProcessHandle.current().pid();
	}

	public ProcessInfo getProcessInfo(int pid) throws IOException {
		return new ProcessInfo(pid, read("/proc/" + pid + "/stat"), getUptime());
	}
}
