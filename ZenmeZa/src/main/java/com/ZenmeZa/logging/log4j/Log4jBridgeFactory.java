/*
 * Hands out Log4jBridge instances cached in static fields, so every factory instance shares them:
 * one default bridge on the log4j root logger, made on first request, and one bridge per logger
 * name, kept in a Hashtable.
 */
package com.ZenmeZa.logging.log4j;

import com.ZenmeZa.logging.Bridge;
import com.ZenmeZa.logging.BridgeFactory;

import java.util.Hashtable;

public class Log4jBridgeFactory implements BridgeFactory
{
	private static Log4jBridge defaultBridge = null;
	// map bridges by name
	private static Hashtable bridgeTable = new Hashtable();
	
	public Bridge getDefaultBridge()
	{
		Log4jBridge retVal = defaultBridge;
		if (null == retVal) {
			retVal = new Log4jBridge();
			defaultBridge = retVal;
		}
		return retVal;
	}
	
	public Bridge getNamedBridge(String name)
	{
		Log4jBridge retVal = (Log4jBridge)bridgeTable.get(name);
		if (null == retVal) {
			retVal = new Log4jBridge(name);
			bridgeTable.put(name, retVal);
		}
		return retVal;
	}
		
	
}
