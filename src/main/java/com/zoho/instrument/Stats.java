/*
 * Scope of a time-series stat: GLOBAL for values that belong to the whole service, such as
 * component failures, JVM for values of this JVM only, such as GC, queue-full and UDP drop counts.
 * StatsVO stores the scope by ordinal.
 */
package com.zoho.instrument;

public class Stats {

	public static enum Scope { GLOBAL, JVM }
}
