/*
 * Stand-in for the platform's monitored process (not served by any registry): an operating system
 * process whose end can be waited for, and which can be destroyed, within a timeout.
 */
package com.zalnoren.util.process;

public abstract class MonitoredProcess {

	protected final Process process;
	private final long pollInterval;
	private volatile boolean closed;

	protected MonitoredProcess(Process process, long pollInterval) {
		this.process = process;
		this.pollInterval = Math.max(1, pollInterval);
	}

	/** Marks the process as ended, with all its output read. */
	protected void closed() {
		closed = true;
	}

	/** Called when a destroyed process has not ended within the timeout. */
	protected abstract void onCloseHang();

	/**
	 * Waits at most timeout milliseconds for the process to end and its output to be read.
	 *
	 * @return whether it has
	 */
	public boolean waitFor(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; !closed && left > 0; left = end - System.currentTimeMillis()) {
			Thread.sleep(Math.min(pollInterval, left));
		}
		return closed;
	}

	/**
	 * Kills a process that is still running, with the processes it started, and waits at most
	 * timeout milliseconds for it to end.
	 *
	 * @return whether it has ended
	 */
	public boolean destroy(long timeout) throws InterruptedException {
		if (closed) {
			return true;
		}
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
		if (waitFor(timeout)) {
			return true;
		}
		onCloseHang();
		return false;
	}
}
