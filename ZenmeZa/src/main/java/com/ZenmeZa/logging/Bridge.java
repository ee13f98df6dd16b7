/*
 * Defines a named logging target that Logger writes through. Callers ask isLoggable with a log4j
 * Level before building any output, then hand the finished text to log. The configure methods set
 * up the backend from a file name or a Properties object. Each severity has a plain-message form
 * and a form that also takes class and method names.
 */
package com.ZenmeZa.logging;

import java.util.Properties;

import org.apache.log4j.Level;

public interface Bridge	{
    public String getName();
    /**
     * Logger calls this before it builds an entry, so a false result skips all escaping and string
     * building.
     */
    public boolean isLoggable(Level L);
	
	public void configure(String configFileName);
	public void configure(Properties props);

    public void severe(String s);
    public void severe(String className,String methodName,String msg);
	
    public void warning(String s);
    public void warning(String className,String methodName,String msg);
	
    public void info(String s);
    public void info(String className,String methodName,String msg);
    	
	
    public void config(String s);
    public void config(String className,String methodName,String msg);
	
	
    public void fine(String s);
    public void fine(String className,String methodName,String msg);
	
	
    public void finer(String s);
    public void finer(String className,String methodName,String msg);
	
	public void finest(String s);
    public void finest(String className,String methodName,String msg);
	
    public void log(Level l,String s);
    public void log(Level l,String className,String methodName,String msg);
    public void log(Level l,String className,String methodName,String msg,Throwable ex);
    public void log(Level l,String s, Throwable e);
	
}
