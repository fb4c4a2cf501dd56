package com.zalnoren.mbs.impl.inventory.osinfo;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.inventory.Format;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;

/**
 * This class is responsible for producing the OS information content
 * as text or JSON.
 */
public final class Printer extends AbstractPrinter {

    /**
     * This Map contains a list of processes for later CPU consumption
     */
    private final Map<Integer, ProcessInfo> processMap = new ConcurrentHashMap<Integer, ProcessInfo>();
    /**
     * Instance of OsInfo collection of information about OS
     */
    private final OsInfo nfo;

    /**
     * Captures 1 kilobyte in bytes
     */
    private static final double KB = 1024;
    /**
     * Captures 1 megabyte in bytes
     */
    private static final double MB = 1024 * 1024;

    /**
     * Default constructor.
     *
     * @param bundleContext OSGi framework
     */
    public Printer(BundleContext bundleContext) {
        // Both JSON and text are supported. print chooses JSON only for Format.JSON.
        super(bundleContext, "OS Info", new Format[] { Format.JSON, Format.TEXT });
        nfo = OsInfo.getSystemInfo();

        nfo.getUptime();

        // The first process snapshot is taken on a separate thread. This gives CPU figures a
        // baseline without delaying construction. That thread and print calls both fill
        // processMap, which is why it is a ConcurrentHashMap.
        new Thread("Initial CPU Status") {
            public void run() {
                initProcesses();
            }
        }.start();
    }

    /**
     * Main information about OS. Prints:
     * <li/>uptime in days, hours, minutes, and seconds
     * <li/>CPU usage, if supported
     * <li/>free and total memory
     * <li/>number of proccesses
     * <li/>id of this Java process
     *
     * @param pw write to this writer
     */
    private void printStatus(PrintWriter pw) {
        pw.print("Status: ");

        pw.print("System is up for ");
        pw.print(formatPeriod(nfo.getUptime()));
        // A negative value means CPU usage is not available, so the text leaves that part out. The
        // JSON output writes the value as is.
        float cpu = nfo.getCPUUsage();
        if (cpu >= 0) {
            pw.print(", CPU usage is ");
            pw.print(cpu);
            pw.print("%");
        }

        pw.print(", there are ");
        printKB(nfo.getFreeMemory(), pw);
        pw.print(" free of ");
        printKB(nfo.getTotalMemory(), pw);

        // A null process list leaves out the count.
        int[] proc = nfo.listProcesses();
        if (null != proc) {
            pw.print(", ");
            pw.print(proc.length);
            pw.print(" processes running");
        }

        pw.print(", Java pid is ");
        pw.println(nfo.getPID());
        pw.println();
    }

    /**
     * Collects a list of processes. Must be called because CPU percentage
     * is computed by subtracting times from a number of such collections.
     */
    void initProcesses() {
        if (nfo == null) {
            // must not be possible
            return;
        }
        int[] processes = nfo.listProcesses();
        if (null != processes && 0 != processes.length) {
            Set<Integer> current = new HashSet<Integer>();
            for (int i = 0; i < processes.length; ++i) {
                Integer pid = new Integer(processes[i]);

                try {
                    // A process that fails with an IOException or returns null info is not
                    // recorded.
                    ProcessInfo procInfo = nfo.getProcessInfo(processes[i]);
                    if (null != procInfo) {
                        processMap.put(pid, procInfo);
                        current.add(pid);
                    }
                } catch (IOException e) {
                    // ignore this process
                }
            }
            // Each collection replaces the recorded details: processes that ended are dropped, and
            // a reused pid shows the process that has it now.
            processMap.keySet().retainAll(current);
        }
    }

