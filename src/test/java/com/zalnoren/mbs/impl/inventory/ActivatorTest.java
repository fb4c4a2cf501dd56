/*
 * Starts the bundle Activator on a bare framework, with no services from the stubs, and checks
 * that exactly ten InventoryPrinter services appear with the expected name, title, formats and ZIP
 * support. It then checks that stopping the Activator removes them all again.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.inventory.InventoryPrinter;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class ActivatorTest extends PrinterTestBase {

	@Test
	public void startRegistersTheTenPrintersAndStopUnregistersThem() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		activator.start(context);

		// A TreeMap keyed by printer name makes the comparison with the expected map independent
		// of the order in which services are returned.
		Map<String, String> found = new TreeMap<String, String>();
		for (ServiceReference<InventoryPrinter> ref : printerRefs(null)) {
			// Formats are sorted so that a printer registering TEXT before JSON still reads
			// "[JSON, TEXT]". A printer without a FORMAT property is shown as "-".
			String[] formats = (String[]) ref.getProperty(InventoryPrinter.FORMAT);
			if (null != formats) {
				Arrays.sort(formats);
			}
			// The service object itself is fetched, because ZIP support shows only in the type it
			// implements. For example, "Benchmarks" gives title, sorted formats and " zip".
			boolean zip = context.getService(ref) instanceof ZipAttachmentProvider;
			found.put((String) ref.getProperty(InventoryPrinter.NAME), ref.getProperty(InventoryPrinter.TITLE) + " "
					+ (null == formats ? "-" : Arrays.toString(formats)) + (zip ? " zip" : ""));
		}
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("Benchmarks", "Benchmarks [JSON, TEXT] zip");
		expected.put("DMT", "DMT [JSON, TEXT]");
		expected.put("FW_Commands", "FW Commands - zip");
		expected.put("Log_Files", "Log Files - zip");
		expected.put("OS_Commands", "OS Commands - zip");
		expected.put("OS_Files", "OS Files - zip");
		expected.put("OS_Info", "OS Info [JSON, TEXT]");
		expected.put("Resource_Manager", "Resource Manager -");
		expected.put("JMX", "JMX [JSON, TEXT]");
		expected.put("Thread_Diagnostics", "Thread Diagnostics [JSON, TEXT]");
		assertEquals(expected, found);

		activator.stop(context);
		// A null name gives a lookup without filter, so this checks that no InventoryPrinter of
		// any name is left.
		assertTrue(printerRefs(null).isEmpty());
	}
}
