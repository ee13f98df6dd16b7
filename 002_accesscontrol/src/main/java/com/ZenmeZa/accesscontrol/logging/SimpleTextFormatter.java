package com.ZenmeZa.accesscontrol.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class SimpleTextFormatter extends SimpleFormatter {
	public synchronized String format(LogRecord r) {
        String message = null;
        StringBuffer sb = new StringBuffer();
        java.util.Date date = new java.util.Date(r.getMillis());  
        sb.append( new StringBuffer().append(date.toString()).append(" (").append(r.getThreadID()).append(") - [").append(r.getLevel()).append("] ").append(formatMessage(r)).append("\n").toString() );
        if (r.getThrown() != null) {
            java.io.StringWriter sw = new java.io.StringWriter();
            r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
            sb.append(sw.toString());
        }
        message = sb.toString();
        return message;
	}
}
