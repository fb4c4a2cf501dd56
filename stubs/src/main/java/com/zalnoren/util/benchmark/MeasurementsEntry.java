/*
 * Stand-in for the platform's measurement type (not served by any registry): one timed event.
 */
package com.zalnoren.util.benchmark;

public interface MeasurementsEntry {

	String getModule();

	/** When the event happened, in milliseconds since the epoch. */
	long getTimeStamp();

	String getText();
}
