/*
 * Checks the FW_Commands attachments. Each non-blank, non-comment line of the file named by
 * fw.web.console.fwcommands.config becomes one entry, command#n.txt. The entry holds the command,
 * a separator line and the console output of running it through the Gogo CommandProcessor.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class FwCommandsPrinterTest extends PrinterTestBase {

	/**
	 * Separator between the command line and its output in each entry.
	 */
	static final String LINE = "\n------------------------------------\n";

	@Test
	public void eachCommandGivesAnEntryWithItsConsoleOutput() throws Exception {
		Map<String, String> zip = startWithCommands("test:hello world", "test:shout");
		// hello's return value and shout's System.out output are both captured into the entry.
		assertEquals("test:hello world" + LINE + "Hello world\n", zip.get("command#1.txt"));
		assertEquals("test:shout" + LINE + "LOUD\n", zip.get("command#2.txt"));
	}

	@Test
	public void commentAndBlankLinesAreSkippedWithoutGapsInTheNumbers() throws Exception {
		// The comment, empty, blank and "#test:hello b" lines are skipped without using a number,
		// so "test:hello c" becomes command#2.
		Map<String, String> zip = startWithCommands("# first comment", "test:hello a", "", "  ", "#test:hello b", "test:hello c");
		assertEquals(Arrays.asList("command#1.txt", "command#2.txt"), Arrays.asList(zip.keySet().toArray()));
		assertTrue(zip.get("command#2.txt").endsWith("Hello c\n"));
	}

	@Test
	public void aFailingCommandDoesNotStopTheNext() throws Exception {
		Map<String, String> zip = startWithCommands("test:fail", "test:hello again");
		// The exception message "boom" lands in the first entry, and the second command still
		// runs.
		assertTrue(zip.get("command#1.txt").contains("boom"));
		assertTrue(zip.get("command#2.txt").endsWith("Hello again\n"));
	}

	@Test
	public void withoutParserServiceEachEntrySaysSo() throws Exception {
		File commands = tmp.newFile("fwcommands.txt");
		Files.write(commands.toPath(), Arrays.asList("lb"));
		startFramework(Collections.singletonMap("fw.web.console.fwcommands.config", commands.getPath()));
		activator.start(context);
		// No CommandProcessor is registered here, so the entry holds the command, the separator
		// and this notice.
		assertEquals("lb" + LINE + "Parser service is not available\n", zip("FW_Commands").get("command#1.txt"));
	}
}
