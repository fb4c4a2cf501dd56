package com.zalnoren.mbs.impl.inventory.common;

import com.zalnoren.util.security.SecurityDelegate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base class with utility methods for some common functionality of inventory printers
 */
public abstract class AbstractPrinter implements InventoryPrinter {

	/** Service trackers */
	private final Map<String, ServiceTracker> trackers =new HashMap<String, ServiceTracker>();
	
	/**Bundle context */
	private final BundleContext bundleContext;
	
	/**
	 * Holds format names as strings, and duplicates collapse. When the set is empty, no FORMAT
	 * property is registered.
	 */
	private final Set<String> formats =new HashSet<String>();

	/**Printer name */
	private final String name;
	
	/**Service registration */
	private ServiceRegistration<InventoryPrinter> reg;

	/**
	 * With no format given, the printer is registered without a FORMAT property.
	 */
	protected AbstractPrinter(BundleContext bundleContext, String name) {
		this(bundleContext, name, (Format)null);
		
	}
	
	protected AbstractPrinter(BundleContext bundleContext, String name, Format format) {
		this.bundleContext=bundleContext;
		this.name=name;
		if (null!=format) {
			this.formats.add(format.toString());
		}
	}
	
	protected AbstractPrinter(BundleContext bundleContext, String name, Format[] formats) {
		this.bundleContext=bundleContext;
		this.name=name;
		// A null array gives no formats.
		for (int i = 0; null!=formats && i < formats.length; i++) {
			this.formats.add(formats[i].toString());
		}
	}

	/**
	 * Get an usual OSGi service
	 * 
	 * @param clazz service identifier
	 * @return service instance or null
	 */
	protected final Object getService(String clazz) {
		// Trackers are created lazily, one per class name, and stay open until close. All service
		// lookups share this map.
		ServiceTracker tracker =trackers.get(clazz);
		if (null==tracker) {
			tracker =new ServiceTracker(bundleContext, clazz, null);
			tracker.open();
			trackers.put(clazz, tracker);
		}
		return tracker.getService();
	}

	/**
	 * Get an usual service
	 * 
	 * @param clazz service identifier
	 * @return service instance or null
	 */
	protected final <T> T getService(Class<T> clazz) {
		ServiceTracker tracker =trackers.get(clazz.getName());
		if (null==tracker) {
			tracker =new ServiceTracker(bundleContext, clazz.getName(), null);
			tracker.open();
			trackers.put(clazz.getName(), tracker);
		}
		return (T)tracker.getService();
	}
	
	/**
	 * Get all services of a certain type, available at the moment
	 * 
	 * @param clazz service identifier
	 * @return array of service instances
	 */
	protected final <T> T[] getServices(Class<T> clazz) {
		ServiceTracker tracker =trackers.get(clazz.getName());
		if (null==tracker) {
			tracker =new ServiceTracker(bundleContext, clazz.getName(), null);
			tracker.open();
			trackers.put(clazz.getName(), tracker);
		}
		// The array is sized from the number of services tracked at this moment.
		return (T[])tracker.getServices((T[])Array.newInstance(clazz, tracker.size()));
	}
	
	/**
	 * Get references of all services of a certain type, available at the moment
	 * 
	 * @param clazz service identifier
	 * @return service references or null
	 */
	protected final <T> ServiceReference<T>[] getServiceRefs(Class<T> clazz) {
		ServiceTracker<T,T> tracker =trackers.get(clazz.getName());
		if (null==tracker) {
			tracker =new ServiceTracker(bundleContext, clazz.getName(), null);
			tracker.open();
			trackers.put(clazz.getName(), tracker);
		}
		// ServiceTracker returns null here when it tracks no service.
		return tracker.getServiceReferences();
	}

	/**
	 * Get an usual service
	 * 
	 * @param clazz service identifier
	 * @return service instance or null
	 */
	protected final <T> T getService(Class<T> clazz, ServiceReference<T> ref) {
		// Relies on a tracker already created for this class name by an earlier call such as
		// getServiceRefs.
		ServiceTracker<T,T> tracker =trackers.get(clazz.getName());
		return tracker.getService(ref);
	}
	
	/**
	 * Reads the lines of a resource or file; an empty list is returned on I/O errors
	 * @param filename filename to be loaded
	 * @return list of string
	 */
	@SuppressWarnings("unchecked")
	protected List<String> readFile(String filename) {
		// Looks first for a resource relative to the class, then on the class loader, then for a
		// file system path. A missing file raises FileNotFoundException, so an empty list is
		// returned.
		InputStream is =null;
		try {
			is =this.getClass().getResourceAsStream(filename);
			if (null==is) {
				is =this.getClass().getClassLoader().getResourceAsStream(filename);
			}
			if (null==is) {
				is =new FileInputStream(filename);
			}
			return IOUtils.readLines(is);
		} catch (IOException e) {
			return Collections.EMPTY_LIST;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * A second call does nothing further, since the map is empty and reg is null.
	 */
	public void close() {
		for (ServiceTracker<?, ?> tracker : trackers.values()) {
			tracker.close();
		}
		trackers.clear();
		if (null!=reg) {
			reg.unregister();
			reg =null;
		}
	}

	/**
	 * Registers at most once and returns false while already registered. Calling close resets
	 * this.
	 */
	public final boolean register() {
		if (null!=reg) {
			return false;
		}
		final Hashtable<String, Object> props =new Hashtable<String, Object>();
		// Spaces become underscores in the name, e.g. "OS Info" becomes "OS_Info". The title keeps
		// the original text.
		props.put(InventoryPrinter.NAME, name.replace(' ', '_'));
		props.put(InventoryPrinter.TITLE, name);
		if (!formats.isEmpty()) {
			props.put(InventoryPrinter.FORMAT, formats.toArray(new String[formats.size()]));
		}
		// A printer that also provides zip attachments is wrapped as ZipPrinter, so the registered
		// delegate exposes both interfaces.
		final Class<?> delegate =this instanceof ZipAttachmentProvider ?
				ZipPrinter.class :
				InventoryPrinter.class;
		reg = (ServiceRegistration<InventoryPrinter>) bundleContext.registerService(InventoryPrinter.class.getName(), 
				SecurityDelegate.wrap(delegate, this, null, bundleContext), props);
		return true;
	}
}
