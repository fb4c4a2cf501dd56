/*
 * Stand-in for the platform's process callback type (not served by any registry).
 */
package com.zalnoren.util.process;

public interface TerminalMonitoredProcessCallback {

	/** A line the process wrote to its standard output. */
	void onOutLine(String line, TerminalMonitoredProcess process);

	/** A line the process wrote to its error output. */
	void onErrLine(String line, TerminalMonitoredProcess process);

	/** The process has ended and its last line has been handed on. */
	void onClose(MonitoredProcess process);

	/** The process was destroyed but did not end in time. */
	void onCloseHang(MonitoredProcess process);
}
