/*
 * Runs each command listed in a configured text file as an OS process and stores its output and
 * error lines as one zip entry per command. addAttachments reads the file, picks a unique entry
 * name for each command and opens that entry; executeCommand then splits the line with
 * parseCommand and getArgument, runs it, and writes into the open entry. The timeout and file name
 * come from bundle properties, defaulting to 30 * 1000 and "oscommands.txt".
 */
package com.zalnoren.mbs.impl.inventory.oscommands;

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

public final class Printer extends AbstractPrinter implements ZipAttachmentProvider {

	private final int executeTimeout;
	private final String commandsFile;

	public Printer(BundleContext bundleContext) {
		super(bundleContext, "OS Commands");
		executeTimeout = PropertyUtils.getInteger(bundleContext, "fw.web.console.oscommands.timeout", 30 * 1000);
		commandsFile = PropertyUtils.getProperty(bundleContext, "fw.web.console.oscommands.config", "oscommands.txt");
	}

	private final void executeCommand(String command, final OutputStream out) {
		String[] args = parseCommand(command);

		// Wraps the zip stream itself, so this writer is only flushed, never closed; closing it
		// would close the whole zip.
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
		//This object will execute and monitor processes.
		try {
			TerminalMonitoredProcess proc = new TerminalMonitoredProcess(args, null, null, 100L, false, new TerminalMonitoredProcessCallback() {

				// Once the callback reports a close or a close hang, later lines are dropped.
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

			// destroy is called after every wait, whether or not the process has ended.
			proc.destroy(executeTimeout);

		} catch (Exception e) {
			// On failure the error and stack trace go into the entry, so each command still gets
			// an entry.
			writer.println("ERROR!");
			e.printStackTrace(writer);
		}

		writer.flush();
	}

	//Get the filename for a given command to be used for the runtime command.

	private static final String getFileName(String command) {
		// Letters and digits are kept, and each run of other characters becomes one underscore.
		// For example, "ls -la /tmp" gives "ls_la_tmp.txt". Two commands may map to the same name.
		StringBuffer buff = new StringBuffer(command.length());

		for (int i = 0; i < command.length(); i++) {
			char ch = command.charAt(i);
			if (Character.isLetterOrDigit(ch))
				buff.append(ch);
			else if (buff.length() == 0 || buff.charAt(buff.length() - 1) != '_')
				buff.append('_');
		}

		buff.append(".txt");

		return buff.toString();
	}

	private static final String[] parseCommand(String command) {
		int start = 0;
		boolean hasQuote = false;
		List<String> args = new ArrayList<String>();
		// Splits on spaces outside quotes; both quote kinds toggle one flag, so they don't nest.
		// For example, echo "a b" gives "echo" at the first space, then the rest, "a b" with its
		// quotes, which getArgument strips to a b.
		for (int i = 0; i < command.length(); i++) {
			char ch = command.charAt(i);
			if (isQuote(ch))
				hasQuote = !hasQuote;
			if (ch == ' ' && !hasQuote) {
				// Skips empty pieces from repeated spaces.
				if (i > start) {
					String arg = getArgument(command.substring(start, i));
					if (arg != null)
						args.add(arg);
				}
				start = i + 1;
			}
		}

		if (start < command.length()) {
			String arg = getArgument(command.substring(start, command.length()));
			if (arg != null)
				args.add(arg);
		}

		return args.toArray(new String[args.size()]);
	}

	private static final String getArgument(String arg) {
		int b = 0;
		int e = arg.length();

		// Only called with non-empty text; one leading and one trailing quote are stripped, and a
		// lone quote gives b=1, e=0, so null and the piece is dropped.
		if (isQuote(arg.charAt(b)))
			b++;

		if (isQuote(arg.charAt(e - 1)))
			e--;

		return e > b ? arg.substring(b, e) : null;
	}
	
	private static final boolean isQuote(char ch) {
		return ch == '\'' || ch == '"';
	}

	public final void print(PrintWriter pw, Format format, boolean isZip) {
		pw.println("Status: Download as ZIP file and check the 'OS Commands' folder for attached OS commands.");
	}

	public final void addAttachments(ZipOutputStream zos, String namePrefix) throws IOException {
		List<String> lines = readFile(commandsFile);
		Set<String> fileNames = new HashSet<String>();

		for (String command : lines) {
			
			// The '#' test is made on the untrimmed line, so an indented '#' line is run as a
			// command.
			if (command.trim().length() != 0 && !command.startsWith("#")) {
				String fileName = getFileName(command);
				// A name already taken gets a number, e.g. "ls_la_2.txt", since ZipOutputStream
				// rejects a duplicate entry.
				for (int n = 2; !fileNames.add(fileName); n++)
					fileName = getFileName(command + " " + n);

				zos.putNextEntry(new ZipEntry(namePrefix + fileName));

				// The entry opened above must stay open until this returns, since output goes
				// straight into it.
				executeCommand(command, zos);

				zos.closeEntry();
			}
		}

	}

}
