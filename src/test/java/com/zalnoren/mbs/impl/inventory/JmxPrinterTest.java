/*
 * Registers a standard MBean in the platform MBean server before each test and removes it after,
 * then checks how the JMX printer renders every MBean in text and JSON. The Sample bean exposes
 * one attribute of each kind the printer renders differently: a string array, CompositeData,
 * TabularData and a getter that throws. The platform server is shared by the whole JVM. Without
 * the unregister step, the next test's registerMBean would throw InstanceAlreadyExistsException.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JmxPrinterTest extends PrinterTestBase {

	/**
	 * The ObjectName is used to register, to unregister and to find the bean's section in the
	 * output.
	 */
	private static final String NAME = "test.inventory:type=Sample";

	/**
	 * The standard MBean naming pattern, class name plus "MBean", turns each getter into a
	 * read-only attribute named without "get".
	 */
	public interface SampleMBean {
		String[] getArray();

		CompositeData getComposite();

		TabularData getTabular();

		String getFailing();
	}

	public static class Sample implements SampleMBean {
		/**
		 * A Pair type with a string key and an integer value, shared by the composite attribute
		 * and the table rows. The static block wraps the checked OpenDataException.
		 */
		private static final CompositeType TYPE;
		static {
			try {
				TYPE = new CompositeType("Pair", "a pair", new String[] { "key", "value" }, new String[] { "key", "value" },
						new OpenType<?>[] { SimpleType.STRING, SimpleType.INTEGER });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Builds one Pair. The item values must match TYPE's open types, or construction throws,
		 * which is rethrown unchecked.
		 */
		private static CompositeData pair(String key, int value) {
			try {
				return new CompositeDataSupport(TYPE, new String[] { "key", "value" }, new Object[] { key, value });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String[] getArray() {
			return new String[] { "first", "second" };
		}

		public CompositeData getComposite() {
			return pair("one", 1);
		}

		public TabularData getTabular() {
			try {
				// The table is indexed by "key", so each row needs a distinct key.
				TabularDataSupport table = new TabularDataSupport(new TabularType("Pairs", "pairs", TYPE, new String[] { "key" }));
				table.put(pair("two", 2));
				return table;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String getFailing() {
			// Reading this attribute always fails, so the output shows how the printer reports a
			// failing getter.
			throw new IllegalStateException("attribute broken");
		}
	}

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	@Before
	public void start() throws Exception {
		server.registerMBean(new Sample(), new ObjectName(NAME));
		startAll(Collections.<String, String>emptyMap());
	}

	@After
	public void unregister() throws Exception {
		server.unregisterMBean(new ObjectName(NAME));
	}

	@Test
	public void textListsEveryMBean() throws Exception {
		String text = text("JMX");
		// The status count must equal the server's MBean count at print time, Sample included.
		assertTrue(text.startsWith("Status: " + server.getMBeanCount() + " managed objects available."));
		assertTrue(text.contains("\nName: java.lang:type=Runtime\n"));
	}

	@Test
	public void textWritesArrayCompositeTabularAndFailedValues() throws Exception {
		String text = text("JMX");
		// Everything from the Sample bean's heading onward, so the checks below cannot match
		// another bean's attributes.
		String sample = text.substring(text.indexOf("Name: " + NAME));
		// a standard MBean describes each attribute so
		String info = ": Attribute exposed for management\n    Info: Readable\n";
		// The array values are joined by spaces. Composite items print as "name: value", and a
		// tabular row prints as its composite items. The failing getter prints the exception's
		// toString.
		assertTrue(sample.contains("  Array" + info + "    Values: first second\n"));
		assertTrue(sample.contains("  Composite" + info + "    Values (Composite Type=Pair):\n"
				+ "      key: one\n      value: 1\n"));
		assertTrue(sample.contains("  Tabular" + info + "    Values (Tabular Data Type=Pairs):\n"
				+ "      key: two\n      value: 2\n"));
		assertTrue(sample.contains("  Failing" + info + "    Value: java.lang.IllegalStateException: attribute broken\n"));
	}

	@Test
	public void jsonWritesArrayCompositeTabularAndFailedValues() throws Exception {
		JSONArray all = new JSONArray(json("JMX"));
		// JSON holds one object per registered MBean.
		assertEquals(server.getMBeanCount().intValue(), all.length());
		JSONObject sample = null;
		for (int i = 0; i < all.length(); i++) {
			if (NAME.equals(all.getJSONObject(i).getJSONObject("info").getString("name"))) {
				sample = all.getJSONObject(i);
			}
		}
		// Attribute values are collected by name so each kind can be looked up directly.
		JSONObject values = new JSONObject();
		JSONArray attributes = sample.getJSONArray("attributes");
		for (int i = 0; i < attributes.length(); i++) {
			values.put(attributes.getJSONObject(i).getString("name"), attributes.getJSONObject(i).get("value"));
		}
		assertEquals("[\"first\",\"second\"]", values.getJSONArray("Array").toString());
		JSONObject composite = values.getJSONObject("Composite");
		// A composite carries its type name under _compositeType next to its items. A table
		// becomes an array of row objects.
		assertEquals("Pair", composite.getString("_compositeType"));
		assertEquals(1, composite.getInt("value"));
		assertEquals("two", values.getJSONArray("Tabular").getJSONObject(0).getString("key"));
		assertTrue(values.getString("Failing").contains("attribute broken"));
	}
}
