/*
 * Builds a thread dump of the running JVM from the platform MBean server's threading MBean,
 * printed as JSON when that format is requested and as text otherwise. Both paths make the same
 * three calls: dumpAllThreads, then the two deadlock queries. They sort the deadlock ID arrays and
 * walk the returned CompositeData array one thread at a time. Rendering and error output are
 * delegated to the shared static writers and handlers of JMXConfigurationPrinter.
 */
package com.zalnoren.mbs.impl.inventory.jmx;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Arrays;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.felix.inventory.Format;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;

/**
 * JMX thread diagnostics.
 * 
 */
public class JMXThreadDiagnostics
	extends AbstractPrinter
{
	/**
	 * The two booleans are passed to dumpAllThreads and ask it to include locked monitors and
	 * locked synchronizers for each thread.
	 */
	private static final Object[] PARAMS = { Boolean.TRUE, Boolean.TRUE };
	
	/**
	 * The MBean server matches the operation by these type names, so they must stay the primitive
	 * "boolean" and line up one-to-one with PARAMS.
	 */
	private static final String[] SIGNATURE = { "boolean", "boolean" };

	/**
	 * JMX thread diagnostics
	 * 
	 * @param context service bundle context
	 */
	public JMXThreadDiagnostics( BundleContext context )
	{
		super( context, "Thread Diagnostics", new Format[] {
				Format.JSON, Format.TEXT
		} );
	}

	/**
	 * Any format other than JSON, including null, falls through to the text output.
	 */
	public final void print( final PrintWriter pw, final Format format, boolean isZip )
	{
		if ( Format.JSON.equals( format ) ) {
			printJSON( pw );
		}
		else {
			printText( pw );
		}
	}

	private void printText( PrintWriter pw )
	{
		try {
			ObjectName threadObjectName = new ObjectName( "java.lang:type=Threading" );
			Object ret = JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "dumpAllThreads", PARAMS, SIGNATURE );

			// ask for deadlocked threads
			long[] deadlockedThreads = (long[]) JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "findDeadlockedThreads", null, null );
			// Both deadlock queries return null rather than an empty array when no thread is
			// deadlocked, which is why every later use checks for null.
			long[] monitorDeadlockedThreads = (long[]) JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "findMonitorDeadlockedThreads", null, null );
			
			
			// sort those for the binary searches below
			if ( null != deadlockedThreads ) {
				Arrays.sort( deadlockedThreads );
			}
			
			if ( null != monitorDeadlockedThreads ) {
				Arrays.sort( monitorDeadlockedThreads );
			}
			
			pw.print( "Status: " );
			pw.print( Array.getLength( ret ) );
			pw.print( " threads available, " );
			
			// A null result and an empty array both print the "no deadlocked" wording.
			if ( null != deadlockedThreads && deadlockedThreads.length > 0 ) {
				pw.print( deadlockedThreads.length );
				pw.print( " DEADLOCKED, " );
			}
			else {
				pw.print( "no deadlocked, " );
			}
			
			if ( null != monitorDeadlockedThreads && monitorDeadlockedThreads.length > 0 ) {
				pw.print( monitorDeadlockedThreads.length );
				pw.print( " DEADLOCKED by monitor" );
			}
			else {
				pw.print( "no deadlocked by monitor" );
			}
			pw.println();

			int length = Array.getLength( ret );
			
			for ( int i = 0; i < length; i++ ) {
				CompositeData el = (CompositeData) Array.get( ret, i );
				// The thread ID is looked up in the sorted deadlock arrays. For example, with
				// deadlocked IDs {3, 7}, thread 7 gives index 1 from the search and is tagged,
				// while thread 5 gives a negative result and is not.
				long threadId = ( (Long) el.get( "threadId" ) ).longValue();

				pw.println();
				pw.print( el.get( "threadName" ) );

				// additional info whether thread is deadlocked
				if ( null != deadlockedThreads && Arrays.binarySearch( deadlockedThreads, threadId ) >= 0 ) {
					pw.print( " [DEADLOCKED]" );
				}
				
				if ( null != monitorDeadlockedThreads && Arrays.binarySearch( monitorDeadlockedThreads, threadId ) >= 0 ) {
					pw.print( " [DEADLOCKED BY MONITOR]" );
				}
				
				// Passing false means no "Value:" label is written, and each composite key starts
				// on its own line indented two spaces under the thread name.
				JMXConfigurationPrinter.writeAttributeValue( el, pw, false, "" );
				pw.println();
			}
		}
		catch ( Exception e ) {
			// A failure at any point ends the dump, and lines already printed stay in the output
			// ahead of the error text.
			JMXConfigurationPrinter.handleException( e, "Unable to invoke 'dumpAllThreads' method", pw );
		}
	}

	private void printJSON( PrintWriter out )
	{
		JSONWriter pw = new JSONWriter( out );
		
		try {
			ObjectName threadObjectName = new ObjectName( "java.lang:type=Threading" );
			Object ret = JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "dumpAllThreads", PARAMS, SIGNATURE );

			// ask for deadlocked threads
			long[] deadlockedThreads = (long[]) JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "findDeadlockedThreads", null, null );
			long[] monitorDeadlockedThreads = (long[]) JMXConfigurationPrinter.SERVER.invoke( threadObjectName, "findMonitorDeadlockedThreads", null, null );
			
			if ( null != deadlockedThreads ) {
				Arrays.sort( deadlockedThreads );
			}
			
			if ( null != monitorDeadlockedThreads ) {
				Arrays.sort( monitorDeadlockedThreads );
			}
			
			pw.object();
			pw.key( "count" ).value( Array.getLength( ret ) );
			// A null deadlock array is reported as 0. Unlike the text output, the JSON output adds
			// no per-thread deadlock flags.
			pw.key( "deadlocked" ).value( null == deadlockedThreads ? 0L : deadlockedThreads.length );
			pw.key( "deadlockedByMonitor" ).value( null == monitorDeadlockedThreads ? 0L : monitorDeadlockedThreads.length );
		
			pw.key( "threads" );
			pw.array();

			int length = Array.getLength( ret );
			
			for ( int i = 0; i < length; i++ ) {
				CompositeData el = (CompositeData) Array.get( ret, i );

				JMXConfigurationPrinter.writeAttributeValue( el, pw );
			}
			
			pw.endArray();
			
			pw.endObject();
		}
		catch ( Exception e ) {
			JMXConfigurationPrinter.handleException( e, "Unable to invoke 'dumpAllThreads' method", pw );
		}
	}
}
