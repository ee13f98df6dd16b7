/*
 * Stores a start time for each key and prints the elapsed milliseconds when end is called. Both
 * calls do nothing while TIMING_ENABLED is false.
 */
package com.ZenmeZa.pws.PreProcess.test;

import java.util.HashMap;
import java.util.Map;

/**
 * optional performance-measuring class 
 */
public class Timer {
	private Map timingMap = new HashMap();
	private static final boolean TIMING_ENABLED = false;	
	
	public void start(String key) {
		if(!TIMING_ENABLED) return;
		timingMap.put(key, new Long(System.currentTimeMillis()));
	}
	
	public void end(String key) {
		if(!TIMING_ENABLED) return;
		// end needs an earlier start with the same key. For an unknown key the lookup is null and
		// unboxing it throws.
		System.out.println(key + " took "+(System.currentTimeMillis()-((Long)timingMap.get(key)).longValue())+"ms.");
	}
}
