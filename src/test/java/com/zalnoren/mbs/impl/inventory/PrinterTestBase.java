/*
 * Each test starts a fresh Apache Felix framework with storage in a temporary folder, and
 * optionally adds the stubs Activator's services and a Gogo command processor. It then starts the
 * bundle's Activator on the system bundle's context. Printers are looked up by their NAME property
 * and run through text, json or zip, which capture the output as strings. After each test the
 * ThreadIO and the framework are stopped. startWithCommands registers the processor and starts the
 * stubs before the Activator.
 */
package com.zalnoren.mbs.impl.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.apache.felix.service.command.CommandProcessor;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Runs the printers in an embedded Apache Felix framework: the bundle's Activator and, where a
 * test wants them, the stand-in host services are started on the system bundle's context.
 */
public abstract class PrinterTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Framework framework;
	protected BundleContext context;
	/**
	 * JUnit creates a new test object for each test, so each test has its own Activator.
	 */
	protected final Activator activator = new Activator();

	/** Starts the framework with these framework properties. */
	protected BundleContext startFramework(Map<String, String> properties) throws Exception {
		Map<String, String> config = new HashMap<String, String>(properties);
		// Storage is cleaned on first init, so no installed bundles carry over from an earlier
		// run.
		config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("felix-cache").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		return context;
	}

	/** Starts the framework, the stand-in host services and the printers. */
	protected void startAll(Map<String, String> properties) throws Exception {
		startFramework(properties);
		// The stubs' services are registered before the printers start.
		new com.zalnoren.stubs.Activator().start(context);
		activator.start(context);
	}

	@After
	public void stopFramework() throws Exception {
		// ThreadIO is stopped in every test, including those that never started it.
		threadIO.stop();
		if (null != framework) {
			framework.stop();
			// Waits up to 10 s for the framework to finish stopping.
			framework.waitForStop(10000);
		}
	}

	/** Console commands of the test scope. */
	public static class Commands {
		/**
		 * The console prints hello's return value.
		 */
		public String hello(String name) {
			return "Hello " + name;
		}

		public void shout() {
			// The output goes to System.out, which ThreadIO redirects into the command's output.
			System.out.println("LOUD");
		}

		public void fail() {
			// Lets the command processor surface an exception whose message is "boom".
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Redirects System.out per thread while Gogo runs a command; it must be started before the
	 * processor runs anything.
	 */
	private final ThreadIOImpl threadIO = new ThreadIOImpl();

	/** Starts the framework with a Gogo command processor and these commands in fwcommands.txt. */
	protected Map<String, String> startWithCommands(String... lines) throws Exception {
		File commands = tmp.newFile("fwcommands.txt");
		Files.write(commands.toPath(), Arrays.asList(lines));
		startFramework(Collections.singletonMap("fw.web.console.fwcommands.config", commands.getPath()));
		threadIO.start();
		CommandProcessorImpl processor = new CommandProcessorImpl(threadIO);
		// Registers the methods under the "test" scope, so they are called as test:hello,
		// test:shout and test:fail.
		processor.addCommand("test", new Commands());
		context.registerService(CommandProcessor.class, processor, null);
		new com.zalnoren.stubs.Activator().start(context);
		activator.start(context);
		// Reading the FW_Commands attachments runs every listed command.
		return zip("FW_Commands");
	}

	/** Writes a file below a folder, with the folders between. */
	protected static void write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Creates any missing folders between dir and the file, for example "sub/deeper" for
		// "sub/deeper/d.txt".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Installs and starts an empty bundle, whose context can register services of its own. */
	protected Bundle installBundle(String symbolicName) throws Exception {
		// The manifest holds only the manifest versions and the symbolic name, and the jar has no
		// entries.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		// The symbolic name doubles as the bundle's location.
		Bundle bundle = context.installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
		// Starting the bundle gives it a BundleContext; an installed bundle that is not started
		// has none.
		bundle.start();
		return bundle;
	}

	protected Collection<ServiceReference<InventoryPrinter>> printerRefs(String name) throws Exception {
		// The name goes unescaped into an LDAP filter on NAME, and a null name means no filter.
		return context.getServiceReferences(InventoryPrinter.class,
				null == name ? null : "(" + InventoryPrinter.NAME + "=" + name + ")");
	}

	protected InventoryPrinter printer(String name) throws Exception {
		// The first matching printer is used; with no match, next() throws NoSuchElementException.
		return context.getService(printerRefs(name).iterator().next());
	}

	protected String print(String name, Format format, boolean isZip) throws Exception {
		return print(printer(name), format, isZip);
	}

	/**
	 * Prints to a PrintWriter over a StringWriter and flushes it before the text is read.
	 */
	protected static String print(InventoryPrinter printer, Format format, boolean isZip) {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		printer.print(pw, format, isZip);
		pw.flush();
		return out.toString();
	}

	protected String text(String name) throws Exception {
		return print(name, Format.TEXT, false);
	}

	protected String json(String name) throws Exception {
		return print(name, Format.JSON, false);
	}

	/** The printer's ZIP attachments: entry names without the prefix, and their text. */
	protected Map<String, String> zip(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Every attachment is written under the "p/" prefix, which the two-character substring
		// below strips again.
		ZipOutputStream zos = new ZipOutputStream(bytes);
		((ZipAttachmentProvider) printer(name)).addAttachments(zos, "p/");
		// Closing the stream writes the ZIP directory, so the bytes can be read back as an
		// archive.
		zos.close();
		// Insertion order is kept, so tests can check entry order.
		Map<String, String> entries = new LinkedHashMap<String, String>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (ZipEntry e = zis.getNextEntry(); null != e; e = zis.getNextEntry()) {
			// IOUtils reads the current entry to its end before the next getNextEntry call.
			entries.put(e.getName().substring(2), IOUtils.toString(zis, "UTF-8"));
		}
		return entries;
	}
}
