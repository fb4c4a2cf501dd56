package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ThreadDiagnosticsTest extends PrinterTestBase {

	@Before
	public void start() throws Exception {
		startAll(Collections.<String, String>emptyMap());
	}

	@Test
	public void textAndJsonDumpTheThreads() throws Exception {
		String name = Thread.currentThread().getName();
		String text = text("Thread_Diagnostics");
		assertTrue(text, text.matches("(?s)Status: \\d+ threads available, .*\n\n" + name + "\n.*"));

		JSONObject json = new JSONObject(json("Thread_Diagnostics"));
		JSONArray threads = json.getJSONArray("threads");
		assertEquals(threads.length(), json.getInt("count"));
		boolean found = false;
		for (int i = 0; i < threads.length(); i++) {
			found |= name.equals(threads.getJSONObject(i).getString("threadName"));
		}
		assertTrue(found);
	}

	@Test
	public void aDeadlockOfTwoThreadsIsFlaggedAndCounted() throws Exception {
		final Object a = new Object();
		final Object b = new Object();
		lockBoth("deadlock-one", a, b);
		lockBoth("deadlock-two", b, a);
		for (int i = 0; i < 100 && null == ManagementFactory.getThreadMXBean().findDeadlockedThreads(); i++) {
			Thread.sleep(50);
		}

		String text = text("Thread_Diagnostics");
		assertTrue(text.contains(" threads available, 2 DEADLOCKED, 2 DEADLOCKED by monitor\n"));
		assertTrue(text.contains("\ndeadlock-one [DEADLOCKED] [DEADLOCKED BY MONITOR]\n"));
		assertTrue(text.contains("\ndeadlock-two [DEADLOCKED] [DEADLOCKED BY MONITOR]\n"));

		JSONObject json = new JSONObject(json("Thread_Diagnostics"));
		assertEquals(2, json.getInt("deadlocked"));
		assertEquals(2, json.getInt("deadlockedByMonitor"));
	}

	/** A daemon thread that holds the first lock and then waits for the second. */
	private static void lockBoth(String name, final Object first, final Object second) {
		Thread thread = new Thread(name) {
			public void run() {
				synchronized (first) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (second) {
						second.notify();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
