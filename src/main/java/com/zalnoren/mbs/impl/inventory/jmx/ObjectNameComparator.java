package com.zalnoren.mbs.impl.inventory.jmx;

import java.util.Comparator;

import javax.management.ObjectName;

class ObjectNameComparator
	implements Comparator<ObjectName>
{
	/**
	 * The comparator holds no state, so any instance orders names the same way.
	 */
	private static ObjectNameComparator instance;

	/**
	 * Retrieves the shared object which provides the comparison of two object names
	 * 
	 * @return the shared object which provides the comparison of two object names
	 */
	public static final ObjectNameComparator getInstance()
	{
		// Lazy creation without a lock can build more than one instance under concurrent calls,
		// which changes no ordering.
		if ( null == instance ) {
			instance = new ObjectNameComparator();
		}
		return instance;
	}

	private ObjectNameComparator()
	{
	}

	/**
	 * Compares two ObjectName objects, considering the domain part of their names, then
	 * the "type" property of their name and finally their canonical names
	 * 
	 * @param first first ObjectName to compare
	 * @param second second ObjectName to compare
	 * @return a negative integer, zero, or a positive integer as the first
	 *         object name is less than, equal to, or greater than the second.
	 */
	public int compare( ObjectName first, ObjectName second )
	{
		int domainComparison = first.getDomain().compareTo( second.getDomain() );

		if ( domainComparison != 0 ) {
			return domainComparison;
		}

		String type1 = first.getKeyProperty( "type" );
		String type2 = second.getKeyProperty( "type" );

		// A missing "type" key is treated as "", so such names sort before typed names in the same
		// domain.
		if ( null == type1 ) {
			type1 = "";
		}
		if ( null == type2 ) {
			type2 = "";
		}

		int typeComparison = type1.compareTo( type2 );
		// The canonical name breaks ties, so only equal names compare as 0.
		return typeComparison != 0 ? typeComparison : first.getCanonicalName().compareTo( second.getCanonicalName() );
	}

}
