/*
 * Loads a BridgeFactory by class name through reflection, taking the name from a system property
 * and falling back to a fixed log4j factory class.
 */
package com.ZenmeZa.logging;

public class BridgeManager
{
	private static final String BRIDGE_NAME_PROPERTY = "com.ZenmeZa.logging.bridgeFactoryClass";
	private static final String DEFAULT_BRIDGE_NAME = "com.ZenmeZa.logging.log4j.Log4jBridgeFactory";

	private BridgeManager()
	{
	}

	public static BridgeFactory getDefaultBridgeFactory()
	{
		return getBridgeFactory(System.getProperty(BRIDGE_NAME_PROPERTY,DEFAULT_BRIDGE_NAME));
	}

	/**
	 * The class must have a public no-argument constructor. A missing class or any failure to
	 * instantiate it is printed to standard error, and null is returned rather than an exception
	 * thrown.
	 */
	public static BridgeFactory getBridgeFactory(String className)
	{
		BridgeFactory factory = null;
		try {
			factory = (BridgeFactory)(Class.forName(className)).newInstance();
		} catch (ClassNotFoundException e) {
			System.err.println("com.ZenmeZa.logging.BridgeManager: could not find class " + className);
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("com.ZenmeZa.logging.BridgeManager: could not instantiate class " + className);
			e.printStackTrace();
		}
		return factory;
	}
}
