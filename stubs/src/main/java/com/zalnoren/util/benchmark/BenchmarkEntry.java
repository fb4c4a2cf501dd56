/*
 * Stand-in for the platform's benchmark entry type (not served by any registry): the statistics of
 * one benchmarked name.
 */
package com.zalnoren.util.benchmark;

public interface BenchmarkEntry {

	String getName();

	int getCount();

	/** Sum of all durations, in milliseconds. */
	long getTotalTime();

	long getMinDuration();

	long getMaxDuration();

	/** The fastest call, or null when none was recorded. */
	BenchmarkResult getMinimum();

	/** The slowest call, or null when none was recorded. */
	BenchmarkResult getMaximum();
}
