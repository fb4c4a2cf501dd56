/*
 * Registers a set of inventory printers when the bundle starts and closes them when it stops. Six
 * printers are built directly, and two JMX printers are loaded by class name through this class's
 * loader and built through their BundleContext constructor. Each printer is created and registered
 * in its own try block, and only the printers that got through both steps are kept in a list. stop
 * walks that list to close them, then empties it.
 */
package com.zalnoren.mbs.impl.services.util.inventory;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	private static final Logger logger = LoggerFactory.getLogger(Activator.class);
	/**
	 * Holds only printers whose constructor and register() both returned normally, so stop()
	 * closes exactly the printers that were registered.
	 */
	private final List<AbstractPrinter> printers = new ArrayList<AbstractPrinter>();

	private static final String ERROR_CREATE = "Error creating printer {}"; //$NON-NLS-1$

	@Override
	@SuppressWarnings("unchecked")
	public void start(final BundleContext context) throws Exception {
			// Each printer has its own try block, and Throwable is caught, so a failure in one
			// printer (even an Error such as a missing class) is logged and the remaining printers
			// still register.
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.services.util.inventory.benchmark.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
					com.zalnoren.mbs.impl.services.util.inventory.benchmark.Printer.class, t);
			}
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.inventory.fwcommands.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
					com.zalnoren.mbs.impl.inventory.fwcommands.Printer.class, t);
			}
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.services.util.inventory.logfiles.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
					com.zalnoren.mbs.impl.services.util.inventory.logfiles.Printer.class, t);
			}
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.services.util.inventory.oscommands.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
					com.zalnoren.mbs.impl.services.util.inventory.oscommands.Printer.class, t);
			}
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.services.util.inventory.osfiles.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
						com.zalnoren.mbs.impl.services.util.inventory.osfiles.Printer.class, t);
			}
			try {
				AbstractPrinter printer = new com.zalnoren.mbs.impl.services.util.inventory.osinfo.Printer(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.error(ERROR_CREATE,
						com.zalnoren.mbs.impl.services.util.inventory.osinfo.Printer.class, t);
			}

			// The JMX printers are looked up by name at run time, so a class that cannot be loaded
			// or built shows up as a caught Throwable and is logged at warn level rather than
			// error.
			Class<AbstractPrinter> c = null;
			try {
				c = (Class<AbstractPrinter>)this.getClass().getClassLoader()
						.loadClass("com.zalnoren.mbs.impl.inventory.jmx.JMXConfigurationPrinter");
				AbstractPrinter printer = c.getConstructor(BundleContext.class).newInstance(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.warn(ERROR_CREATE, c, t);
			}
			// Reset before the second lookup so that, if loadClass fails, the warning logs null
			// and not the class from the previous block.
			c = null;
			try {
				c = (Class<AbstractPrinter>)this.getClass().getClassLoader()
						.loadClass("com.zalnoren.mbs.impl.inventory.jmx.JMXThreadDiagnostics");
				AbstractPrinter printer = c.getConstructor(BundleContext.class).newInstance(context);
				printer.register();
				this.printers.add(printer);
			} catch (Throwable t) {
				logger.warn(ERROR_CREATE, c, t);
			}
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Printers are closed in the order they were registered.
		for(AbstractPrinter printer : this.printers) {
			printer.close();
		}
		// Emptying the list drops the references, so a later start() begins with no printers
		// recorded.
		this.printers.clear();
	}
}
