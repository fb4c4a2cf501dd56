/*
 * Checks the Log_Files attachments. Files in the folder named by stubs.logs.dir are read through
 * the log reader that startAll provides, and each is attached under its bare file name with its
 * text.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;

public class LogFilesPrinterTest extends PrinterTestBase {

	private File logs;

	@Before
	public void logFolder() throws Exception {
		logs = tmp.newFolder("logs");
		// Every test starts with this one plain log file.
		Files.write(new File(logs, "app.log").toPath(), "started\n".getBytes("UTF-8"));
	}

	@Test
	public void eachLogFileIsAttached() throws Exception {
		startAll(Collections.singletonMap("stubs.logs.dir", logs.getPath()));
		assertEquals(Collections.singletonMap("app.log", "started\n"), zip("Log_Files"));
	}

	@Test
	public void gzippedLogsLoseSuffixAndFolderAndAnUnreadableOneIsSkipped() throws Exception {
		new File(logs, "old").mkdir();
		// A real gzip file in a subfolder, next to a ".gz" file whose bytes are not gzip data.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(logs, "old/archive.log.gz")))) {
			out.write("archived\n".getBytes("UTF-8"));
		}
		Files.write(new File(logs, "broken.log.gz").toPath(), "not gzipped".getBytes("UTF-8"));
		startAll(Collections.singletonMap("stubs.logs.dir", logs.getPath()));

		// The folder and the ".gz" suffix are dropped from the archive's name, and broken.log.gz
		// yields no entry, so only two entries remain.
		assertEquals("{app.log=started\n, archive.log=archived\n}", zip("Log_Files").toString());
	}

	@Test
	public void withoutLogReaderNothingIsAttached() throws Exception {
		startFramework(Collections.<String, String>emptyMap());
		activator.start(context);
		// Without startAll there is no log reader, so no entry is added.
		assertTrue(zip("Log_Files").isEmpty());
	}
}
