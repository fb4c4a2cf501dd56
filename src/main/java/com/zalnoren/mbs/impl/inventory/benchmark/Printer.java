/*
 * Reports the benchmark and measurement entries of every enabled BenchmarkCollector service, in
 * plain text or JSON, and adds the JSON form as a zip attachment. buildCache groups collectors by
 * the bundle that registered them, fetching services through the base class's trackers. The text
 * and JSON outputs then walk that map. Both outputs check for registered collectors first, and
 * print a status line or an empty JSON array when there are none.
 */
package com.zalnoren.mbs.impl.inventory.benchmark;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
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

/**
 * Printer for benchmark statistics
 */
public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {
	
	public Printer(BundleContext bundleContext) {
		// Passing JSON and TEXT makes the base class advertise both formats in the service's
		// FORMAT property.
		super(bundleContext, "Benchmarks", new Format[] {Format.JSON, Format.TEXT});
	}
	
	/**
	 * A null collector or null entry arrays still print both headings, with nothing under them.
	 */
	private final void print(PrintWriter pw, final BenchmarkCollector collector) {
		pw.println("  Benchmarks");
		BenchmarkEntry[] entries =null==collector ? null : collector.getBenchmarkEntries();
		for (int i = 0; entries!=null && i < entries.length; i++) {
			BenchmarkEntry entry = entries[i];
			int count =entry.getCount();
			long total =entry.getTotalTime();
			// Scaling by 1000 before integer division truncates the average to three decimals:
			// total=1001, count=3 gives 1001000/3=333666, then /1000.0 = 333.666. A count of zero
			// or less yields 0.0 instead of dividing by zero.
			double avg =count<=0 ? 0.0 : total*1000L/count/1000.0;
			pw.print("     ");
			pw.print(entry.getName());
			pw.print(": hits=");
			pw.print(count);
			pw.print(", totalTime=");
			pw.print(total);
			pw.print(", average=");
			pw.print(avg);
			pw.print(", min=");
			pw.print(entry.getMinDuration());
			pw.print(", max=");
			pw.print(entry.getMaxDuration());
			pw.println();
		}
		pw.println("  Measurements");
		MeasurementsEntry[] measurements =null==collector ? null : collector.getMeasurementsEntries();
		for (int i = 0; measurements!=null && i < measurements.length; i++) {
			MeasurementsEntry entry = measurements[i];
			pw.print("     ");
			pw.print(entry.getModule());
			pw.print(": time=");
			pw.print(entry.getTimeStamp());
			pw.print(", text=");
			pw.print(entry.getText());
			pw.println();
		}
	}
	
	/**
	 * Computes the average exactly as the text output does, so both formats show the same value.
	 */
	private final void printJSON(final JSONWriter pw, final BenchmarkEntry entry) {
		int count =entry.getCount();
		long total =entry.getTotalTime();
		double avg =count<=0 ? 0.0 : total*1000L/count/1000.0;
		pw.object();
		pw.key("name");
		pw.value(entry.getName());
		pw.key("count");
		pw.value(count);
		pw.key("total");
		pw.value(total);
		pw.key("average");
		pw.value(avg);
		pw.key("min");
		pw.value(entry.getMinDuration());
		pw.key("max");
		pw.value(entry.getMaxDuration());
		pw.endObject();
	}
	
	private final void printJSON(final JSONWriter pw, final MeasurementsEntry entry) {
		pw.object();
		pw.key("name");
		pw.value(entry.getModule());
		pw.key("time");
		pw.value(entry.getTimeStamp());
		pw.key("text");
		pw.value(entry.getText());
		pw.endObject();
	}
	
	/**
	 * A null collector writes nothing, so the enclosing array simply has no element for it.
	 */
	private final void printJSON(final JSONWriter pw,final BenchmarkCollector collector, final Bundle bundle) {
		if (null==collector) {
			return;
		}
		pw.object();
		pw.key("bsn");
		pw.value(bundle.getSymbolicName());
		pw.key("ver");
		pw.value(bundle.getVersion());
		pw.key("name");
		pw.value(collector.getName());
		pw.key("enabled");
		pw.value(collector.isEnabled());
		pw.key("benchmarks");
		pw.array();
		BenchmarkEntry[] entries = collector.getBenchmarkEntries();
		for (int i = 0; entries!=null && i < entries.length; i++) {
			BenchmarkEntry entry = entries[i];
			printJSON(pw,entry);
		}
		pw.endArray();
		pw.key("measurements");
		pw.array();
		MeasurementsEntry[] measurements =collector.getMeasurementsEntries();
		for (int i = 0; measurements!=null && i < measurements.length; i++) {
			MeasurementsEntry entry = measurements[i];
			printJSON(pw, entry);
		}
		pw.endArray();
		pw.endObject();
	}
	
	/**
	 * Disabled collectors and references whose service is no longer available are left out.
	 * getServiceRefs must run first because getService(Class, ref) reads the tracker it creates.
	 * HashMap leaves bundle order in the output unspecified.
	 */
	private final Map<Bundle, List<BenchmarkCollector>> buildCache() {
		Map<Bundle, List<BenchmarkCollector>> bundleCache =new HashMap<Bundle, List<BenchmarkCollector>>();
		for (ServiceReference<BenchmarkCollector> ref : getServiceRefs(BenchmarkCollector.class)) {
			BenchmarkCollector collector = getService(BenchmarkCollector.class,ref);
			if (null==collector || !collector.isEnabled()) {
				continue;
			}
			Bundle bundle =ref.getBundle();
			List<BenchmarkCollector> list =bundleCache.get(bundle);
			if (null==list) {
				list =new ArrayList<BenchmarkCollector>();
				bundleCache.put(bundle, list);
			}
			list.add(collector);
		}
		return bundleCache;
	}
	
	/**
	 * Falls back from symbolic name to location to numeric id, and String.valueOf never returns
	 * null, so each bundle gets a label.
	 */
	private final static String nameOf(Bundle bundle) {
		String ret =bundle.getSymbolicName();
		if (null==ret) {
			ret =bundle.getLocation();
		}
		if (null==ret) {
			ret =String.valueOf(bundle.getBundleId());
		}
		return ret;
	}
	
	/**
	 * isZip is ignored; any format other than JSON, including null, yields text.
	 */
	public final void print(PrintWriter pw, Format format, boolean isZip) {
		if (Format.JSON.equals(format)) {
			printJSON(pw);
		} else {
			printText(pw);
		}
	}
	
	private final void printText(PrintWriter pw) {
		// This array counts every tracked collector, enabled or not, while buildCache keeps only
		// enabled ones, hence two distinct status lines.
		BenchmarkCollector[] collectors =getServices(BenchmarkCollector.class);
		if (null==collectors || collectors.length==0) {
			pw.println("Status: No benchmarks available");
			pw.flush();
			return;
		}
		Map<Bundle, List<BenchmarkCollector>> bundleCache = buildCache();
		if (bundleCache.isEmpty()) {
			pw.println("Status: No active benchmark collectors available");
			return;
		}
		// Example: three collectors registered, two enabled and both from one bundle, prints "for
		// 1 bundles, 3 collectors available".
		pw.println("Status: Printing benchmark information for "+bundleCache.size()+" bundles, "+collectors.length+" collectors available");
		pw.println();
		for (Map.Entry<Bundle, List<BenchmarkCollector>> entry : bundleCache.entrySet()) {
			Bundle bundle =entry.getKey();
			List<BenchmarkCollector> list =entry.getValue();
			pw.print("Bundle: ");
			pw.println(nameOf(bundle));
			for (BenchmarkCollector collector : list) {
				print(pw, collector);
			}
		}
	}
	
	/**
	 * The array is opened before any check and closed on both paths, so the output is a JSON array
	 * even when empty.
	 */
	private final void printJSON(PrintWriter out) {
		final JSONWriter pw =new JSONWriter(out);
		pw.array();
		BenchmarkCollector[] collectors =getServices(BenchmarkCollector.class);
		if (null==collectors || collectors.length==0) {
			pw.endArray();
			return;
		}
		Map<Bundle, List<BenchmarkCollector>> bundleCache = buildCache();
		if (!bundleCache.isEmpty()) {
			for (Map.Entry<Bundle, List<BenchmarkCollector>> entry : bundleCache.entrySet()) {
				Bundle bundle =entry.getKey();
				List<BenchmarkCollector> list =entry.getValue();
				for (BenchmarkCollector collector : list) {
					printJSON(pw, collector, bundle);
				}
			}
		}
		pw.endArray();
	}
	
	public void addAttachments(ZipOutputStream zos, String namePrefix)	throws IOException {
		zos.putNextEntry(new ZipEntry(namePrefix+"benchmarks.json"));
		PrintWriter pw =new PrintWriter(zos);
		printJSON(pw);
		// flush pushes the buffered text into the zip entry; closing the PrintWriter instead would
		// close zos and end the whole archive.
		pw.flush();
		//Use closeEntry on purpose
		zos.closeEntry();
	}
}
