/*
 * Stand-in for the platform's command parser service type (not served by any registry). Its
 * implementation is com.zalnoren.stubs.GogoParserService.
 */
package com.zalnoren.util.parser;

import java.io.OutputStream;

public interface ParserService {

	/** Sets the stream that the output of the following commands is written to. */
	void setOutputStream(OutputStream out);

	/** Runs one console command line; what it prints, returns or fails with goes to the stream. */
	void parseCommand(String command);
}
