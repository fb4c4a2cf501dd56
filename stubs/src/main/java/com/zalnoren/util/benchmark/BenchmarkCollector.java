/*
 * Stand-in for the platform's benchmark collector service type (not served by any registry). Its
 * implementation is com.zalnoren.stubs.CommandBenchmarkCollector.
 */
package com.zalnoren.util.benchmark;

public interface BenchmarkCollector {

	String getName();

	boolean isEnabled();

	/** Whether the arguments of the fastest and slowest calls are reported. */
	boolean isPrintDetailsEnabled();

	BenchmarkEntry[] getBenchmarkEntries();

	MeasurementsEntry[] getMeasurementsEntries();
}
