/*
 * Builds a small DMT as a folder of files and points the DmtAdmin that startAll registers at it
 * through stubs.dmt.dir. The tests then check the DMT printer's plain text, JSON and detail
 * output. Include and exclude filters reach the printer through its ManagedService, as Config
 * Admin would deliver them, and each configure call replaces the filters set before. A node that
 * cannot be read and a framework without DmtAdmin are covered too.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;

import org.apache.felix.inventory.Format;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class DmtPrinterTest extends PrinterTestBase {

	/**
	 * The full text print lists each node on its own line, parent before children. Leaves add
	 * "-value (format)", and interior nodes print only their URI.
	 */
	private static final String ALL = ".\n./Settings\n./Settings/Timeout-30 (string)\n./Settings/Network\n"
			+ "./Settings/Network/Host-localhost (string)\n./Device\n./Device/Version-7 (string)\n./Device/Name-Felix (string)\n";

	private File tree;

	@Before
	public void dmtTree() throws Exception {
		// Each file becomes a leaf whose value is the file's text, and each folder becomes an
		// interior node.
		tree = tmp.newFolder("dmt");
		write(tree, "Device/Name", "Felix");
		write(tree, "Device/Version", "7");
		write(tree, "Settings/Timeout", "30");
		write(tree, "Settings/Network/Host", "localhost");
	}

	/** Hands a configuration to the printer as Config Admin does, through its ManagedService. */
	private void configure(String[] include, String[] exclude) throws Exception {
		// The printer's ManagedService is found by its service.pid, and the first match is used.
		ManagedService service = context.getService(context.getServiceReferences(ManagedService.class,
				"(service.pid=osgimobile.dmt.printer.config.pid)").iterator().next());
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// A null array leaves the key out of the properties, so the printer receives no include or
		// exclude entry at all.
		if (null != include) {
			props.put("include", include);
		}
		if (null != exclude) {
			props.put("exclude", exclude);
		}
		service.updated(props);
	}

	@Test
	public void theTreeIsPrintedAsTextJsonAndZipDetails() throws Exception {
		startAll(Collections.singletonMap("stubs.dmt.dir", tree.getPath()));
		assertEquals(ALL, text("DMT"));

		JSONArray json = new JSONArray(json("DMT"));
		// There are eight nodes, and index 7 is ./Device/Name, the last line of ALL.
		assertEquals(8, json.length());
		JSONObject name = json.getJSONObject(7);
		assertEquals("./Device/Name", name.getString("node"));
		assertEquals("Felix", name.getString("value"));
		assertEquals(true, name.getBoolean("leaf"));

		// Details add one indented line per node property; Size = 5 is the length of "Felix".
		String details = print("DMT", Format.TEXT, true);
		assertTrue(details.contains("./Device/Name\n   Leaf = true\n   Format = string\n   Value = Felix\n   Type = text/plain\n"));
		assertTrue(details.contains("\n   Size = 5\n"));
	}

	@Test
	public void includeAndExcludeFiltersChooseTheNodes() throws Exception {
		startAll(Collections.singletonMap("stubs.dmt.dir", tree.getPath()));

		// an exact node: its ancestors are walked but not printed
		configure(new String[] { "", "./Device/Name" }, null);
		assertEquals("./Device/Name-Felix (string)\n", text("DMT"));

		// a "/*" suffix: the node and all below it
		configure(new String[] { "./Settings/*" }, null);
		assertEquals("./Settings\n./Settings/Timeout-30 (string)\n./Settings/Network\n./Settings/Network/Host-localhost (string)\n",
				text("DMT"));

		// an excluded node is not printed, but what lies below it still is
		configure(null, new String[] { "./Settings/Network", "./Device/*" });
		assertEquals(".\n./Settings\n./Settings/Timeout-30 (string)\n./Settings/Network/Host-localhost (string)\n", text("DMT"));

		// only empty entries: everything again
		configure(new String[] { "" }, new String[] { "" });
		assertEquals(ALL, text("DMT"));
	}

	@Test
	public void anInvalidFilterIsRefusedAndTheFiltersBeforeStay() throws Exception {
		startAll(Collections.singletonMap("stubs.dmt.dir", tree.getPath()));
		configure(new String[] { "./Device/Name" }, null);
		try {
			// The ConfigurationException names "exclude" as its property. Afterwards the include
			// filter set just before still governs the print.
			configure(new String[] { "*" }, new String[] { "Device" });
			fail();
		} catch (ConfigurationException e) {
			assertEquals("exclude", e.getProperty());
		}
		assertEquals("./Device/Name-Felix (string)\n", text("DMT"));
	}

	@Test
	public void aNodeThatFailsIsReportedAndTheWalkGoesOn() throws Exception {
		// A symbolic link to a missing file makes one child of ./Device fail when it is read.
		Files.createSymbolicLink(new File(tree, "Device/Zbroken").toPath(), new File(tree, "nowhere").toPath());
		startAll(Collections.singletonMap("stubs.dmt.dir", tree.getPath()));

		String text = text("DMT");
		// The error line comes right after ./Device, and the remaining leaves still print.
		assertTrue(text.contains("./Device\nStatus: Error while printing DMT configuration.: "));
		assertTrue(text.endsWith("./Device/Version-7 (string)\n./Device/Name-Felix (string)\n"));

		JSONArray json = new JSONArray(json("DMT"));
		// Trace: nodes 0 to 5 run from "." to ./Device, index 6 is the error object, and Version
		// and Name follow at 7 and 8.
		assertEquals(9, json.length());
		assertEquals(true, json.getJSONObject(6).getBoolean("error"));
		assertEquals("./Device/Name", json.getJSONObject(8).getString("node"));
	}

	@Test
	public void withoutDmtAdminTextSaysSoAndJsonIsEmpty() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		activator.start(context);
		// Only the framework and the Activator run here, so no DmtAdmin service exists.
		assertEquals("Status: DmtAdmin Service not available\n", text("DMT"));
		assertEquals("[]", json("DMT"));
	}
}
