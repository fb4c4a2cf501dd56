/*
 * Collects files named in a configurable list file and adds each one as a ZIP attachment under its
 * canonical path. listFiles reads the list, skips blank and '#' lines, and expands each entry. A
 * plain path is taken as a file, or walked recursively if it is a directory. A path containing '?'
 * or '*' walks the directory before its last slash and matches file names against the part after
 * it. addAttachments then copies each readable regular file and keeps its modification time.
 */
package com.zalnoren.mbs.impl.services.util.inventory.osfiles;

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

public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {

    private final String listFile;

    public Printer(BundleContext bundleContext) {
        super(bundleContext, "OS Files");
        this.listFile = PropertyUtils.getProperty(bundleContext, "fw.web.console.osfiles.config", "osfiles.txt");
    }

    private final List<File> listFiles() throws IOException {
        List<String> lines = readFile(listFile);

        List<File> files = new ArrayList<File>();
        for(String line : lines) {
            if (line.trim().length() == 0 || line.startsWith("#"))
                continue;

            // Backslashes become slashes, so one separator search covers both path styles.
            line = line.replace('\\','/');
            final int lastSeparator = line.lastIndexOf('/');

            boolean hasWildCards = (line.indexOf('?') != -1 || line.indexOf('*') != -1);
            if (hasWildCards) {
                File src;
                WildcardFileFilter filter;
                // With no slash the pattern applies under the current directory. The walk is
                // recursive, so "*.log" also takes matching files in every subdirectory.
                if (lastSeparator == -1) {
                    src = new File(".");
                    filter = new WildcardFileFilter(line);
                } else {
                    src = new File(line.substring(0, lastSeparator + 1 ));
                    filter = new WildcardFileFilter(line.substring(lastSeparator + 1, line.length()));
                }
                addRecursive(src, filter, files);
            } else {
                addRecursive(new File(line), null, files);
            }
        }
        return files;
    }

    /**
     * Directories are only descended into and never tested against the filter; a null listing from
     * an unreadable directory is skipped. The contains check stops the same path, named by two
     * list lines, from being added twice.
     */
    private static final void addRecursive(File file, FileFilter filter, List<File> list) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    addRecursive(files[i], filter, list);
                }
            }
        } else if (file.isFile() && (filter == null || filter.accept(file)) && !list.contains(file)) {
            list.add(file);
        }
    }

    public final void print(final PrintWriter pw, final Format format, final boolean isZip) {
        pw.println("Status: Download as ZIP file and check the 'OS Files' folder for attached OS files.");
    }

    public final void addAttachments(final ZipOutputStream zos, final String namePrefix) throws IOException {
        final List<File> files = listFiles();
        if (null== files || files.isEmpty()) {
            return;
        }
        
        InputStream is = null;
        for (File file : files ) {
            // Files can disappear or lose permissions between listing and copying, so each one is
            // checked again here.
            if ( !file.exists() || !file.isFile() || !file.canRead()) {
                continue;
            }
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                // The entry name is the canonical path with forward slashes, e.g. "C:\logs\a.log"
                // becomes "C:/logs/a.log" after the prefix.
                final ZipEntry ze = new ZipEntry(namePrefix + file.getCanonicalPath().replace('\\', '/'));
                ze.setTime(file.lastModified());
                zos.putNextEntry(ze);
                IOUtils.copy(is, zos);
                zos.closeEntry();
            } catch (IOException e) {
            } finally {
                // is is reset to null so that, if the next file fails to open, this finally does
                // not close the previous stream again.
                IOUtils.closeQuietly(is);
                is = null;
            }
        }
    }
}
