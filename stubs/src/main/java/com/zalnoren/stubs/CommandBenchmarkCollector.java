/*
 * Stand-in for the platform's benchmark collectors (not served by any registry): records each
 * command that the stand-in parser runs, with its count, total, minimum and maximum duration, and
 * one measurement per run.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkResult;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommandBenchmarkCollector implements BenchmarkCollector {

	private final String name;
	private final boolean enabled;
	private final boolean printDetails;
	private final Map<String, Entry> entries = new TreeMap<String, Entry>();
	private final List<MeasurementsEntry> measurements = new ArrayList<MeasurementsEntry>();

	public CommandBenchmarkCollector(String name, boolean enabled, boolean printDetails) {
		this.name = name;
		this.enabled = enabled;
		this.printDetails = printDetails;
	}

	/**
	 * Records one call.
	 *
	 * @param arguments the call's arguments, or null
	 * @param duration milliseconds the call took
	 */
	public synchronized void record(String name, String arguments, long duration) {
		Entry entry = entries.get(name);
		if (null == entry) {
			entry = new Entry(name);
			entries.put(name, entry);
		}
		Result result = new Result(arguments, duration);
		entry.count++;
		entry.total += duration;
		if (null == entry.min || duration < entry.min.duration) {
			entry.min = result;
		}
		if (null == entry.max || duration > entry.max.duration) {
			entry.max = result;
		}
		final long time = System.currentTimeMillis();
		final String text = name + (null == arguments ? "" : " " + arguments) + " took " + duration + " ms";
		measurements.add(new MeasurementsEntry() {
			public String getModule() {
				return CommandBenchmarkCollector.this.name;
			}

			public long getTimeStamp() {
				return time;
			}

			public String getText() {
				return text;
			}
		});
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isPrintDetailsEnabled() {
		return printDetails;
	}

	public synchronized BenchmarkEntry[] getBenchmarkEntries() {
		return entries.values().toArray(new BenchmarkEntry[entries.size()]);
	}

	public synchronized MeasurementsEntry[] getMeasurementsEntries() {
		return measurements.toArray(new MeasurementsEntry[measurements.size()]);
	}

	private static final class Result implements BenchmarkResult {
		private final String arguments;
		private final long duration;

		Result(String arguments, long duration) {
			this.arguments = arguments;
			this.duration = duration;
		}

		public String getArguments() {
			return arguments;
		}
	}

	private static final class Entry implements BenchmarkEntry {
		private final String name;
		private int count;
		private long total;
		private Result min;
		private Result max;

		Entry(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		public long getTotalTime() {
			return total;
		}

		public long getMinDuration() {
			return min.duration;
		}

		public long getMaxDuration() {
			return max.duration;
		}

		public BenchmarkResult getMinimum() {
			return min;
		}

		public BenchmarkResult getMaximum() {
			return max;
		}
	}
}
