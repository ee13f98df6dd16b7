/*
 * Debugger collects named parameters with their sources, named headers and free-text messages.
 * generateDebugWindow then renders them as script text with one addDebugParameter, addDebugHeader
 * or addDebugMessage call per line, escaping every argument with escapeJs. A repeated parameter or
 * header name replaces the earlier entry, while messages keep every entry in the order added.
 */
package com.ZenmeZa.pws.debug;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Debugger {

  ArrayList messages = null;
  Hashtable headers = null;
  Hashtable parameters = null;

  public Debugger() {
    messages = new ArrayList();
    headers = new Hashtable();
    parameters = new Hashtable();
  }

  public void addParameter(String name, String value, String source) {
    // Index 0 holds the value and index 1 the source; generateDebugWindow reads them back by these
    // positions.
    String[] values = {value, source};
    parameters.put(name, values);
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public void addMessage(String message) {
    messages.add(message);
  }

  public String generateDebugWindow() {
    StringBuffer buf = new StringBuffer();
    Enumeration _parameters = parameters.keys();

    // Hashtable key order is unspecified, so parameters and headers may not come out in the order
    // they were added.
    while (_parameters.hasMoreElements()) {
      String name = (String)_parameters.nextElement();
      String[] values = (String[])parameters.get(name);
      String value = values[0];
      String source = values[1];
      buf.append("addDebugParameter('" + escapeJs(name) + "', '"
          + escapeJs(value) + "', '" + escapeJs(source) + "');\n");
    }

    Enumeration _headers = headers.keys();
    while (_headers.hasMoreElements()) {
      String name = (String)_headers.nextElement();
      String value = (String)headers.get(name);
      buf.append("addDebugHeader('" + escapeJs(name) + "', '"
          + escapeJs(value) + "');\n");
    }

    for (int i=0; i<messages.size(); i++) {
      buf.append("addDebugMessage('" +
          escapeJs(messages.get(i)) + "');\n");
    }
    return buf.toString();
  }

  // Makes a value safe to embed in a single-quoted script string literal.
  private static String escapeJs(Object value) {
    // A null value becomes the text "null" rather than failing.
    String s = String.valueOf(value);
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': out.append("\\\\"); break;
        case '\'': out.append("\\'"); break;
        case '"': out.append("\\\""); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '<': out.append("\\u003c"); break;
        case '>': out.append("\\u003e"); break;
        default: out.append(c); break;
      }
    }
    return out.toString();
  }
}
