/*
 * Stand-in for the platform's property helper (not served by any registry): a framework property,
 * else the given default.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {

	private PropertyUtils() {
	}

	public static String getProperty(BundleContext context, String key, String def) {
		String value = context.getProperty(key);
		return null == value ? def : value;
	}

	/** A property that is not a whole number gives the default. */
	public static int getInteger(BundleContext context, String key, int def) {
		String value = context.getProperty(key);
		try {
			return null == value ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