    /**
     * For each process in the currents collection print a {@link ProcessInfo}
     * object. Printing starts from the top-most processes - those that do not
     * have a parent in the collections. Note that not all OS ensure this parent
     * relation.
     *
     * @param pw where to print to
     */
    private void printProcesses(PrintWriter pw) {
        int[] processes = nfo.listProcesses();
        if (null == processes || 0 == processes.length) {
            return;
        }

        // Records process info before printing. The tree is built from processMap, not from the
        // list just read.
        initProcesses();

        // lMap is a copy passed down the recursion, so processMap is not changed while it is
        // iterated.
        Map<Integer, ProcessInfo> lMap = new HashMap<Integer, ProcessInfo>(processMap);

        Iterator<ProcessInfo> i = processMap.values().iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();

            Integer ppid = new Integer(pi.getPPid());
            // A process counts as a root when its parent pid has no entry, including parents that
            // were never listed or could not be read.
            if (!processMap.containsKey(ppid)) {
                printProcess(pi, pw, 0, lMap);
            }
        }
    }

    /**
     * Prints a {@link ProcessInfo} object and its children, if any.
     *
     * @param processInfo the top-most node to start printing from
     * @param pw where to print to
     * @param indent level of indent for readability
     * @param lMap id-info list from which when processed entry is removed
     */
    private void printProcess(ProcessInfo processInfo, PrintWriter pw, int indent, Map<Integer, ProcessInfo> lMap) {
        lMap.remove(processInfo);

        for (int i = 0; i < indent; ++i) {
            pw.print("  ");
        }
        pw.println(processInfo);

        // Iterates a copy of the values. Children are found by scanning every entry for a matching
        // parent pid, so each level costs a full pass. Each level is indented two more spaces.
        Iterator<ProcessInfo> i = new ArrayList<ProcessInfo>(processMap.values()).iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();
            // check for children
            if (pi.getPPid() == processInfo.getPid()) {
                printProcess(pi, pw, indent + 1, lMap);
            }
        }
    }

    /**
     * For each process in the currents collection print a {@link ProcessInfo}
     * object. Printing starts from the top-most processes - those that do not
     * have a parent in the collections. Note that not all OS ensure this parent
     * relation.
     *
     * @param pw where to print to
     */
    private void printProcesses(JSONWriter pw) {
        int[] processes = nfo.listProcesses();
        if (null == processes || 0 == processes.length) {
            return;
        }

        // Roots are chosen the same way as in the text version. Each root is written as one JSON
        // object, followed by its descendants.
        initProcesses();

        Map<Integer, ProcessInfo> lMap = new HashMap<Integer, ProcessInfo>(processMap);

        Iterator<ProcessInfo> i = processMap.values().iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();

            Integer ppid = new Integer(pi.getPPid());
            if (!processMap.containsKey(ppid)) {
                printProcess(pi, pw, lMap);
            }
        }
    }


    /**
     * Prints a ProcessInfo object as a JSON object, then its children, if any.
     *   @param processInfo the node to print
     * @param pw where to print to
     *
     * @param lMap id-info list from which when processed entry is removed
     */
    private void printProcess(ProcessInfo processInfo,JSONWriter pw, Map<Integer, ProcessInfo> lMap) {
        lMap.remove(processInfo);

        // The keys are fixed, and the values are taken straight from ProcessInfo without unit
        // conversion.
        pw.object();
        pw.key("pid");
        pw.value(processInfo.getPid());
        pw.key("ppid");
        pw.value(processInfo.getPPid());
        pw.key("pgid");
        pw.value(processInfo.getPGid());
        pw.key("priority");
        pw.value(processInfo.getPriority());
        pw.key("vmSize");
        pw.value(processInfo.getVmSize());
        pw.key("vmRSS");
        pw.value(processInfo.getVmRSS());
        pw.key("cpu");
        pw.value(processInfo.getCPUUsage());
        pw.endObject();

        Iterator<ProcessInfo> i = new ArrayList<ProcessInfo>(processMap.values()).iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();
            // check for children
            if (pi.getPPid() == processInfo.getPid()) {
                printProcess(pi, pw, lMap);
            }
        }
    }

    /**
     * Print the value in bytes as bytes, kilobytes or megabytes.
     *
     * @param bytes the value in bytes
     * @param pw write to this writer.
     */
    private static void printKB(long bytes, PrintWriter pw) {
        // Values above 1 MB are shown in MB and values above 1 KB in KB, both rounded to two
        // decimals. For example, 1572864 gives "1.5 MB" and 1536 gives "1.5 KB". Exactly 1024 is
        // not above KB, so it prints as "1024.0 bytes" because val is a double.
        String m = " bytes";
        double val = bytes;
        boolean reformat = true;
        if (val > MB) {
            val /= MB;
            m = " MB";
        } else if (val > KB) {
            val /= KB;
            m = " KB";
        } else {
            reformat = false;
        }

        if (reformat) {
            // Keeps two decimals, e.g. 1.23456 becomes 1.23.
            val = (double) Math.round(val * 100) / 100;
        }

        pw.print(val);
        pw.print(m);
    }

    /**
     * Formats a period in milliseconds as days, hours, minutes, seconds.
     *
     * @param period the period in milliseconds
     * @return the given value formatted as days, hours, minutes, seconds
     */
    private static String formatPeriod(long period) {
        // Hours wrap at 24 and the remainder goes into days. For example, 90061001 ms is printed
        // as "1 days 01:01:01.001".
        Long msecs = new Long(period % 1000);
        Long secs = new Long((period / 1000) % 60);
        Long mins = new Long((period / 1000 / 60) % 60);
        Long hours = new Long((period / 1000 / 60 / 60) % 24);
        Long days = new Long(period / 1000 / 60 / 60 / 24);

        // The day count uses the default locale's number format, so large counts may contain
        // grouping separators.
        return MessageFormat.format("{0,number} days {1,number,00}:{2,number,00}:{3,number,00}.{4,number,000}", days, hours, mins, secs, msecs);
    }

    private void printText(PrintWriter pw) {
        // Without OsInfo, the text output is a single status line.
        if (null == nfo) {
            pw.println("Status: No OS information available");
            return;
        }

        printStatus(pw);

        printProcesses(pw);
    }

    private void printJSON(PrintWriter out) {
        JSONWriter pw = new JSONWriter(out);
        // The outer object is always opened and closed, so without OsInfo the output is an empty
        // JSON object.
        pw.object();

        if (null != nfo) {
            pw.key("uptimeFormatted");
            pw.value(formatPeriod(nfo.getUptime()));
            pw.key("uptime");
            pw.value(nfo.getUptime());
            float cpu = nfo.getCPUUsage();
            pw.key("cpu");
            pw.value(cpu);
            pw.key("freeMemory");
            pw.value(nfo.getFreeMemory());
            pw.key("totalMemory");
            pw.value(nfo.getTotalMemory());
            pw.key("javaPid");
            pw.value(nfo.getPID());
            // The array stays empty when no processes are listed.
            pw.key("processes");
            pw.array();
            printProcesses(pw);
            pw.endArray();
        }
        pw.endObject();
    }

    public final void print(PrintWriter pw, Format format, boolean isZip) {
        if (Format.JSON.equals(format)) {
            printJSON(pw);
        } else {
            printText(pw);
        }
    }
}
