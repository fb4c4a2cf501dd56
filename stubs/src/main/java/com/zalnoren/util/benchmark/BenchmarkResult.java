/*
 * Stand-in for the platform's benchmark result type (not served by any registry): one recorded call.
 */
package com.zalnoren.util.benchmark;

public interface BenchmarkResult {

	/** The arguments of the call, or null when it had none. */
	String getArguments();
}
