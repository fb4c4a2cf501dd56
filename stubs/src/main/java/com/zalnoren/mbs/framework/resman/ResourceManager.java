/*
 * Stand-in for the framework's resource manager service type (not served by any registry). Its
 * implementation is com.zalnoren.stubs.BundleResourceManager.
 */
package com.zalnoren.mbs.framework.resman;

import java.util.Dictionary;

public interface ResourceManager {

	String[] listContextNames();

	/** The configured limits of a context, or null for an unknown context. */
	Dictionary getResourceRequirements(String context);

	/** The resources a context uses now, or null for an unknown context. */
	Dictionary getResourceAllocations(String context);
}
