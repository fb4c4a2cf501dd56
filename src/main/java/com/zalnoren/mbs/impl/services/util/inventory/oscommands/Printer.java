package com.zalnoren.mbs.impl.services.util.inventory.oscommands;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.osgi.framework.BundleContext;

/**
 * Runs each command line from the commands file as a process and stores its combined stdout and
 * stderr as one ZIP entry per command.
 */
public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {

    /** Timeout to wait for external applications */
    private final int executeTimeout;
    /** File with commands to execute */
    private final String commandsFile;

    public Printer(BundleContext bundleContext) {
        super(bundleContext, "OS Commands");
        // The same value bounds both waiting for and destroying each process.
        this.executeTimeout = PropertyUtils.getInteger(bundleContext, "fw.web.console.oscommands.timeout", 30000);
        this.commandsFile = PropertyUtils.getProperty(bundleContext, "fw.web.console.oscommands.config", "oscommands.txt");
    }

    /**
     * Executes external application/script and dumps the output to the given
     * {@link OutputStream}
     *
     * @param command command string to execute. It will be parsed into arguments using
     * {@link #parseCommand(String)}
     * @param out {@link OutputStream} to write process output/error.
     */
    private final void executeCommand(final String command, final OutputStream out) {
        final String[] args = parseCommand(command);
        // The writer wraps the ZIP stream and is only flushed, never closed. This keeps the stream
        // usable for the next entry.
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
        try {
            final TerminalMonitoredProcess proc = new TerminalMonitoredProcess(args, 100L, false, new TerminalMonitoredProcessCallback() {

                // Once the process reports closing, later output lines are dropped.
                private boolean write = true;

                public void onCloseHang(MonitoredProcess process) {
                    write = false;
                }

                public void onClose(MonitoredProcess process) {
                    write = false;
                }

                public void onOutLine(String line, TerminalMonitoredProcess process) {
                    if (write) {
                        writer.println(line);
                    }
                }

                public void onErrLine(String line, TerminalMonitoredProcess process) {
                    if (write) {
                        writer.println(line);
                    }
                }
            });
            proc.waitFor(executeTimeout);
            proc.destroy(executeTimeout);

        } catch (Exception e) {
            writer.println("ERROR!");
            e.printStackTrace(writer);
        }
        writer.flush();
    }

    /**
     * Each run of characters other than letters or digits becomes a single '_'. For example, "ls
     * -la /tmp" gives "ls_la_tmp.txt". Commands differing only in punctuation map to the same
     * name, so addAttachments numbers a name already taken.
     */
    private static final String getFileName(final String command) {
        final StringBuffer buff = new StringBuffer(command.length());

        for(int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                buff.append(ch);
            } else {
                if (buff.length() == 0 || buff.charAt(buff.length()-1) != '_')
                    buff.append('_');
            }
        }
        buff.append(".txt");
        return buff.toString();
    }

    /**
     * Parses given string into individual command tokens
     * @param command string to parse
     * @return parsed command arguments
     */
    private static final String[] parseCommand(final String command) {
        int start = 0;
        boolean hasQuote = false;

        List<String> args = new ArrayList<String>();

        for(int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            if (isQuote(ch)) {
                hasQuote = !hasQuote;
            }

            if (ch == ' ' && !hasQuote) {
                // Consecutive spaces produce empty ranges, which are skipped.
                if (i > start) {
                    final String arg = getArgument(command.substring(start, i));
                    if (arg != null) {
                        args.add(arg);
                    }
                }
                start = i + 1;
            }
        }

        if (start < command.length()) {
            final String arg = getArgument(command.substring(start, command.length()));
            if (arg != null) {
                args.add(arg);
            }
        }

        return args.toArray(new String[args.size()]);
    }

    /**
     * Returns command argument from given string.
     * The generated argument is stripped off the quotes if presents.
     * @param arg argument string
     * @return generated argument or <code>null</code>
     * if the argument is only quotes
     */
    private static final String getArgument(final String arg) {
        // Callers never pass an empty string. Only one leading and one trailing quote are removed.
        // A lone quote or "" yields null, and that argument is dropped.
        int b = 0;
        int e = arg.length();
        if (isQuote(arg.charAt(b))) {
            b++;
        }
        if (isQuote(arg.charAt(e-1))) {
            e--;
        }
        return (e > b ? arg.substring(b, e) : null);
    }

    private static final boolean isQuote(char ch) {
        return ch == '\'' || ch == '\"';
    }

    public final void print(PrintWriter pw, Format format, boolean isZip) {
        pw.println("Status: Download as ZIP file and check the 'OS Commands' folder for attached OS commands.");
    }

    public final void addAttachments(final ZipOutputStream zos, final String namePrefix) throws IOException {
        final List<String> lines = readFile(commandsFile);
        final Set<String> fileNames = new HashSet<String>();
        for (String command : lines) {
            // Only a '#' in the first column marks a comment. An indented '#' line is executed.
            if (command.trim().length() != 0 && !command.startsWith("#")) {
                String fileName = getFileName(command);
                // ZipOutputStream rejects a duplicate entry name, so a taken one gets a number.
                for (int n = 2; !fileNames.add(fileName); n++) {
                    fileName = getFileName(command + " " + n);
                }

                // The entry is opened first so process output streams straight into it.
                zos.putNextEntry(new ZipEntry(namePrefix + fileName));
                executeCommand(command, zos);
                zos.closeEntry();
            }
        }
    }

}
