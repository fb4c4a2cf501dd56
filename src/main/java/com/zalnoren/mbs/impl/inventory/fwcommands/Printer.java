package com.zalnoren.mbs.impl.inventory.fwcommands;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.ZipAttachmentProvider;
import org.osgi.framework.BundleContext;

/**
 * Prints the content of fwcommands.txt into separate files utilized
 * within ZIP file
 *
 */
public final class Printer
	extends AbstractPrinter
	implements ZipAttachmentProvider
{

	/** Contains the name of the file which include the commands that   */
	/** will be executed.                                               */
  private final String commandsFile;

	public Printer( BundleContext context )
	{
		super( context, "FW Commands" );

		// The commands file name comes from the "fw.web.console.fwcommands.config" property and
		// falls back to "fwcommands.txt" when that property is not set.
		this.commandsFile = PropertyUtils.getProperty( context, "fw.web.console.fwcommands.config", "fwcommands.txt" );
	}

	/**
	 * Executes the received command and directs its result in the received
	 * stream
	 *
	 * @param command the command to execute
	 * @param out     the stream to direct the text
	 */
	private final void executeCommand( final String command, final OutputStream out )
		throws IOException
	{
		// The parser service is looked up again for each command, so a parser that appears or
		// disappears between commands is picked up.
		final ParserService parserService = getService( ParserService.class );

		out.write( command.getBytes() );
		out.write( "\n------------------------------------\n".getBytes() );

		if ( null == parserService ) {
			out.write( "Parser service is not available\n".getBytes() );
		}
		else synchronized ( this ) {
			// Setting the output stream and parsing happen under one lock so that a concurrent
			// call on this printer cannot redirect the parser's output between the two steps.
			parserService.setOutputStream( out );
			parserService.parseCommand( command );
		}

		// Flushes the command's output into the current ZIP entry before the caller closes that
		// entry.
		out.flush();
	}

	@Override
	public final void print( final PrintWriter pw, final Format format, boolean isZip )
	{
		pw.println(
			"Status: Download as ZIP file and check the 'FW Commands' folder for attached FW commands.\n" +
			"Make sure you've also created a file named fwcommands.txt" +
			" in folder from which the framework is started.\n" +
			"Write a separate command on each line. Comments starts with the sharp (#) symbol.\n"
		);
	}

	public final void addAttachments( final ZipOutputStream zos, final String namePrefix )
		throws IOException
	{
		final List<String> lines = readFile( this.commandsFile );

		// Counts only the commands that are executed, so entry names run command#1, command#2 and
		// so on, with no gaps for blank or comment lines.
		int count = 1;
		for( int i = 1, l = lines.size(); i <= l; i++ ) {
			final String command = lines.get( i-1 );

			// Skips blank and whitespace-only lines, and lines whose very first character is '#'.
			// The '#' test does not trim, so an indented "#..." line is still run as a command.
			if ( 0 != command.trim().length() && !command.startsWith( "#" ) ) {
				// For example, the third executed command is stored as namePrefix +
				// "command#3.txt".
				final String fileName = "command#"+ count + ".txt";
				zos.putNextEntry( new ZipEntry ( namePrefix + fileName ) );

				try {
					executeCommand( command, zos );
				}
				catch ( final Throwable t ) {
					/* a failed command must not prevent other commands from running */
				}

				// The entry is closed even when the command threw, so the next putNextEntry call
				// starts a fresh entry.
				zos.closeEntry();
				count++;
			}
		}

		zos.flush();
	}

}
