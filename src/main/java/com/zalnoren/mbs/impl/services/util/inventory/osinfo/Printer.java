/*
 * Reports operating system status and a process tree, as text or as JSON. The constructor starts a
 * background thread that fills the shared pid-to-process map. Each print refreshes the map through
 * initProcesses and then walks it. The walk starts from processes whose parent pid has no entry in
 * the map and writes each child below its parent. Text indents two spaces per level. JSON writes
 * every process as a flat object in one array, with each parent before its children.
 */
package com.zalnoren.mbs.impl.services.util.inventory.osinfo;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.inventory.Format;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;

public final class Printer extends AbstractPrinter {

    /**
     * Both the startup thread and each print call refresh this map, so it can be written from two
     * threads at once.
     */
    private final Map<Integer, ProcessInfo> processMap = new ConcurrentHashMap<Integer, ProcessInfo>();
    private final OsInfo nfo;

    public Printer(BundleContext bundleContext) {
        super(bundleContext, "OS Info", new Format[] { Format.JSON, Format.TEXT} );
        this.nfo = OsInfo.getSystemInfo();
        nfo.getUptime();
        // The first process scan runs on its own thread, so the constructor does not wait for it.
        // A print can run on the same map at the same time.
        new Thread("Initial CPU Status") {
            public void run() {
                initProcesses();
            }
        }.start();
    }

    private void printStatus(PrintWriter pw) {
        pw.print("Status: ");
        pw.print("System is up for ");
        pw.print(formatPeriod(nfo.getUptime()));
        // A negative reading leaves the CPU part out of the status line.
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

        int proc[] = nfo.listProcesses();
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
     * Each listed pid is read again and the pids no longer read are dropped, so the tree holds the
     * running processes with their current details, and a reused pid shows its new process.
     */
    void initProcesses() {
        if (nfo == null) return;
        int[] processes = nfo.listProcesses();
        // If the listing is null or empty, the map is left as it was, and earlier entries stay.
        if (null == processes || 0 == processes.length)
            return;

        Set<Integer> current = new HashSet<Integer>();
        for (int i = 0; i < processes.length; i++) {
            Integer pid = new Integer(processes[i]);

            // A process that throws or reads as null is not added to current, so retainAll below
            // drops any old entry for it.
            try {
                ProcessInfo procInfo = nfo.getProcessInfo(processes[i]);
                if (null != procInfo) {
                    processMap.put(pid, procInfo);
                    current.add(pid);
                }
            } catch (IOException e) {

            }
        }
        // Removing through the key set view prunes the map itself.
        processMap.keySet().retainAll(current);
    }

    private void printProcesses(PrintWriter pw) {
        int processes[] = nfo.listProcesses();
        if (null == processes || 0 == processes.length)
            return;

        initProcesses();

        Map<Integer, ProcessInfo> lMap = new ConcurrentHashMap<Integer, ProcessInfo>(processMap);

        // start from processes whose parent is unknown
        Iterator<ProcessInfo> i = processMap.values().iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();
            Integer ppid = new Integer(pi.getPPid());
            if (!processMap.containsKey(ppid))
                printProcess(pi, pw, 0, lMap);
        }
    }

    private void printProcess(ProcessInfo processInfo, PrintWriter pw, int indent, Map<Integer, ProcessInfo> lMap) {

        // Removes every entry equal to this process from the caller's copy, which is separate from
        // processMap.
        for (Iterator<Integer> i = lMap.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (processInfo.equals(lMap.get(key)))
                lMap.remove(key);
        }

        // Two spaces per level, so a grandchild of a root gets four.
        for (int i = 0; i < indent; i++) {
            pw.print("  ");
        }

        pw.println(processInfo);

        // Children are found by scanning a snapshot of every process for a matching parent pid.
        // Printing n processes therefore takes n full passes.
        Iterator<ProcessInfo> i = new ArrayList<ProcessInfo>(processMap.values()).iterator();
        for (; i.hasNext();) {
            ProcessInfo pi = i.next();
            if (pi.getPPid() == processInfo.getPid())
                printProcess(pi, pw, indent + 1, lMap);
        }
    }

