/*
 * Stand-in for the platform's log reader service type (not served by any registry). Its
 * implementation is com.zalnoren.stubs.FolderLogReader.
 */
package com.zalnoren.mbs.services.log;

import java.io.IOException;
import java.io.InputStream;

public interface RemoteLogReader {

	/** Names of the available log files. */
	String[] getLogFileNames();

	/**
	 * Opens a log file; a gzipped one is returned uncompressed.
	 *
	 * @param metadata not used by this stand-in
	 */
	InputStream getLogFile(String name, boolean metadata) throws IOException;
}
