/*
 * Hands out the default Bridge, which is used for configuration, and Bridges by name.
 */
package com.ZenmeZa.logging;

public interface BridgeFactory
{
    public Bridge getDefaultBridge();
    public Bridge getNamedBridge(String name);
}