    private void printProcesses(JSONWriter pw) {

        int processes[] = nfo.listProcesses();
        if (null == processes || 0 == processes.length)
            return;

        initProcesses();

        Map<Integer, ProcessInfo> lMap = new ConcurrentHashMap<Integer, ProcessInfo>(processMap);

        // Each root is written as a flat object, followed by its descendants in the same array.
        Iterator<ProcessInfo> i = processMap.values().iterator();
        while (i.hasNext()) {
            ProcessInfo pi = i.next();
            Integer ppid = new Integer(pi.getPPid());
            if (!processMap.containsKey(ppid))
                printProcess(pi, pw, lMap);
        }
    }

    private void printProcess(ProcessInfo processInfo, JSONWriter pw, Map<Integer, ProcessInfo> lMap) {

        for (Iterator<Integer> i = lMap.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (processInfo.equals(lMap.get(key)))
                lMap.remove(key);
        }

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

        // Children are written depth-first into the same array right after their parent. The JSON
        // keeps no nesting, and only the ppid fields link a child to its parent.
        Iterator<ProcessInfo> i = new ArrayList<ProcessInfo>(processMap.values()).iterator();
        for (; i.hasNext();) {
            ProcessInfo pi = i.next();
            if (pi.getPPid() == processInfo.getPid())
                printProcess(pi, pw, lMap);
        }
    }

    private static final double KB = 1024.0;
    private static final double MB = KB * KB;

    private static void printKB(long bytes, PrintWriter pw) {

        String m = " bytes";
        double val = bytes;
        boolean reformat = true;
        // Only values strictly over 1 MB or 1 KB are scaled and rounded to two decimals. E.g.
        // 1572864 gives "1.5 MB", while exactly 1024 prints as "1024.0 bytes".
        if (val > MB) {
            val /= MB;
            m = " MB";
        } else if (val > KB) {
            val /= KB;
            m = " KB";
        } else {
            reformat = false;
        }
        if (reformat)
            val = Math.round(val * 100) / 100.0;

        pw.print(val);
        pw.print(m);
    }

    /**
     * Splits milliseconds into day, hour, minute, second and millisecond fields. E.g. 90061001
     * gives "1 days 01:01:01.001".
     */
    private static String formatPeriod(long period) {
        final Long msecs = new Long(period % 1000);
        final Long secs = new Long((period / 1000) % 60);
        final Long mins = new Long((period / 1000 / 60) % 60);
        final Long hours = new Long((period / 1000 / 60 / 60) % 24);
        final Long days = new Long((period / 1000 / 60 / 60 / 24));

        return MessageFormat.format("{0,number} days {1,number,00}:{2,number,00}:{3,number,00}.{4,number,000}", new Object[] { days, hours, mins, secs, msecs });
    }

    private void printText(PrintWriter pw) {

        if (null == nfo) {
            pw.println("Status: No OS information available");
            return;
        }

        printStatus(pw);
        printProcesses(pw);
    }

    private void printJSON(PrintWriter out) {

        JSONWriter pw = new JSONWriter(out);
        pw.object();

        // With no OS info, the JSON output is an empty object.
        if (null != nfo) {
            pw.key("uptimeFormatted");
            pw.value(formatPeriod(nfo.getUptime()));
            pw.key("uptime");
            pw.value(nfo.getUptime());
            // Unlike the text form, the CPU value is written even when it is negative.
            float cpu = nfo.getCPUUsage();
            pw.key("cpu");
            pw.value(cpu);
            pw.key("freeMemory");
            pw.value(nfo.getFreeMemory());
            pw.key("totalMemory");
            pw.value(nfo.getTotalMemory());
            pw.key("javaPid");
            pw.value(nfo.getPID());

            pw.key("processes");
            pw.array();
            printProcesses(pw);
            pw.endArray();
        }

        pw.endObject();
    }

    public final void print(PrintWriter pw, Format format, boolean isZip) {
        // Any format other than JSON, including TEXT, gets the text output.
        if (Format.JSON.equals(format)) {
            printJSON(pw);
        } else {
            printText(pw);
        }
    }

}
