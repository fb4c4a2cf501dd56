package com.zalnoren.mbs.impl.inventory.jmx;

import com.zalnoren.mbs.impl.inventory.common.AbstractPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;

import org.apache.felix.inventory.Format;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;

/**
 * {@link org.apache.felix.inventory.InventoryPrinter} which prints all information about MBeans,
 * accessible through the PlatformMBeanServer
 * 
 */
public final class JMXConfigurationPrinter
	extends AbstractPrinter
{
	/** The local platform MBean server */
	static final MBeanServerConnection SERVER = ManagementFactory.getPlatformMBeanServer();

	public JMXConfigurationPrinter( BundleContext context )
	{
		// This printer serves JSON and TEXT. The print method treats any format other than JSON as
		// text.
		super( context, "JMX", new Format[] {
				Format.JSON, Format.TEXT
		} );
	}

	/**
	 * For given <tt>e</tt> and <tt>message</tt> writes a text error message in
	 * <tt>pw</tt>
	 */
	static void handleException( final Exception e, final String message, final PrintWriter pw )
	{
        // Writes a one-line status with the exception message, which may print as "null", followed
        // by the full stack trace.
        pw.print("Status: ");
        pw.print(message);
        pw.print(": ");
        pw.println(e.getMessage());
        e.printStackTrace( pw );
	}

	/**
	 * Retrieve the sorted list of names of MBeans which are
	 * currently registered in the platform MBeanServer
	 */
	private static Set<ObjectName> retrieveSortedObjectNames( Set<ObjectName> objectNames )
	{
		// Ordered by domain, then by the "type" key, then by canonical name. The canonical-name
		// tie-break keeps distinct names from comparing equal, so the TreeSet drops none of them.
		Set<ObjectName> sortedObjectNames = new TreeSet<ObjectName>( ObjectNameComparator.getInstance() );
		sortedObjectNames.addAll( objectNames );
		return sortedObjectNames;
	}

	/** Writes information about MBean */
	private static void writeMBeanInfo( ObjectName objectName, MBeanInfo mBeanInfo, PrintWriter w )
	{
		// The leading blank line separates consecutive MBeans in the text output.
		w.println();
		w.print( "Name: " );
		w.println( objectName );
		w.print( "ClassName: " );
		w.println( mBeanInfo.getClassName() );
		w.print( "Description: " );
		w.println( mBeanInfo.getDescription() );
	}

	/** Writes information about the attributes of MBean */
	private void writeMBeanAttributes( ObjectName objectName, MBeanInfo mBeanInfo, PrintWriter w )
	{
		w.println( "Attributes: " );
		MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
		// A null attributes array is treated the same as an empty one.
		for ( int i = 0; attributes != null && i < attributes.length; i++ ) {
			MBeanAttributeInfo attributeInfo = attributes[i];
			String name = attributeInfo.getName();
			// Every attribute is read here, even one not marked readable. A failed read yields the
			// exception message in place of a value.
			Object value = readAttributeValue( objectName, name );
			String descr = attributeInfo.getDescription();
			
			w.print( "  " );
			w.print( name );
			
			// The description is printed only when it adds something beyond the attribute name.
			if ( null != descr && !descr.equals( name ) ) {
				w.print( ": " );
				w.print( attributeInfo.getDescription() );
			}
			
			w.println();
			w.print( "    Info:" );
			if ( attributeInfo.isReadable() ) {
				w.print( " Readable" );
			}
			if ( attributeInfo.isWritable() ) {
				w.print( " Writable" );
			}
			w.println();
			writeAttributeValue( value, w, true, "    " );
			w.println();
		}
	}

	/**
	 * Reads the attribute value from the platform MBeanServer
	 * 
	 * @param objectName the specified MBean
	 * @param attributeName the specified attribute of the MBean
	 * @return the attribute value or the message of the exception thrown
	 *         while reading it
	 */
	private Object readAttributeValue( ObjectName objectName, String attributeName )
	{
		Object attributeValue = null;
		try {
			attributeValue = SERVER.getAttribute( objectName, attributeName );
		}
		catch ( Exception ex ) {
			// The message may be null, which then prints exactly like a null attribute value.
			attributeValue = ex.getMessage();
		}
		return attributeValue;
	}

	/**
	 * Writes the attribute value of MBean, depending on the type of the value
	 * 
	 * @param attributeValue the value to be written
	 * @param w print writer which is used for writing
	 * @param writeFieldName <b>true</b> if field name should be written or
	 *          <b>false</b> otherwise. In case of writing the value of the
	 *          elements of complex type the field names should not be written
	 * @param indent defines the current indention level
	 */
	static void writeAttributeValue( Object attributeValue, PrintWriter w, boolean writeFieldName, String indent )
	{
		// Checks run in this order: null, array, TabularData, CompositeData, then plain toString.
		// Nested calls pass writeFieldName=false so that only the top level prints a "Value:"
		// label.
		if ( null == attributeValue ) {
			if ( writeFieldName ) {
				w.print( "    Value:" );
			}
			w.print( " null" );
		}
		else if ( attributeValue.getClass().isArray() ) {
			if ( writeFieldName ) {
				w.print( "    Values:" );
			}
			writeArrayAttributeValue( attributeValue, w, indent );
		}
		else if ( attributeValue instanceof TabularData ) {
			TabularData tabularData = (TabularData) attributeValue;
			if ( writeFieldName ) {
				w.print( "    Values (Tabular Data Type=" );
				w.print( tabularData.getTabularType().getTypeName() );
				w.print( "):" );
			}
			// Each row of tabular data is expected to be CompositeData. Any other row type fails
			// the cast, and the resulting exception ends the whole listing in the caller.
			Iterator iterator = tabularData.values().iterator();
			while ( iterator.hasNext() ) {
				writeCompositeData( (CompositeData) iterator.next(), w, indent );
			}
		}
		else if ( attributeValue instanceof CompositeData ) {
			CompositeData compositeData = (CompositeData) attributeValue;
			if ( writeFieldName ) {
				w.print( "    Values (Composite Type=" );
				w.print( compositeData.getCompositeType().getTypeName() );
				w.print( "):" );
			}
			writeCompositeData( compositeData, w, indent );
		}
		else {
			if ( writeFieldName ) {
				w.print( "    Value:" );
			}
			w.print( " " );
			w.print( attributeValue );
		}
	}

	/** Writes the array which represent the attribute value of MBean */
	private static void writeArrayAttributeValue( Object arrayValue, PrintWriter w, String indent )
	{
		int length = Array.getLength( arrayValue );
		for ( int i = 0; i < length; i++ ) {
			Object el = Array.get( arrayValue, i );
			writeAttributeValue( el, w, false, indent + "  " );
			// Composite output starts each key on a new line but ends without one, so a newline is
			// added after each composite array element.
			if ( el instanceof CompositeData ) {
				w.println();
			}
		}
	}

	/** Writes the composite data which represent the attribute value of MBean */
	private static void writeCompositeData( CompositeData compositeData, PrintWriter w, String indent )
	{
		CompositeType compositeType = compositeData.getCompositeType();
		for ( Iterator iterator = compositeType.keySet().iterator(); iterator.hasNext(); ) {
			Object key = iterator.next();
			// Each nesting level adds two spaces. With indent "", the keys print at "  " and their
			// nested keys at "    ".
			String offset = indent + "  ";
			Object value = compositeData.get( key.toString() );

			w.println();
			w.print( offset );
			w.print( key );
			w.print( ":" );
			writeAttributeValue( value, w, false, offset );
		}
	}

	/**
	 * For given <tt>e</tt> and <tt>message</tt> writes JSON error message in
	 * <tt>pw</tt>
	 */
	static void handleException( final Exception e, final String message, final JSONWriter pw )
	{
		// convert to string
		StringWriter out = new StringWriter();
		// The stack trace is rendered into a string so that it can be stored as a single JSON
		// value.
		e.printStackTrace( new PrintWriter( out ) );

		pw.object();
		pw.key( "error" );
		pw.value( true );
		pw.key( "message" );
		pw.value( message );
		pw.key( "stack" );
		pw.value( out.toString() );
		pw.endObject();
	}

	/** Writes information about MBean */
	private final void writeMBeanInfo( ObjectName objectName, MBeanInfo mBeanInfo, JSONWriter w )
	{
		w.object();
		w.key( "name" );
		w.value( objectName );
		w.key( "className" );
		w.value( mBeanInfo.getClassName() );
		w.key( "description" );
		w.value( mBeanInfo.getDescription() );
		w.endObject();
	}

	/** Writes information about the attributes of MBean */
	private void writeMBeanAttributes( ObjectName objectName, MBeanInfo mBeanInfo, JSONWriter w )
	{
		w.array();
		MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
		for ( int i = 0; attributes != null && i < attributes.length; i++ ) {
			MBeanAttributeInfo attributeInfo = attributes[i];
			String name = attributeInfo.getName();
			Object value = readAttributeValue( objectName, name );
			String descr = attributeInfo.getDescription();

			w.object();
			w.key( "name" );
			w.value( name );

			w.key( "description" );
			// The description is written even when it equals the name or is null, unlike in the
			// text output.
			w.value( descr );

			w.key( "readable" );
			w.value( attributeInfo.isReadable() );

			w.key( "writable" );
			w.value( attributeInfo.isWritable() );

			// The value comes from readAttributeValue, so a failed read appears here as the
			// exception message string.
			w.key( "value" );
			writeAttributeValue( value, w );
			
			w.endObject();
		}
		w.endArray();
	}

	/**
	 * Writes the attribute value of MBean, depending on the type of the value
	 * 
	 * @param attributeValue the value to be written
	 * @param w JSON writer which is used for writing
	 */
	static void writeAttributeValue( Object attributeValue, JSONWriter w )
	{
		if ( null == attributeValue ) {
			w.value( null );
		}
		else if ( attributeValue.getClass().isArray() ) {
			writeArrayAttributeValue( attributeValue, w );
		}
		else if ( attributeValue instanceof TabularData ) {
			TabularData tabularData = (TabularData) attributeValue;
			// Tabular data becomes a JSON array of composite objects. Its tabular type name is not
			// emitted.
			w.array();

			Iterator iterator = tabularData.values().iterator();
			while ( iterator.hasNext() ) {
				writeCompositeData( (CompositeData) iterator.next(), w );
			}
			
			w.endArray();
		}
		else if ( attributeValue instanceof CompositeData ) {
			CompositeData compositeData = (CompositeData) attributeValue;

			writeCompositeData( compositeData, w );
		}
		else {
			w.value( attributeValue );
		}
	}

	/** Writes the array which represent the attribute value of MBean */
	private static void writeArrayAttributeValue( Object arrayValue, JSONWriter w )
	{
		int length = Array.getLength( arrayValue );
		
		w.array();
		for ( int i = 0; i < length; i++ ) {
			Object el = Array.get( arrayValue, i );
			writeAttributeValue( el, w );
		}
		w.endArray();
	}

	/** Writes the composite data which represent the attribute value of MBean */
	private static void writeCompositeData( CompositeData compositeData, JSONWriter w )
	{
		CompositeType compositeType = compositeData.getCompositeType();
		
		w.object();
		
		// Each composite object records its type name first, under "_compositeType", followed by
		// one key per item.
		w.key( "_compositeType" ).value( compositeType.getTypeName() );
		
		for ( Iterator iterator = compositeType.keySet().iterator(); iterator.hasNext(); ) {
			Object key = iterator.next();
			Object value = compositeData.get( key.toString() );

			w.key( key.toString() );
			writeAttributeValue( value, w );
		}
		
		w.endObject();
	}

	/**
	 * Prints a list of managed objects of the platform MBeanServer as JSON
	 */
	private void printJSON( PrintWriter out )
	{
		Set<ObjectName> objectNames = null;
		JSONWriter pw = new JSONWriter( out );
		
		try {
			// Null name and null query select every registered MBean.
			objectNames = SERVER.queryNames( null, null );
		}
		catch ( IOException e ) {
			// When the query fails, an error object is written in place of the array.
			handleException( e, "Error in querying MBeans", pw );
			return;
		}

		final Set<ObjectName> sortedObjectNames = retrieveSortedObjectNames( objectNames );

		try {

			pw.array();
			for ( Iterator<ObjectName> iterator = sortedObjectNames.iterator(); iterator.hasNext(); ) {
				ObjectName objectName = iterator.next();
				// Any failure for one MBean stops the listing. The remaining MBeans are skipped,
				// and an error object is written as the array's last element.
				MBeanInfo mBeanInfo = SERVER.getMBeanInfo( objectName );

				pw.object();
				
				pw.key( "info" );
				writeMBeanInfo( objectName, mBeanInfo, pw );

				pw.key( "attributes" );
				writeMBeanAttributes( objectName, mBeanInfo, pw );
				
				pw.endObject();
			}
			pw.endArray();
			
		}
		catch ( Exception e ) {
			handleException( e, "Error in generating JSON for MBeans", pw );
			pw.endArray();
			return;
		}
	}

	private void printText( PrintWriter pw )
	{
		Set<ObjectName> objectNames = null;
		
		try {
			objectNames = SERVER.queryNames( null, null );
		}
		catch ( IOException e ) {
			handleException( e, "Error in querying MBeans", pw );
			return;
		}

		final Set<ObjectName> sortedObjectNames = retrieveSortedObjectNames( objectNames );

		try {

			// The count printed here is taken after sorting, so it matches the number of MBeans
			// listed below.
			pw.print( "Status: " );
			pw.print( sortedObjectNames.size() );
			pw.println( " managed objects available." );

			for ( Iterator<ObjectName> iterator = sortedObjectNames.iterator(); iterator.hasNext(); ) {
				ObjectName objectName = iterator.next();
				MBeanInfo mBeanInfo = SERVER.getMBeanInfo( objectName );
				writeMBeanInfo( objectName, mBeanInfo, pw );
				writeMBeanAttributes( objectName, mBeanInfo, pw );
			}
		}
		catch ( Exception e ) {
			handleException( e, "Error in generating JSON for MBeans", pw );
			return;
		}
	}

	public final void print( final PrintWriter pw, final Format format, boolean isZip )
	{
		if ( Format.JSON.equals( format ) ) {
			printJSON( pw );
		}
		else {
			printText( pw );
		}
	}

}
