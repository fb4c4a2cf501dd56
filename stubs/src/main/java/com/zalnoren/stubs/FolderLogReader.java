/*
 * Stand-in for the platform's log reader service (not served by any registry): lists and opens the
 * files of a log folder; a gzipped file is returned uncompressed.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FolderLogReader implements RemoteLogReader {

	private final File folder;

	public FolderLogReader(File folder) {
		this.folder = folder;
	}

	/** The files below the folder, as paths relative to it. */
	public String[] getLogFileNames() {
		List<String> names = new ArrayList<String>();
		list(folder, "", names);
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	private static void list(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		for (int i = 0; null != files && i < files.length; i++) {
			if (files[i].isDirectory()) {
				list(files[i], prefix + files[i].getName() + '/', names);
			} else {
				names.add(prefix + files[i].getName());
			}
		}
	}

	public InputStream getLogFile(String name, boolean metadata) throws IOException {
		InputStream in = new FileInputStream(new File(folder, name));
		try {
			return name.endsWith(".gz") ? new GZIPInputStream(in) : in;
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
}
