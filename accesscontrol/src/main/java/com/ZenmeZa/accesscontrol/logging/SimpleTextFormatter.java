/*
 * Formats each log record as one line with the date, thread ID, level and message, followed by the
 * full stack trace of any attached throwable.
 */
package com.ZenmeZa.accesscontrol.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class SimpleTextFormatter extends SimpleFormatter {
	public synchronized String format(LogRecord r) {
        StringBuffer sb = new StringBuffer();
        java.util.Date date = new java.util.Date(r.getMillis());  
        sb.append(date.toString() + " (" + r.getThreadID() + ") - [" + r.getLevel() + "] " + formatMessage(r) + "\n");
        if (r.getThrown() != null) {
            java.io.StringWriter sw = new java.io.StringWriter();
            // The trace is printed into an in-memory writer so it can be appended to the same
            // returned string.
            r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
            sb.append(sw.toString());
        }
        return sb.toString();
	}
}
