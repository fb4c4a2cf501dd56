package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ResourceManagerPrinterTest extends PrinterTestBase {

	private void start() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("resman.requirements.System_Bundle", "action_policy=1,num_threads=500,mem_total=-1,quota=9");
		props.put("resman.requirements.bundle.b", "action_policy=2");
		props.put("resman.requirements.bundle.c", "action_policy=3");
		props.put("resman.requirements.bundle.d", "action_policy=4");
		props.put("resman.requirements", "action_policy=7");
		startAll(props);
		for (String name : new String[] { "bundle.a", "bundle.b", "bundle.c", "bundle.d" }) {
			installBundle(name);
		}
	}

	@Test
	public void theSystemContextComesFirstThenTheOthers() throws Exception {
		start();
		String text = text("Resource_Manager");
		assertTrue(text, text.matches("Status: printing information for 5 contexts\n\n"
				+ "Resource Information for context 'System Bundle'\n  Thread Group: \\w+\n"
				+ "  Bundles: org.apache.felix.framework \\[0\\]\n  Action Policy: stop\n"
				+ "  num_threads: 500 configured, \\d+ allocated\n(?s).*"
				+ "\nResource Information for context 'bundle.a'\n  Bundles: bundle.a \\[1\\]\n.*"));
	}

	@Test
	public void policiesHiddenFieldsOtherLinesAndTheSystemContextOnce() throws Exception {
		start();
		String text = text("Resource_Manager");
		assertTrue(text.contains("'bundle.a'\n  Bundles: bundle.a [1]\n  Action Policy: #7\n"));
		assertTrue(text.contains("'bundle.b'\n  Bundles: bundle.b [2]\n  Action Policy: disable\n"));
		assertTrue(text.contains("'bundle.c'\n  Bundles: bundle.c [3]\n  Action Policy: uninstall\n"));
		assertTrue(text.contains("'bundle.d'\n  Bundles: bundle.d [4]\n  Action Policy: blacklist\n"));

		String system = text.substring(0, text.indexOf("'bundle.a'"));
		// mem_total is configured as -1, so it is hidden though it is allocated
		assertFalse(system.contains("mem_total"));
		assertTrue(system.matches("(?s).*\n  mem_used: \\d+ allocated\n.*"));
		assertTrue(system.contains("\n  Other configured policy: {quota=9}\n"));
		assertTrue(text.matches("(?s).*'bundle.a'\n[^\n]*\n[^\n]*\n  Other allocated resources: \\{[^\n]*bundle_state=32[^\n]*\\}\n.*"));
		assertEquals(1, text.split("context 'System Bundle'").length - 1);
	}

	@Test
	public void withoutResourceManagerTheStatusSaysSo() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		activator.start(context);
		assertEquals("Status: no resource manager available\n", text("Resource_Manager"));
	}
}
