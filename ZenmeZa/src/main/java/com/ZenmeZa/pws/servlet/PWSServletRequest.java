package com.ZenmeZa.pws.servlet;

import com.ZenmeZa.pws.common.PWSHeader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Copies the parameters, headers and body at construction, so they can be edited and the body read
 * more than once.
 */
public class PWSServletRequest extends HttpServletRequestWrapper {
    private PWSServletInputStream internalStream;
    private PWSHeader headerTable;
    private Hashtable paramTable;
    private String uriPrefix;
    private String method;

    /** Creates new PWSServletRequest */
    public PWSServletRequest(HttpServletRequest request, String uriPrefix) throws IOException {
        super(request);
        this.uriPrefix = uriPrefix;
        method = request.getMethod();
        paramTable = new Hashtable();
        // Parameters are copied before the body is read. For a form-encoded POST the container may
        // use up the body to parse them, and the copied body can then be empty.
        for (Enumeration e = super.getParameterNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            paramTable.put(key, super.getParameterValues(key));
        }

        headerTable = new PWSHeader();
        for (Enumeration e = super.getHeaderNames(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                // Each value of a repeated header is added on its own, so every value is kept.
                for (Enumeration en = super.getHeaders( key); en.hasMoreElements(); ) {
                    String value= (String)en.nextElement();
                    headerTable.addHeader(key, value);
                 }

        }

        //Read byte stream and store as byte array
        int nRead;
        // Reads the body in 32000-byte chunks until end of stream. The whole body is held in
        // memory.
        int READ_CHUNK_SIZE = 32000;
        byte buffer[] = new byte[READ_CHUNK_SIZE];
        InputStream stream = super.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((nRead=stream.read(buffer)) != -1) {
            bos.write(buffer,0,nRead);
        }

        setInternalStream(bos.toByteArray());
        bos.close();
    }

    public String getFullURL() {
        String url="";
        url = url + this.getRequestURL();
        if (this.getQueryString() != null) {
            url += "?" + this.getQueryString();
        }
        return url;
    }

    public Enumeration getHeaderNames() {
        return headerTable.getHeaderNames();
    }

    public Enumeration getHeaders(String name) {
        return headerTable.getHeaders(name);
    }

    //see if header value exists. returns null if not.
    public String getHeader(String name) {
        return headerTable.getHeader(name);
    }

    //set request header.
    public void setHeader(String name, String value) {
        headerTable.setHeader(name, value);
    }

    public void removeHeader(String name) {
        headerTable.removeHeader(name);
    }

    //get date form of header. throws IllegalArgumentException when class cannot convert string to date.
    public long getDateHeader(String name) throws IllegalArgumentException
    {
        return headerTable.getDateHeader(name);
    }

    //Returns integer representation of indicated header.  throws NumberFormatException if improperly formatted.
    public int getIntHeader(String name) throws NumberFormatException
    {
        return headerTable.getIntHeader(name);
    }


    //Returns a string of all headers.
    public String getHeaderAsString() {
        return headerTable.toString();
    }

    public void setHeaders(String name, Enumeration value) {
        for (Enumeration e = value; e.hasMoreElements(); ) {
            headerTable.addHeader(name, (String)e.nextElement());
        }
    }

    public String getContentType() {
        return getHeader("content-type");
    }

    public void setContentType(String type) {
        headerTable.setHeader("content-type", type);
    }

    public boolean hasViewer() {
        String ver = getViewerVersion();
        // True only for a real version string, not for null, "none" or "unknown".
        return ((ver!=null) && (!ver.equals("none")) && (!ver.equals("unknown")));
    }

    public String getViewerVersion() {
        //returned version
        //"none" signifies no viewer, "unknown" an unknown version viewer
        String ret = null;

        //checks if we've already asked for viewer information than asks
        //browser if we haven't already asked
        HttpSession session = getSession();

        // getSession() creates a session if there is none. The answer is cached per uriPrefix, so
        // later calls skip the accept header check.
        String viewer = (String)session.getAttribute(uriPrefix+"HasViewer");
        if(viewer!=null && viewer.length()>0) {
            ret = viewer;
        } else {
            String accept;
            for (Enumeration i = headerTable.getHeaders("accept"); i.hasMoreElements(); ) {
                accept = (String)i.nextElement();
                if (accept!=null) {
                    //search for xfdl key in accept string
                    int xfdlIndex = accept.indexOf("application/vnd.xfdl; version=\"");

                    if(xfdlIndex!=-1) {
                        int start = xfdlIndex + "application/vnd.xfdl; version=\"".length();
                        // Takes the text up to the closing quote (or the end of the value), e.g.
                        // version="6.5" gives "6.5".
                        int end = accept.indexOf('"', start);
                        ret = accept.substring(start, end == -1 ? accept.length() : end);
                    } else if(!accept.startsWith("*/*")) {
                        //if we asked twice, and still don't get an accept string back, then
                        //the user likely doesn't have a viewer - otherwise accept will start with
                        //*/*
                        if ("unknown".equals(viewer)) {//more than one time asking
                            ret = "none";
                        } else {
                            ret = "unknown";
                        }
                    }
                }
                // Each accept value that decides a result overwrites ret and the session cache, so
                // the last one wins.
                if (ret!=null) {
                    session.setAttribute(uriPrefix+"HasViewer",ret);
                }

            }
         }
         // Null when no accept value decides a result. Nothing is cached in that case, so the next
         // call checks again.
         return ret;

    }

    //================ parameter query
    public Enumeration getParameterNames() {
        return paramTable.keys();
    }

    public String getParameter(String name) {
        String ret = null;
        String values[];
        values = (String[])paramTable.get(name);
        if (values!=null) {
            // Only the first of several values is returned.
            ret = values[0];
        }
        return ret;
    }

    public Map getParameterMap() {
        // This is a view of the live table, so later removePWSParams or addPWSParams calls show
        // through it.
        return Collections.unmodifiableMap(paramTable);
    }

    public String[] getParameterValues(String name) {
        return (String[])paramTable.get(name);
    }

    /**
     * Removes prefixed parameters from the copy only. The wrapped request still has them, so
     * addPWSParams can restore them.
     */
    public void removePWSParams() {
        String s;
        for (Enumeration i = getParameterNames();i.hasMoreElements();) {
            s = (String)i.nextElement();
            if( (s!=null ) && s.startsWith(uriPrefix)) {
                paramTable.remove(s);
            }
        }
    }

    public void addPWSParams() {
        String s;
        for (Enumeration i = super.getParameterNames();i.hasMoreElements();) {
            s = (String)i.nextElement();
            if (s!=null && s.startsWith(uriPrefix)) {
                // Restores the wrapped request's original values and overwrites any in the copy.
                paramTable.put(s, super.getParameterValues(s));
            }
        }
    }

    //======================= input stream

    public void setInternalStream(byte stream[]) throws IOException {
        // The previous body stream is closed before it is replaced.
        if (internalStream != null) {
            internalStream.close();
            internalStream = null;
        }

        internalStream = new PWSServletInputStream(stream);
    }

    public ServletInputStream getInputStream() {
            return internalStream;
    }

    public BufferedReader getReader() {
        // The reader reads from the same byte position as getInputStream(), so mixing the two
        // splits the body between them.
        return internalStream.getReader();
    }

    public boolean allowPassToClient() {
        boolean res = false;
        //allow through any post with no action parameter, or with a submit or done action
        //this includes initial page load %Action is null, and tab click %Action is null
        if((null==getParameter(uriPrefix+"Action")) ||     //no action param (user tabs between pages)
            isSubmitDoneTranslatorRequest() ) {                //submit or done action
            res = true;
        }
        return res;
    }

    public boolean isSubmitDoneTranslatorRequest() {
        boolean res = false;
        //allow through any post with submit or done parameter EXCEPT FOR AN OPEN
        String action = getParameter(uriPrefix+"Action");
        if (action!=null) {
        // Matched without regard to case. "open" is not accepted here.
        if(action.equalsIgnoreCase("submit") || action.equalsIgnoreCase("done")) {          //user submit/done action
            res = true;
        }
    }
        return res;
    }

    public boolean isSubmitDoneOpenTranslatorRequest() {
        boolean res = false;
        //allow through any post with submit/done/open parameter
        String action = getParameter(uriPrefix+"Action");
        if (action!=null) {
        if(action.equalsIgnoreCase("submit") ||
                    action.equalsIgnoreCase("done") ||
                action.equalsIgnoreCase("open")) {          //user submit/done/open action
            res = true;
        }
    }
        return res;
    }

    public boolean allowBounce() {
        boolean res = false;

        //allow yes if action and bounce param are null
        String action = getParameter(uriPrefix+"Action");
        String bounce = getParameter(uriPrefix+"Bounce");
        // True when neither Action nor Bounce is present, or when the action is submit, done or
        // open.
        if ((action==null && bounce==null) || isSubmitDoneOpenTranslatorRequest() ) {
            res = true;
        }

        return res;
    }

    public String getFilename() {
        // Reads the wrapped request, so it still finds the file name after removePWSParams.
        return super.getParameter(uriPrefix+"FormName");
    }

    public String getMethod() {
        // Captured at construction. setMethod changes only this copy, not the wrapped request.
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
