/*
 * Drives the Benchmarks printer in text, JSON and ZIP form. The data comes from
 * CommandBenchmarkCollector services, registered either on the system bundle or on empty bundles
 * installed for the test. Collectors are registered before activator.start. Each record(name,
 * args, time) call counts as a hit, which feeds the total, average, minimum and maximum. The tests
 * also pin the status texts for no collectors and for only disabled collectors, where JSON stays
 * an empty array.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.stubs.CommandBenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkCollector;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class BenchmarksPrinterTest extends PrinterTestBase {

	/**
	 * Registers a collector with the given name and enabled and details flags on the owner's
	 * context, so the printer files it under that bundle. The collector is returned so the test
	 * can record into it.
	 */
	private CommandBenchmarkCollector collector(BundleContext owner, String name, boolean enabled, boolean details) {
		CommandBenchmarkCollector collector = new CommandBenchmarkCollector(name, enabled, details);
		owner.registerService(BenchmarkCollector.class, collector, null);
		return collector;
	}

	@Test
	public void theCommandsThatRanAreShownWithTheirArguments() throws Exception {
		// Running both commands through the FW_Commands attachments records them in one collector
		// named "Console commands" on the system bundle. So test:hello shows hits=2, and the first
		// call appears as a measurement.
		startWithCommands("test:hello first", "test:hello second");
		String text = text("Benchmarks");
		assertTrue(text, text.matches("(?s)Status: Printing benchmark information for 1 bundles, 1 collectors available\n\n"
				+ "Bundle: org.apache.felix.framework\n  Benchmarks\n"
				+ "     test:hello: hits=2, totalTime=\\d+, average=[\\d.]+, min=\\d+\\(args:\\w+\\), max=\\d+\\(args:\\w+\\)\n"
				+ "  Measurements\n     Console commands: time=\\d+, text=test:hello first took \\d+ ms\n.*"));

		// The JSON is an array with one object per collector. Its benchmarks entry counts both
		// calls, and the ZIP entry benchmarks.json holds the same text as the JSON print.
		JSONObject json = new JSONArray(json("Benchmarks")).getJSONObject(0);
		assertEquals("Console commands", json.getString("name"));
		assertEquals(2, json.getJSONArray("benchmarks").getJSONObject(0).getInt("count"));
		assertEquals(json("Benchmarks"), zip("Benchmarks").get("benchmarks.json"));
	}

	@Test
	public void enabledCollectorsAreGroupedPerBundle() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		BundleContext a = installBundle("bundle.a").getBundleContext();
		// a1 gets one record, a2 and b1 get none, and c1 is disabled but holds a record. The
		// status counts all four collectors but only bundle.a and bundle.b, the two with enabled
		// collectors.
		collector(a, "a1", true, false).record("x", null, 1);
		collector(a, "a2", true, false);
		collector(installBundle("bundle.b").getBundleContext(), "b1", true, false);
		collector(installBundle("bundle.c").getBundleContext(), "c1", false, false).record("hidden", null, 1);
		activator.start(context);

		String text = text("Benchmarks");
		assertTrue(text.startsWith("Status: Printing benchmark information for 2 bundles, 4 collectors available\n"));
		// both collectors of bundle.a under one heading
		String bundleA = text.substring(text.indexOf("Bundle: bundle.a\n")).split("\nBundle: ")[0];
		// Splitting on the heading gives three parts, so "  Benchmarks" occurs twice inside
		// bundle.a's section, once for a1 and once for a2.
		assertEquals(3, bundleA.split("  Benchmarks\n").length);
		assertTrue(bundleA.contains("  Benchmarks\n     x: hits=1"));
		assertTrue(bundleA.contains("  Measurements\n     a1: time="));
		assertFalse(text.contains("hidden"));

		JSONArray json = new JSONArray(json("Benchmarks"));
		// Only the enabled collectors a1, a2 and b1 reach the JSON, which gives three entries.
		assertEquals(3, json.length());
		for (int i = 0; i < json.length(); i++) {
			// Each collector's first letter must equal the bsn after "bundle.". For example, "a1"
			// and "bundle.a" both give "a", so every entry carries its own bundle's name.
			assertEquals(json.getJSONObject(i).getString("name").substring(0, 1), json.getJSONObject(i).getString("bsn").substring(7));
		}
	}

	@Test
	public void detailsAddTheArgumentsOfMinimumAndMaximum() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		// With details on, the collector keeps the arguments of its fastest and slowest call.
		CommandBenchmarkCollector details = collector(installBundle("bundle.a").getBundleContext(), "details", true, true);
		details.record("run", "fast", 1);
		details.record("run", null, 2);
		collector(installBundle("bundle.b").getBundleContext(), "plain", true, false).record("walk", "slow", 4);
		activator.start(context);

		String text = text("Benchmarks");
		// Trace: "run" took 1 and 2, so totalTime=3 and average=1.5. The minimum call had args
		// "fast", and the maximum had null args, shown as "{}". "walk" has no details, so it
		// prints plain min and max.
		assertTrue(text.contains("     run: hits=2, totalTime=3, average=1.5, min=1(args:fast), max=2(args:{})\n"));
		assertTrue(text.contains("     walk: hits=1, totalTime=4, average=4.0, min=4, max=4\n"));

		JSONArray json = new JSONArray(json("Benchmarks"));
		for (int i = 0; i < json.length(); i++) {
			JSONObject entry = json.getJSONObject(i).getJSONArray("benchmarks").getJSONObject(0);
			if ("run".equals(entry.getString("name"))) {
				assertEquals(1.5, entry.getDouble("average"), 0);
				assertEquals("fast", entry.getString("minArgs"));
				assertEquals("{}", entry.getString("maxArgs"));
			} else {
				// Without details, the JSON entry has neither minArgs nor maxArgs.
				assertFalse(entry.has("minArgs") || entry.has("maxArgs"));
			}
		}
	}

	@Test
	public void withoutCollectorsTextSaysSoAndJsonIsEmpty() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		activator.start(context);
		assertEquals("Status: No benchmarks available\n", text("Benchmarks"));
		assertEquals("[]", json("Benchmarks"));
		assertEquals("[]", zip("Benchmarks").get("benchmarks.json"));

		// A disabled collector alone changes the status text, but the JSON is still "[]".
		collector(context, "off", false, true);
		assertEquals("Status: No active benchmark collectors available\n", text("Benchmarks"));
		assertEquals("[]", json("Benchmarks"));
	}

	@Test
	public void otherVersionWithoutCollectorsGivesAnEmptyArray() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		// The Printer class of the benchmark package is constructed and registered directly,
		// without the Activator. It too prints "[]" when no collector exists.
		new com.zalnoren.mbs.impl.inventory.benchmark.Printer(context).register();
		assertEquals("[]", json("Benchmarks"));
		assertEquals("[]", zip("Benchmarks").get("benchmarks.json"));
	}
}
