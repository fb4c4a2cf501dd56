/*
 * Creates each inventory printer in turn when the bundle starts, registers it as a service and
 * keeps it in a list. On stop, it closes every kept printer and empties the list. Each creation
 * sits in its own try block that catches Throwable, so a printer whose class, constructor or
 * registration fails is logged and skipped while the rest still start. The two JMX printers are
 * loaded by class name through reflection, so the bundle still starts when those classes can't be
 * loaded. The dmt printer is also registered as a ManagedService under its PID.
 */
package com.zalnoren.mbs.impl.inventory;

import com.zalnoren.mbs.impl.services.util.inventory.benchmark.Printer;
import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Activator to start on available printers */
public class Activator implements BundleActivator {
	
	private static final Logger logger =LoggerFactory.getLogger(Activator.class);

	/** Managed printers */
	private final List<AbstractPrinter> printers =new ArrayList<AbstractPrinter>();

	/**
	 * The {} placeholder takes the printer class; SLF4J logs the Throwable passed last with its
	 * stack trace.
	 */
	private static final String ERROR_CREATE ="Error creating printer {}";

	public void start(BundleContext context) throws Exception {
		// One variable is reused for every printer; a printer is added to the list only after its
		// constructor and register() completed without throwing, so stop() closes just those.
		AbstractPrinter printer =null;
		try {
			printer = new com.zalnoren.mbs.impl.services.util.inventory.benchmark.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.dmt.Printer(context);
			printer.register();
			// Config Admin hands the include/exclude filters to the printer under its PID.
			Hashtable<String, Object> props =new Hashtable<String, Object>();
			props.put(Constants.SERVICE_PID, com.zalnoren.mbs.impl.inventory.dmt.Printer.PID);
			// The returned registration isn't stored, so this ManagedService service is left for
			// the framework to remove when the bundle stops.
			context.registerService(ManagedService.class.getName(), printer, props);
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.inventory.dmt.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.fwcommands.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.inventory.fwcommands.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.logfiles.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.inventory.logfiles.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.oscommands.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.inventory.oscommands.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.osfiles.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.inventory.osfiles.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.services.util.inventory.osinfo.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE, com.zalnoren.mbs.impl.services.util.inventory.osinfo.Printer.class,t);
		}
		try {
			printer = new com.zalnoren.mbs.impl.inventory.resman.Printer(context);
			printer.register();
			printers.add(printer);
		} catch (Throwable t) {
			logger.error(ERROR_CREATE,com.zalnoren.mbs.impl.inventory.resman.Printer.class,t);
		}
		
		//----------------------- Optional implementations ------------------------
		
		//Check for JMX availability
		@SuppressWarnings("unchecked")
		Class<AbstractPrinter> c = null;
		try{
			// loadClass throws ClassNotFoundException when the class is absent, which the catch
			// logs; getConstructor requires a public constructor taking exactly a BundleContext.
			c = (Class<AbstractPrinter>) getClass().getClassLoader().loadClass("com.zalnoren.mbs.impl.inventory.jmx.JMXConfigurationPrinter");
			Constructor<AbstractPrinter> constr =c.getConstructor(BundleContext.class);
			printer =constr.newInstance(context);
			printer.register();
			printers.add(printer);
		} catch(Throwable t){
			// c is still null here when loading the class itself failed, so the message then shows
			// null in place of a class.
			logger.error(ERROR_CREATE,c,t);
		}
		
		//Check for JMX thread diagnostics availability
		c = null;
		// c was reset just above, so a failure to load this class can't be logged under the first
		// JMX class's name.
		try{
			c = (Class<AbstractPrinter>) getClass().getClassLoader().loadClass("com.zalnoren.mbs.impl.inventory.jmx.JMXThreadDiagnostics");
			Constructor<AbstractPrinter> constr =c.getConstructor(BundleContext.class);
			printer =constr.newInstance(context);
			printer.register();
			printers.add(printer);
		} catch(Throwable t){
			logger.error(ERROR_CREATE,c,t);
		}
	}

	public void stop(BundleContext context) throws Exception {
		// close() on each printer closes its service trackers and unregisters its InventoryPrinter
		// service.
		for (AbstractPrinter printer : printers) {
			printer.close();
		}
		// Clearing lets a later start() on the same activator begin from an empty list.
		printers.clear();
	}
}
