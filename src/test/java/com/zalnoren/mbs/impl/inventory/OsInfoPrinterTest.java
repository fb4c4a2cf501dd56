/*
 * Checks the OS_Info printer against the live host. The text starts with a status line (uptime,
 * CPU use, free and total memory, process count and this JVM's pid) and continues with a process
 * tree indented two spaces per level. The JSON carries javaPid, the memory figures and the
 * processes. The tests need ProcessHandle, a host with a process of pid 1 and a sleep program on
 * the path.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OsInfoPrinterTest extends PrinterTestBase {

	/**
	 * The pid that the printer must report as javaPid.
	 */
	private final long pid = ProcessHandle.current().pid();

	@Before
	public void start() throws Exception {
		startAll(Collections.<String, String>emptyMap());
	}

	@Test
	public void textGivesStatusAndProcessTree() throws Exception {
		String text = text("OS_Info");
		// uptime as days hh:mm:ss.mmm, memory scaled to two decimals
		assertTrue(text, text.matches("(?s)Status: System is up for \\d+ days \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d, "
				+ "CPU usage is [\\d.]+%, there are \\d+\\.\\d{1,2} [KM]B free of \\d+\\.\\d{1,2} [KM]B, "
				+ "\\d+ processes running, Java pid is " + pid + "\n.*"));

		// this process stands under its parent, two spaces deeper
		List<String> lines = Arrays.asList(text.split("\n"));
		// get() throws if this process has no visible parent.
		long ppid = ProcessHandle.current().parent().get().pid();
		int own = indexOf(lines, pid);
		int parent = indexOf(lines, ppid);
		// The parent's line comes before the child's, and the child is indented two spaces more.
		assertTrue(parent >= 0 && parent < own);
		assertEquals(indent(lines.get(parent)) + 2, indent(lines.get(own)));
	}

	@Test
	public void jsonListsTheRootsAndTheirDescendants() throws Exception {
		JSONObject json = new JSONObject(json("OS_Info"));
		assertEquals(pid, json.getLong("javaPid"));
		assertTrue(json.getLong("totalMemory") >= json.getLong("freeMemory"));
		// init is a root; this process has a parent, so it comes as a descendant
		Set<Long> pids = pids(json);
		assertTrue(pids.contains(1L));
		assertTrue(pids.contains(pid));
	}

	@Test
	public void otherVersionRecordsProcessesStartedAfterItsFirstPrint() throws Exception {
		// The osinfo Printer is built directly. Its first print happens before the sleep process
		// exists, and the next prints must include it.
		InventoryPrinter other = new com.zalnoren.mbs.impl.inventory.osinfo.Printer(context);
		print(other, Format.TEXT, false);
		Process sleep = new ProcessBuilder("sleep", "30").start();
		try {
			List<String> lines = Arrays.asList(print(other, Format.TEXT, false).split("\n"));
			// An index above 0 places the sleep process in the tree below the status line.
			assertTrue(indexOf(lines, sleep.pid()) > 0);
			assertTrue(pids(new JSONObject(print(other, Format.JSON, false))).contains(sleep.pid()));
		} finally {
			sleep.destroy();
		}
	}

	/**
	 * Collects the pid of each object in the top-level processes array.
	 */
	private static Set<Long> pids(JSONObject json) {
		JSONArray processes = json.getJSONArray("processes");
		Set<Long> pids = new HashSet<Long>();
		for (int i = 0; i < processes.length(); i++) {
			pids.add(processes.getJSONObject(i).getLong("pid"));
		}
		return pids;
	}

	private static int indexOf(List<String> lines, long pid) {
		for (int i = 0; i < lines.size(); i++) {
			// The trailing space makes pid 12 miss a line for pid 123.
			if (lines.get(i).trim().startsWith(pid + " ")) {
				return i;
			}
		}
		return -1;
	}

	private static int indent(String line) {
		// The number of whitespace characters trim removes, which for these lines is the leading
		// indent.
		return line.length() - line.trim().length();
	}
}
