/*
 * Publishes benchmark data from all BenchmarkCollector services as an inventory printer titled
 * "Benchmarks", in JSON or text form, and as a "benchmarks.json" zip attachment. Both forms first
 * group the enabled collectors by the bundle that registered them, using buildCache. The text form
 * then writes a status line, a "Bundle:" line for each bundle and a benchmark and measurement
 * section for each collector. The JSON form writes one top-level array holding an object for each
 * collector. The attachment reuses the JSON form.
 */
package com.zalnoren.mbs.impl.services.util.inventory.benchmark;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkResult;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.json.JSONWriter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {
	public Printer(final BundleContext bundleContext) {
		super(bundleContext, "Benchmarks", new Format[] { Format.JSON, Format.TEXT }); //$NON-NLS-1$
	}

	/**
	 * Writes one collector as text, for example "     load: hits=4, totalTime=250, average=62.5,
	 * min=10, max=120". The min and max values get an "(args:...)" suffix when the collector has
	 * details enabled.
	 */
	private final void print(final PrintWriter pw, final BenchmarkCollector collector) {
		final String INDENT = "     "; //$NON-NLS-1$
		final String SEP1 = ": ";
		final String SEP2 = ", ";
		final String HITS = "hits="; //$NON-NLS-1$
		final String TOTAL_TIME = "totalTime="; //$NON-NLS-1$
		final String AVERAGE = "average="; //$NON-NLS-1$
		final String MIN = "min="; //$NON-NLS-1$
		final String MAX = "max="; //$NON-NLS-1$
		pw.println("  Benchmarks"); //$NON-NLS-1$
		// With a null collector, both loops are skipped and only the "Benchmarks" and
		// "Measurements" headings are printed.
		BenchmarkEntry[] entries = null == collector ? null : collector.getBenchmarkEntries();
		boolean printDetails = null == collector ? false : collector.isPrintDetailsEnabled();
		for (int i = 0; entries != null && i < entries.length; i++) {
			BenchmarkEntry entry = entries[i];
			int count = entry.getCount();
			long total = entry.getTotalTime();
			// This is total divided by count as a double: for total=250 and count=4, it gives
			// 250000.0/4/1000.0 = 62.5. A zero or negative count gives 0 instead of dividing by
			// it.
			double avg = count <= 0 ? 0 : (((total * 1000.0) / count) / 1000.0);
			pw.print(INDENT);
			pw.print(entry.getName());
			pw.print(SEP1);
			pw.print(HITS);
			pw.print(count);
			pw.print(SEP2);
			pw.print(TOTAL_TIME);
			pw.print(total);
			pw.print(SEP2);
			pw.print(AVERAGE);
			pw.print(avg);
			pw.print(SEP2);
			pw.print(MIN);
			pw.print(entry.getMinDuration());
			// The argument suffix needs details enabled and a non-null result, and a null argument
			// string is shown as "{}".
			if (printDetails) {
				BenchmarkResult result = entry.getMinimum();
				String args = result != null ? result.getArguments() : "{}"; //$NON-NLS-1$
				if (result != null) {
					pw.print("(args:" + (null != args ? args : "{}") + ')'); //$NON-NLS-1$
				}
			}
			pw.print(SEP2);
			pw.print(MAX);
			pw.print(entry.getMaxDuration());
			if (printDetails) {
				BenchmarkResult result = entry.getMaximum();
				String args = result != null ? result.getArguments() : "{}"; //$NON-NLS-1$
				if (result != null) {
					pw.print("(args:" + (null != args ? args : "{}") + ')'); //$NON-NLS-1$
				}
			}
			pw.println();
		}
		pw.println("  Measurements"); //$NON-NLS-1$
		MeasurementsEntry[] measurements = null == collector ? null : collector.getMeasurementsEntries();
		// Each measurement line has the form "     module: time=<timestamp>, text=<text>".
		for (int i = 0; measurements != null && i < measurements.length; i++) {
			final String TIME = "time=";
			final String TEXT = "text="; //$NON-NLS-1$
			MeasurementsEntry entry = measurements[i];
			pw.print(INDENT);
			pw.print(entry.getModule());
			pw.print(SEP1);
			pw.print(TIME);
			pw.print(entry.getTimeStamp());
			pw.print(SEP2);
			pw.print(TEXT);
			pw.print(entry.getText());
			pw.println();
		}
	}

	/**
	 * Print information about benchmark details in JSON format.
	 *
	 * @param pw PrintWriter that is used to write the json attributes.
	 * @param entry BenchmarkEntry that contains details about the benchmark.
	 * @param printDetails boolean flag to indicate that detailed data for the benchmark should be also printed.
	 */
	private final void printJSON(JSONWriter pw, BenchmarkEntry entry, boolean printDetails) {
		int count = entry.getCount();
		long total = entry.getTotalTime();
		double avg = count <= 0 ? 0 : (((total * 1000.0) / count) / 1000.0);
		pw.object();

		pw.key("name").value(entry.getName());
		pw.key("count").value(count);
		pw.key("total").value(total);
		pw.key("average").value(avg);
		pw.key("min").value(entry.getMinDuration());
		// The minArgs and maxArgs keys appear only when details are enabled and the matching
		// result is non-null, so JSON readers must treat them as optional.
		if (printDetails) {
			BenchmarkResult result = entry.getMinimum();
			String args = result != null ? result.getArguments() : "{}"; //$NON-NLS-1$
			if (result != null) {
				pw.key("minArgs").value(null != args ? args : "{}"); //$NON-NLS-1$
			}
		}
		pw.key("max").value(entry.getMaxDuration());
		if (printDetails) {
			BenchmarkResult result = entry.getMaximum();
			String args = result != null ? result.getArguments() : "{}"; //$NON-NLS-1$

			if (result != null) {
				pw.key("maxArgs").value(null != args ? args : "{}"); //$NON-NLS-1$
			}
		}

		pw.endObject();
	}

	private final void printJSON(JSONWriter pw, MeasurementsEntry entry) {
		pw.object();

		pw.key("name").value(entry.getModule());
		pw.key("time").value(entry.getTimeStamp());
		pw.key("text").value(entry.getText());

		pw.endObject();
	}

	/**
	 * A null collector writes nothing, so it adds no element to the enclosing array.
	 */
	private final void printJSON(JSONWriter pw, BenchmarkCollector collector, Bundle bundle) {
		if (collector == null) {
			return;
		}

		pw.object();

		pw.key("bsn").value(bundle.getSymbolicName());
		pw.key("ver").value(bundle.getVersion());

		pw.key("name").value(collector.getName());
		pw.key("enabled").value(collector.isEnabled());

		// The "benchmarks" and "measurements" arrays are always written, even when they are empty,
		// because a null entry array just skips the loop.
		pw.key("benchmarks").array();

		BenchmarkEntry[] entries = collector.getBenchmarkEntries();
		for (int i = 0; entries != null && i < entries.length; i++) {
			BenchmarkEntry entry = entries[i];
			printJSON(pw, entry, collector.isPrintDetailsEnabled());
		}

		pw.endArray();//end of benchmarks

		pw.key("measurements").array();

		MeasurementsEntry[] measurements = collector.getMeasurementsEntries();
		for (int i = 0; measurements != null && i < measurements.length; i++) {
			MeasurementsEntry entry = measurements[i];
			printJSON(pw, entry);
		}

		pw.endArray(); //end of measurements

		pw.endObject(); //end of collector object
	}

	/**
	 * Maps each bundle that registered an enabled collector to its collectors. Collectors that are
	 * disabled or cannot be obtained are left out, so a bundle with none of them gets no key.
	 * Because this is a HashMap, bundles come out in no fixed order.
	 */
	private final Map<Bundle, List<BenchmarkCollector>> buildCache() {
		Map<Bundle, List<BenchmarkCollector>> bundleCache = new HashMap<Bundle, List<BenchmarkCollector>>();
		ServiceReference<BenchmarkCollector>[] refs = getServiceRefs(BenchmarkCollector.class);
		// getServiceRefs answers null when no collector is tracked.
		for(int i = 0; null != refs && i < refs.length; i++) {
			ServiceReference<BenchmarkCollector> ref = refs[i];
			BenchmarkCollector collector = getService(BenchmarkCollector.class, ref);
			if(null != collector && collector.isEnabled()) {
				Bundle bundle = ref.getBundle();
				List<BenchmarkCollector> list = bundleCache.get(bundle);
				if(null == list) {
					list = new ArrayList<BenchmarkCollector>();
					bundleCache.put(bundle, list);
				}
				list.add(collector);
			}
		}
		return bundleCache;
	}

	/**
	 * Falls back from the symbolic name to the location, and then to the numeric bundle id, so the
	 * "Bundle:" line always has some label.
	 */
	private static final String nameOf(Bundle bundle) {
		String ret = bundle.getSymbolicName();
		if(null == ret)
			ret = bundle.getLocation();
		if(null == ret)
			ret = String.valueOf(bundle.getBundleId());
		return ret;
	}

	/**
	 * Any format other than JSON, including null, produces the text output.
	 */
	public final void print(final PrintWriter pw, final Format format, final boolean isZip) {
		if(Format.JSON.equals(format)) {
			printJSON(pw);
		} else {
			printText(pw);
		}
	}

	/**
	 * The two status checks are separate: the first means no collector services exist, the second
	 * means all of them are disabled or unavailable.
	 */
	private final void printText(PrintWriter pw) {
		BenchmarkCollector[] collectors = getServices(BenchmarkCollector.class);
		if(null == collectors || collectors.length == 0) {
			pw.println("Status: No benchmarks available");
			pw.flush();
			return;
		}

		Map<Bundle, List<BenchmarkCollector>> bundleCache = buildCache();
		if(bundleCache.isEmpty()) {
			pw.println("Status: No active benchmark collectors available");
			return;
		}

		// The bundle count includes only bundles with enabled collectors, while the collector
		// count includes every service. For example, three collectors with two enabled ones in a
		// single bundle print "1 bundles, 3 collectors available".
		pw.println("Status: Printing benchmark information for " + bundleCache.size()
				+ " bundles, " + collectors.length + " collectors available");
		pw.println();

		for(Map.Entry<Bundle, List<BenchmarkCollector>> entry : bundleCache.entrySet()) {
			Bundle bundle = entry.getKey();
			List<BenchmarkCollector> list = entry.getValue();
			pw.print("Bundle: ");
			pw.println(nameOf(bundle));
			for (final BenchmarkCollector collector : list) {
				print(pw, collector);
			}
		}
	}

	/**
	 * The output is a flat JSON array with one object per enabled collector, each tagged with its
	 * bundle's symbolic name and version.
	 */
	private final void printJSON(PrintWriter out) {
		JSONWriter pw = new JSONWriter(out);
		pw.array();

		BenchmarkCollector[] collectors = getServices(BenchmarkCollector.class);
		if(null == collectors) {
			return;
		}

		Map<Bundle, List<BenchmarkCollector>> bundleCache = buildCache();

		for(Map.Entry<Bundle, List<BenchmarkCollector>> entry : bundleCache.entrySet()) {
			Bundle bundle = entry.getKey();
			List<BenchmarkCollector> list = entry.getValue();
			for (final BenchmarkCollector collector : list) {
				printJSON(pw, collector, bundle);
			}
		}

		pw.endArray();
	}

	@Override
	public void addAttachments(ZipOutputStream zos, String namePrefix) throws IOException {
		// The entry name is namePrefix followed directly by "benchmarks.json", so any separator
		// must already be part of the prefix.
		zos.putNextEntry(new ZipEntry(namePrefix + "benchmarks.json"));
		PrintWriter pw = new PrintWriter(zos);
		printJSON(pw);
		// Flushing pushes the writer's buffered characters into the current entry before it is
		// closed. The writer is not closed, because that would also close the zip stream.
		pw.flush();
		zos.closeEntry();
	}
}
