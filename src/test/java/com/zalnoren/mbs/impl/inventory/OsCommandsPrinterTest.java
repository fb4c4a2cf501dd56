/*
 * Runs the commands listed in the file named by fw.web.console.oscommands.config and checks the
 * OS_Commands attachments. Each command line gives one entry named after the line, where each run
 * of characters other than letters and digits becomes one underscore. The entry holds the
 * process's stdout and stderr. For example, "echo hello world" gives echo_hello_world.txt.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OsCommandsPrinterTest extends PrinterTestBase {

	/**
	 * TemporaryFolder.newFile refuses an existing name, so each test calls run once.
	 */
	private Map<String, String> run(String... lines) throws Exception {
		File commands = tmp.newFile("oscommands.txt");
		Files.write(commands.toPath(), Arrays.asList(lines));
		Map<String, String> props = new HashMap<String, String>();
		props.put("fw.web.console.oscommands.config", commands.getPath());
		// A 1000 ms limit per command keeps the timeout test short.
		props.put("fw.web.console.oscommands.timeout", "1000");
		startAll(props);
		return zip("OS_Commands");
	}

	@Test
	public void eachCommandLineGivesAnEntryWithItsOutput() throws Exception {
		Map<String, String> zip = run("# a comment", "echo hello world", "", "   ", "sh -c \"echo out; echo err >&2\"");
		// Comment, empty and whitespace-only lines give no entry, and entries follow file order.
		assertEquals(Arrays.asList("echo_hello_world.txt", "sh_c_echo_out_echo_err_2_.txt"), Arrays.asList(zip.keySet().toArray()));
		assertEquals("hello world\n", zip.get("echo_hello_world.txt"));
		String both = zip.get("sh_c_echo_out_echo_err_2_.txt");
		assertTrue(both.contains("out\n") && both.contains("err\n"));
	}

	@Test
	public void quotesGroupAnArgumentAndAreDropped() throws Exception {
		// Quotes keep "a b" as one argument and are removed, and '' adds no argument, since the
		// output holds no "||".
		Map<String, String> zip = run("printf '%s|'  'a b' \"c\" ''");
		assertEquals("a b|c|\n", zip.get("printf_s_a_b_c_.txt"));
	}

	@Test
	public void aFailingOrMissingCommandDoesNotStopTheNext() throws Exception {
		Map<String, String> zip = run("sh -c \"echo failing >&2; exit 3\"", "no-such-command-here", "echo next");
		// A nonzero exit still keeps stderr. A missing program gives an entry starting with
		// "ERROR!" and the IOException, and the next line still runs.
		assertEquals("failing\n", zip.get("sh_c_echo_failing_2_exit_3_.txt"));
		assertTrue(zip.get("no_such_command_here.txt").startsWith("ERROR!\njava.io.IOException"));
		assertEquals("next\n", zip.get("echo_next.txt"));
	}

	@Test
	public void aCommandThatOutlivesTheTimeoutIsDestroyed() throws Exception {
		long start = System.currentTimeMillis();
		Map<String, String> zip = run("sh -c \"echo before; sleep 30; echo after\"");
		// The 30-second sleep is cut off well within 10 s, and only the output written before that
		// is kept.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("before\n", zip.get("sh_c_echo_before_sleep_30_echo_after_.txt"));
	}
}
