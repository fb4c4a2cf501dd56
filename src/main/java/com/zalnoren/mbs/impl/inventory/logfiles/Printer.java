package com.zalnoren.mbs.impl.inventory.logfiles;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.osgi.framework.BundleContext;

/**
 * This class is responsible for retrieving all available log files from
 *    the remote log reader service 
 */
public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {

	/**
	 * The title "Log Files" goes to the base printer. print only points the user to the ZIP, and
	 * addAttachments supplies the actual content.
	 */
	public Printer(BundleContext bundleContext) {
		super(bundleContext, "Log Files");
	}

	/**
	 * Append a given log file to the zip.
	 * 
	 * @param zip zip file to write to
	 * @param prefix filename prefix
	 * @param name name of the log file
	 * @param reader object to read log files with.
	 */
	private final void appendLogFile(ZipOutputStream zip, String prefix, String name, final Object reader) {
		// A null stream skips this file silently. An IOException drops only this file and keeps
		// the others. The stream is closed in every case.
		InputStream is = null;
		
		try {
			is = getLogFile(reader, name, false);
			if (null == is)
				return;

			//strip the ".gz" suffix of gzipped files
			if (name.endsWith(".gz"))
				name = name.substring(0, name.length() - 3);

			// Backslashes become slashes so both path styles split the same way. For example,
			// "logs\\app.log.gz" becomes the entry prefix + "app.log".
			name = name.replace('\\', '/');
			
			// The name is only cut when the slash is neither first nor last, so "dir/" keeps its
			// name unchanged.
			int idx = name.lastIndexOf('/');
			
			//remove pathes from the log file name.
			if (idx > 0 && idx < name.length() - 1)
				name = name.substring(idx + 1);
			
			zip.putNextEntry(new ZipEntry( prefix + name));
			IOUtils.copy(is, zip);
			zip.closeEntry();
		} catch (IOException e) {
			//skip this log file
		}finally{
			IOUtils.closeQuietly(is);
		}
	}

	public final void print(PrintWriter pw, Format format, boolean isZip) {
		pw.println("Status: Download as ZIP file and check the Log Files folder for attached files");
	}

	public final void addAttachments(ZipOutputStream zos, String namePrefix) throws IOException {
		// The reader is looked up by class name and used only through reflection, so no
		// compile-time link to its type is needed. If no names come back, nothing is written.
		Object reader = getService("com.zalnoren.mbs.services.log.RemoteLogReader");
		String[] names = getLogFileNames(reader);
		for (int i = 0; names != null && i < names.length; ++i) {
			appendLogFile(zos, namePrefix, names[i], reader);
		}

	}

	/**
	 * Retrieve the list of available log files.
	 * 
	 * @param reader object to read log files with.
	 * @return the list of available log files
	 */
	private String[] getLogFileNames(final Object reader) {
		// Runs with this code's own permissions. Any Throwable, including one from a null reader
		// or a missing method, yields null instead of an exception.
		return AccessController.doPrivileged(new PrivilegedAction<String[]>() {
			public String[] run() {
				try {
					Method m = reader.getClass().getMethod("getLogFileNames");
					return (String[]) m.invoke(reader);
				} catch (Throwable e) {
					return null;
				}
			}
		});
	}

	/**
	 * Retrieve the contents of a given log file.
	 * 
	 * @param reader object to read log files with.
	 * @param name the name of the log file.
	 * @param flag flag passed on to the log reader.
	 * @return input stream for the requested log file.
	 */
	private InputStream getLogFile(final Object reader, final String name, final boolean flag) {
		return AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
			public InputStream run() {
				try {
					Method m = reader.getClass().getMethod("getLogFile", String.class, boolean.class);
					// The boolean is boxed because Method.invoke takes objects. A failing call or
					// a wrong return type yields null.
					return (InputStream) m.invoke(reader, name, flag ? Boolean.TRUE : Boolean.FALSE);
				} catch (Throwable t) {
					return null;
				}
			}
		});
	}
}
