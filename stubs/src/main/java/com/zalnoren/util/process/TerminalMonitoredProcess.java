/*
 * Stand-in for the platform's terminal process (not served by any registry): runs a command and
 * hands each line of its output to a callback, then reports its end.
 */
package com.zalnoren.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TerminalMonitoredProcess extends MonitoredProcess {

	private final TerminalMonitoredProcessCallback callback;

	public TerminalMonitoredProcess(String[] command, long pollInterval, boolean redirectErrorStream,
			TerminalMonitoredProcessCallback callback) throws IOException {
		this(command, null, null, pollInterval, redirectErrorStream, callback);
	}

	/**
	 * @param command the program and its arguments
	 * @param env the environment as NAME=value entries, or null to inherit this one
	 * @param dir the working directory, or null for this one
	 * @param pollInterval milliseconds between checks while waiting
	 * @param redirectErrorStream whether error lines come as output lines
	 * @throws IOException when the process cannot be started
	 */
	public TerminalMonitoredProcess(String[] command, String[] env, File dir, long pollInterval,
			boolean redirectErrorStream, TerminalMonitoredProcessCallback callback) throws IOException {
		super(start(command, env, dir, redirectErrorStream), pollInterval);
		this.callback = callback;
		final Thread out = read(process.getInputStream(), true);
		final Thread err = redirectErrorStream ? null : read(process.getErrorStream(), false);
		Thread closer = new Thread("Close " + command[0]) {
			public void run() {
				try {
					out.join();
					if (null != err) {
						err.join();
					}
					process.waitFor();
				} catch (InterruptedException e) {
					return;
				}
				closed();
				TerminalMonitoredProcess.this.callback.onClose(TerminalMonitoredProcess.this);
			}
		};
		closer.setDaemon(true);
		closer.start();
	}

	private static Process start(String[] command, String[] env, File dir, boolean redirectErrorStream)
			throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(redirectErrorStream);
		if (null != env) {
			builder.environment().clear();
			for (String entry : env) {
				int idx = entry.indexOf('=');
				builder.environment().put(entry.substring(0, idx), entry.substring(idx + 1));
			}
		}
		return builder.start();
	}

	private Thread read(final InputStream in, final boolean isOut) {
		Thread reader = new Thread("Read " + (isOut ? "output" : "errors")) {
			public void run() {
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(in))) {
					for (String line = lines.readLine(); null != line; line = lines.readLine()) {
						if (isOut) {
							callback.onOutLine(line, TerminalMonitoredProcess.this);
						} else {
							callback.onErrLine(line, TerminalMonitoredProcess.this);
						}
					}
				} catch (IOException e) {
					// the stream ends with the process
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	protected void onCloseHang() {
		callback.onCloseHang(this);
	}
}
