/*
 * Adds a set of severity names on top of log4j Level. Each PELevel carries an int rank, a name and
 * a syslog number. The toLevel methods map an int or an exact name back to one of the nine shared
 * instances. Logger uses SEVERE, INFO and FINE for its log types.
 */
package com.ZenmeZa.logging;

import org.apache.log4j.Level;

public class PELevel extends Level {

	private static final String ALL_STR    = "ALL";
	private static final String SEVERE_STR = "SEVERE";
	private static final String WARNING_STR = "WARNING";
	private static final String INFO_STR = "INFO";
	private static final String CONFIG_STR = "CONFIG";
	private static final String FINE_STR = "FINE";
	private static final String FINER_STR = "FINER";
	private static final String FINEST_STR = "FINEST";
	private static final String OFF_STR = "OFF";

	/**
	 * A higher rank means a more severe level. OFF and ALL sit at the two int extremes, so they
	 * rank above and below every other level.
	 */
	public static final int OFF_INT = Integer.MAX_VALUE;
	public static final int SEVERE_INT = 50000;
	public static final int WARNING_INT = 30000;
	public static final int INFO_INT = 20000;
	public static final int CONFIG_INT = 15000;
	public static final int FINE_INT = 10000;
	public static final int FINER_INT = 6000;
	public static final int FINEST_INT = 3000;
	public static final int ALL_INT = Integer.MIN_VALUE;

    /**
     * The third argument is the syslog equivalent passed to log4j Level: 0 for SEVERE rising to 6
     * for FINEST, with 7 for ALL and 8 for OFF.
     */
    public static final PELevel OFF = new PELevel(OFF_INT,OFF_STR,8);
	public static final PELevel SEVERE = new PELevel(SEVERE_INT,SEVERE_STR,0);
	public static final PELevel WARNING = new PELevel(WARNING_INT,WARNING_STR,1);
	public static final PELevel INFO = new PELevel(INFO_INT,INFO_STR,2);
	public static final PELevel CONFIG = new PELevel(CONFIG_INT,CONFIG_STR,3);
	public static final PELevel FINE = new PELevel(FINE_INT,FINE_STR,4);
	public static final PELevel FINER = new PELevel(FINER_INT,FINER_STR,5);
	public static final PELevel FINEST = new PELevel(FINEST_INT,FINEST_STR,6);
	public static final PELevel ALL = new PELevel(ALL_INT,ALL_STR,7);

	protected PELevel(int level, String levelStr, int syslogEquivalent){
		super(level, levelStr, syslogEquivalent);
	}
	
	/**
	 * Only the nine exact rank values match. Any other int, such as 25000 between WARNING and
	 * INFO, returns null rather than the nearest level.
	 */
	public static Level toLevel(int val){
		PELevel theLevel=null;
		switch(val){
			case SEVERE_INT:
				theLevel=SEVERE;
				break;
			case WARNING_INT:
				theLevel=WARNING;
				break;
			case INFO_INT:
				theLevel=INFO;
				break;
			case CONFIG_INT:
				theLevel=CONFIG;
				break;
			case FINE_INT:
				theLevel=FINE;
				break;
			case FINER_INT:
				theLevel=FINER;
				break;
			case FINEST_INT:
				theLevel=FINEST;
				break;
			case ALL_INT:
				theLevel=ALL;
				break;
			case OFF_INT:
				theLevel=OFF;
				break;
		}
		return theLevel;
	}

	/**
	 * Uses defaultLevel only when the int matches none of the nine ranks.
	 */
	public static Level toLevel(int val, Level defaultLevel) {
		Level theLevel=toLevel(val);
		if(theLevel==null){
			theLevel=defaultLevel;
		}
		return theLevel;
	}
	
	/**
	 * Names match exactly and case-sensitively, so "info" matches nothing. defaultLevel is
	 * returned only for a null string; a non-null name that matches nothing returns null.
	 */
	public static Level toLevel(String s, Level defaultLevel) {
		if (s==null) {
			return defaultLevel;
		}
		PELevel theLevel=null;
		if(s.equals(ALL_STR)){
			theLevel=ALL;
		}
		else if(s.equals(SEVERE_STR)) {
			theLevel=SEVERE;
		}
		else if(s.equals(WARNING_STR)) {
			theLevel=WARNING;
		}
		else if(s.equals(INFO_STR)) {
			theLevel=INFO;
		}
		else if(s.equals(CONFIG_STR)) {
			theLevel=CONFIG;
		}
		else if(s.equals(FINE_STR)) {
			theLevel=FINE;
		}
		else if(s.equals(FINER_STR)) {
			theLevel=FINER;
		}
		else if(s.equals(FINEST_STR)) {
			theLevel=FINEST;
		}
		else if(s.equals(OFF_STR)) {
			theLevel=OFF;
		}
		return theLevel;
	}
}
