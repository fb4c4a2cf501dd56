package com.zalnoren.mbs.impl.inventory.osfiles;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.osgi.framework.BundleContext;

/**
 * This class is responsible for finding all files from the configuration file for the
 * operating system files monitor. It adds specified files to the web console.
 * <p/>
 * <br>The configuration file can contain the following:
 * <li>simple file names</li>
 * <li>file names with wild card characters</li>
 * <li>directories</li>
 */
public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {

	private final String listFile;

	public Printer(BundleContext bundleContext) {
		super(bundleContext, "OS Files");
		listFile = PropertyUtils.getProperty(bundleContext, "fw.web.console.osfiles.config", "osfiles.txt");
	}

	/**
	 * Creates the list of files must be added to the web console.
	 *
	 * @return the files to add
	 * @throws IOException on I/O errors
	 */
	private final List<File> listFiles() throws IOException {
		// Each line names a file, a directory, or a pattern. Blank lines and lines starting with #
		// are ignored.
		List<String> lines = readFile(listFile);

		List<File> files = new ArrayList<File>();

		for (String line : lines) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			line = line.replace('\\', '/');
			int lastSeparator = line.lastIndexOf('/');
			boolean hasWildCards = line.indexOf('?') != -1 || line.indexOf('*') != -1;
			if (!hasWildCards) {
				// Without wildcards, a directory adds every file below it.
				addRecursive(new File(line), null, files);
			} else {
				FileFilter filter;
				File src;
				if (lastSeparator == -1) {
					src = new File(".");
					filter = new WildcardFileFilter(line);
				} else {
					src = new File(line.substring(0, lastSeparator + 1));
					filter = new WildcardFileFilter(line.substring(lastSeparator + 1, line.length()));
				}
				addRecursive(src, filter, files);
			}
		}

		return files;
	}

	/**
	 * This method retrieves recursively file from directory.
	 *
	 * @param file file or directory to start from
	 * @param filter filter for the files, or null to accept all
	 * @param list list the found files are added to
	 * @throws IOException on I/O errors
	 */
	private static final void addRecursive(File file, FileFilter filter, List<File> list) throws IOException {
		// The filter tests only files, so directories are always descended into and the pattern
		// matches at every depth below the start. Duplicates are detected with File.equals, which
		// compares the path as given, not the canonical one.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					addRecursive(files[i], filter, list);
				}
			}
		} else if (file.isFile() && (filter == null || filter.accept(file)) && !list.contains(file)) {
			String path = file.getCanonicalPath().replace('\\', '/');
			int indexOf = path.indexOf('/');
			if (indexOf != -1) {
				path = path.substring(indexOf + 1);
			}
			list.add(file);
		}
	}

	public final void print(PrintWriter pw, Format format, boolean isZip) {
		pw.println("Status: Download as ZIP file and check the 'OS Files' folder for attached OS files.");
	}

	//Adds all files from the configuration file for the monitor to the web console.

	public final void addAttachments(ZipOutputStream zos, String namePrefix) throws IOException {
		List<File> files = listFiles();
		if (null == files || files.isEmpty()) {
			return;
		}

		InputStream is = null;

		for (File file : files) {
			//copy each file in an additional file for download
			if (file.exists() && file.isFile() && file.canRead()) {
				try {
					is = new BufferedInputStream(new FileInputStream(file));
					// The entry name is the prefix plus the canonical path, e.g. prefix +
					// "/var/log/messages". Two paths to the same file give the same name;
					// putNextEntry then throws a ZipException, which skips the second one.
					ZipEntry ze = new ZipEntry(namePrefix + file.getCanonicalPath().replace('\\', '/'));
					ze.setTime(file.lastModified());
					zos.putNextEntry(ze);
					IOUtils.copy(is, zos);
					zos.closeEntry();
				} catch (IOException e) {
					//just skip the file and add the others
				} finally {
					IOUtils.closeQuietly(is);
					is = null;
				}
			}
		}

	}

}
