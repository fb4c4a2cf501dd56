/*
 * Adds log files as ZIP attachments for the inventory report, while the text output only points to
 * the ZIP download. addAttachments looks up a log reader service by class name, asks it for its
 * file names, and then copies each file into its own entry. The reader is only reached by
 * reflection inside privileged actions. Any failure to find or call its methods yields null, which
 * ends the listing or skips that file.
 */
package com.zalnoren.mbs.impl.services.util.inventory.logfiles;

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

public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {
    
    public Printer(BundleContext bundleContext) {
        super(bundleContext, "Log Files");
    }

    /**
     * Adds a ZIP attachment for a single log file. I/O errors are ignored.
     *
     * @param zos    {@link ZipOutputStream} where the logs should be written
     * @param namesPrefix prefix for attachment file names
     * @param name name of the log file
     * @param rlr log reader service
     */
    private final void appendLogFile(final ZipOutputStream zos, final String namesPrefix, String name, final Object rlr) {

        InputStream is = null;
        try {
            is = getLogFile(rlr, name, false);
            if (null==is) {
                return;
            }

            // Only the entry name loses the ".gz" suffix; the stream is copied exactly as the
            // reader returns it.
            if (name.endsWith(".gz")) {
                name = name.substring(0, name.length()-3);
            }

            // Make sure it's slash
            name = name.replace('\\','/');

            // Only the part after the last slash is kept, e.g. "logs/error.log" gives "error.log".
            // A name whose only slash is first, like "/error.log", or whose slash is last stays
            // whole.
            int idx = name.lastIndexOf('/');
            if (idx > 0 && idx < name.length()-1) {
                name = name.substring(idx+1);
            }

            // Two files with the same base name give the same entry name. ZipOutputStream then
            // throws, and the empty catch below leaves the second file out.
            zos.putNextEntry(new ZipEntry(namesPrefix + name));
            IOUtils.copy(is, zos);
            zos.closeEntry();
        } catch(IOException e) {

        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public final void print(final PrintWriter pw, final Format format, final boolean isZip) {
        pw.println("Status: Download as ZIP file and check the Log Files folder for attached files");
    }

    public final void addAttachments(final ZipOutputStream zos, final String namesPrefix) throws IOException {
        // A null service makes the reflective call throw inside its catch-all, so getLogFileNames
        // returns null and the loop adds nothing.
        final Object rlr = getService("com.zalnoren.mbs.services.log.RemoteLogReader");
        final String[] logFiles = getLogFileNames(rlr);
        for (int i=0; logFiles!=null && i < logFiles.length; i++) {
            appendLogFile(zos, namesPrefix, logFiles[i], rlr);
        }
    }

    private String[] getLogFileNames( final Object reader) {
        return AccessController.doPrivileged(new PrivilegedAction<String[]>() {
            public String[] run() {
                try {
                    final Method m = reader.getClass().getMethod("getLogFileNames");
                    return (String[]) m.invoke(reader);
                } catch(Throwable t) {
                    return null;
                }
            }
        });
    }

    private InputStream getLogFile( final Object reader, final String name, final boolean metadata) {
        return AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
            public InputStream run() {
                try {
                    // The lookup needs exact parameter types String and primitive boolean;
                    // Method.invoke unboxes the Boolean argument.
                    final Method m = reader.getClass().getMethod("getLogFile",new Class[]{String.class, boolean.class});
                    return (InputStream) m.invoke(reader,new Object[]{name, metadata ? Boolean.TRUE : Boolean.FALSE});
                } catch(Throwable t) {
                    return null;
                }
            }
        });
    }
}
