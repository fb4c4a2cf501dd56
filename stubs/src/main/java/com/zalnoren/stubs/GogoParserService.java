/*
 * Stand-in for the platform's command parser (not served by any registry): hands each command line
 * to the Apache Felix Gogo CommandProcessor service, writes what the command prints and returns to
 * the stream set last, and records the command in a benchmark collector.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class GogoParserService implements ParserService {

	private final ServiceTracker<CommandProcessor, CommandProcessor> processors;
	private final CommandBenchmarkCollector collector;
	private OutputStream out = System.out;

	public GogoParserService(BundleContext context, CommandBenchmarkCollector collector) {
		this.collector = collector;
		this.processors = new ServiceTracker<CommandProcessor, CommandProcessor>(context, CommandProcessor.class, null);
		this.processors.open();
	}

	public void close() {
		processors.close();
	}

	public synchronized void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public synchronized void parseCommand(String command) {
		PrintStream ps = new PrintStream(CloseShieldOutputStream.wrap(out), true);
		CommandProcessor processor = processors.getService();
		if (null == processor) {
			ps.println("Error: no command processor available");
			ps.flush();
			return;
		}
		String line = command.trim();
		int idx = line.indexOf(' ');
		long start = System.currentTimeMillis();
		CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps);
		try {
			Object result = session.execute(line);
			if (null != result) {
				ps.println(session.format(result, Converter.INSPECT));
			}
		} catch (Exception e) {
			ps.println("Error: " + e);
		} finally {
			session.close();
			ps.flush();
			collector.record(idx < 0 ? line : line.substring(0, idx), idx < 0 ? null : line.substring(idx + 1).trim(),
					System.currentTimeMillis() - start);
		}
	}
}
