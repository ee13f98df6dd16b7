package com.ZenmeZa.logging.log4j;

import com.ZenmeZa.logging.Bridge;
import com.ZenmeZa.logging.PELevel;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Bridges logging calls to the log4j framework.
 */
public class Log4jBridge implements Bridge
{
	/** My logger */
	private Logger myLogger = null;
	
	/**
	 * Wraps the log4j root logger, so output goes wherever the root configuration sends it, and
	 * getName returns "root".
	 */
	public Log4jBridge()
	{
		myLogger = Logger.getRootLogger();	
	}
	
	/**
	 * log4j returns the same Logger for the same name, so bridges built with one name share a
	 * level and appenders.
	 */
	public Log4jBridge(String name)
	{
		myLogger = Logger.getLogger(name);
	}
	
	
		
	/**	
	* Configure logger.
	* @param configFile Name of the config file.
	*/
	public void configure(String configFile)
	{
		// PropertyConfigurator reconfigures the whole log4j hierarchy, not just this bridge's
		// logger, so calling it on any bridge affects every bridge.
		PropertyConfigurator.configure(configFile);
		return;
	}
	
	/**	
	* Configure logger.
	* @param props Config Properties object.
	*/
	public void configure(Properties props)
	{
		// This has the same global effect as the file form, with settings read from the given
		// Properties.
		PropertyConfigurator.configure(props);
		return;
	}
	
	/**
	* Return name of Logger
	*	
	*/
	public String getName()
	{
		return myLogger.getName();
	}
	

		
		/**
	* Causes a message with level <tt>SEVERE</tt> to be logged.
	* @param msg The message to log.
	*/
	public void severe(String msg)
	{
		// No isEnabledFor guard is needed here: nothing is built before the call, and log4j checks
		// the level itself.
		myLogger.log(PELevel.SEVERE, msg);
		return;
	}

	/**
	* Causes a message with level <tt>SEVERE</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void severe(String className, String methodName, String msg)
	{
		// The level is checked first so the caller name is only built when the level is on. The
		// joined "className.methodName" (for example "Form.save") goes in log4j's caller class
		// name position, not into the message text. A null part appears as "null".
		if (myLogger.isEnabledFor(PELevel.SEVERE)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.SEVERE, msg, null);
		}
		return;
	}
	
	/**
	* Causes a message with level <tt>WARNING</tt> to be logged.
	* @param msg The message to log.
	*/
	public void warning(String msg)
	{
		myLogger.log(PELevel.WARNING, msg);
		return;
	}

	/**
	* Causes a message with level <tt>WARNING</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void warning(String className, String methodName, String msg)
	{
		// This uses the same guard and caller name form as severe with three arguments.
		if (myLogger.isEnabledFor(PELevel.WARNING)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.WARNING, msg, null);
		}
		return;
	}
	
	/**
	* Causes a message with level <tt>INFO</tt> to be logged.
	* @param msg The message to log.
	*/
	public void info(String msg)
	{
		myLogger.log(PELevel.INFO, msg);
		return;
	}

	/**
	* Causes a message with level <tt>INFO</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void info(String className, String methodName, String msg)
	{
		// This uses the same guard and caller name form as severe with three arguments.
		if (myLogger.isEnabledFor(PELevel.INFO)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.INFO, msg, null);
		}
		return;
	}
	
	/**
	* Causes a message with level <tt>CONFIG</tt> to be logged.
	* @param msg The message to log.
	*/
	public void config(String msg)
	{
		myLogger.log(PELevel.CONFIG, msg);
		return;
	}

	/**
	* Causes a message with level <tt>CONFIG</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void config(String className, String methodName, String msg)
	{
		if (myLogger.isEnabledFor(PELevel.CONFIG)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.CONFIG, msg, null);
		}
		return;
	}

	
	/**
	* Causes a message with level <tt>FINE</tt> to be logged.
	* @param msg The message to log.
	*/
	public void fine(String msg)
	{
		myLogger.log(PELevel.FINE, msg);
		return;
	}

	/**
	* Causes a message with level <tt>FINE</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void fine(String className, String methodName, String msg)
	{
		if (myLogger.isEnabledFor(PELevel.FINE)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.FINE, msg, null);
		}
		return;
	}

	/**
	* Causes a message with level <tt>FINER</tt> to be logged.
	* @param msg The message to log.
	*/
	public void finer(String msg)
	{
		myLogger.log(PELevel.FINER, msg);
		return;
	}

	/**
	* Causes a message with level <tt>FINER</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void finer(String className, String methodName, String msg)
	{
		if (myLogger.isEnabledFor(PELevel.FINER)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.FINER, msg, null);
		}
		return;
	}
	
	/**
	* Causes a message with level <tt>FINEST</tt> to be logged.
	* @param msg The message to log.
	*/
	public void finest(String msg)
	{
		myLogger.log(PELevel.FINEST, msg);
		return;
	}

	/**
	* Causes a message with level <tt>FINEST</tt> to be logged.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	public void finest(String className, String methodName, String msg)
	{
		if (myLogger.isEnabledFor(PELevel.FINEST)) {
			myLogger.log(
				className + "." + methodName,
				PELevel.FINEST, msg, null);
		}
		return;
	}

	

	/**
	* Causes a message with the given level to be logged.
	* @param level The Level to use.
	* @param msg The message to log.
	*/
	public void log(Level level, String msg)
	{
		myLogger.log(level, msg);
		return;
	}
	
	/**
	* Causes a message with the given level to be logged.
	* @param level The Level to use.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	*/
	
	public void log(Level level, String className, String methodName, String msg)
	{
		// The caller supplies the level, so the guard tests that level rather than a fixed
		// PELevel.
		if (myLogger.isEnabledFor(level)) {
			myLogger.log(
				className + "." + methodName,
				level, msg, null);
		}
		return;
	}

	/**
	* Causes a message with the given level to be logged.
	* @param level The Level to use.
	* @param className The name of the class logging the message.
	* @param methodName The name of the method.
	* @param msg The message to log.
	* @param thrown Any exception that was thrown.
	*/
	
	public void log(Level  level, String className, String methodName, String msg, Throwable thrown)
	{
		// thrown may be null. Otherwise log4j hands it to the appenders along with the message.
		if (myLogger.isEnabledFor(level)){
			myLogger.log(
				className + "." + methodName,
				level, msg, thrown);
		}
		return;
	}

		/**
	* Causes a message to be logged.
	* @param level The Level to use.
	* @param msg The message to log.
	* @param thrown Any exception that was thrown.
	*/
	public void log(Level level, String msg, Throwable thrown)
	{
		// log4j applies its own level check, so no guard is needed.
		myLogger.log(level, msg, thrown);
		return;
	}


	/**
	* Determine if a message at a particular <tt>Level</tt> will
	* actually get logged. This allows you to prevent expensive
	* calls to <tt>log</tt> if the message is not even going to
	* be logged. Use it like this:
	* <P>
	* <code>
	*	if(logger.isLoggable(Level.INFO)) logger.info("This is a very
	*		expensive " + expensiveOperation());
	* </code>

	*
	* @param level Level of interest
	* @return <CODE>true</CODE> if a message at specified level will be logged.
	*/
	public boolean isLoggable(Level level){

		// The result reflects the logger's effective level, inherited from the nearest ancestor
		// that has one set, and the repository-wide threshold.
		return myLogger.isEnabledFor(level);
	}
}
