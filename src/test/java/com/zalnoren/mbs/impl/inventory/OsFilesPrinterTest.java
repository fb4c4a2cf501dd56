/*
 * Checks the OS_Files attachments for a list file named by fw.web.console.osfiles.config. Each
 * line names a file, a folder or a wildcard pattern, and each matching file is attached under its
 * canonical path with its text. The fixture has two files at the top and two in nested subfolders.
 */
package com.zalnoren.mbs.impl.inventory;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class OsFilesPrinterTest extends PrinterTestBase {

	private File dir;

	@Before
	public void files() throws Exception {
		dir = tmp.newFolder("logs");
		write(dir, "a.log", "alpha");
		write(dir, "b.txt", "beta");
		write(dir, "sub/c.log", "gamma");
		write(dir, "sub/deeper/d.txt", "delta");
	}

	private Map<String, String> run(String... lines) throws Exception {
		File list = tmp.newFile("osfiles.txt");
		Files.write(list.toPath(), Arrays.asList(lines));
		// The list file is created once per test, because TemporaryFolder.newFile refuses an
		// existing name.
		startAll(Collections.singletonMap("fw.web.console.osfiles.config", list.getPath()));
		return zip("OS_Files");
	}

	/** Entry name of a file of the test folder: its canonical path. */
	private String entry(String name) throws Exception {
		return new File(dir, name).getCanonicalPath();
	}

	@Test
	public void namedFilesAreAttachedUnderTheirPaths() throws Exception {
		// The comment and empty line are skipped, and a missing file gives no entry and no error.
		Map<String, String> zip = run("# a comment", "", dir.getPath() + "/a.log", dir.getPath() + "/missing.log");
		assertEquals(Collections.singleton(entry("a.log")), zip.keySet());
		assertEquals("alpha", zip.get(entry("a.log")));
	}

	@Test
	public void aWildcardInAFolderMatchesAtEveryDepth() throws Exception {
		// "?" matches one character, and the pattern applies in subfolders too, so a.log and
		// sub/c.log match but neither .txt file does.
		Map<String, String> zip = run(dir.getPath() + "/*.l?g");
		assertEquals(new TreeSet<String>(Arrays.asList(entry("a.log"), entry("sub/c.log"))), new TreeSet<String>(zip.keySet()));
	}

	@Test
	public void aWildcardWithoutFolderMatchesInTheWorkingFolder() throws Exception {
		// A bare pattern is resolved against the working folder, which must hold pom.xml.
		Map<String, String> zip = run("pom.x?l");
		assertEquals(true, zip.containsKey(new File("pom.xml").getCanonicalPath()));
	}

	@Test
	public void aFolderIsWalkedRecursively() throws Exception {
		// Naming a folder attaches every file below it, including those of nested subfolders.
		Map<String, String> zip = run(dir.getPath() + "/sub");
		assertEquals(new TreeSet<String>(Arrays.asList(entry("sub/c.log"), entry("sub/deeper/d.txt"))),
				new TreeSet<String>(zip.keySet()));
		assertEquals("delta", zip.get(entry("sub/deeper/d.txt")));
	}

	@Test
	public void aFileNamedTwiceIsAttachedOnce() throws Exception {
		// A repeated name and the "sub/.." spelling resolve to the same canonical path, so b.txt
		// is attached once.
		Map<String, String> zip = run(dir.getPath() + "/b.txt", dir.getPath() + "/b.txt", dir.getPath() + "/sub/../b.txt",
				dir.getPath() + "/a.log");
		assertEquals(new TreeSet<String>(Arrays.asList(entry("a.log"), entry("b.txt"))), new TreeSet<String>(zip.keySet()));
		assertEquals("beta", zip.get(entry("b.txt")));
	}
}
