package com.ZenmeZa.accesscontrol.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class SimpleTextFormatter extends SimpleFormatter {
	public synchronized String format(LogRecord r) {
        String message = null;
        StringBuffer sb = new StringBuffer();
        java.util.Date date = new java.util.Date(r.getMillis());  
        sb.append( new StringBuffer().append(date.toString()).append(" (").append(r.getThreadID()).append(") - [").append(r.getLevel()).append("] ").append(r.getMessage()).append("\n").toString() );
        message = sb.toString();
        return message;
	}
}
