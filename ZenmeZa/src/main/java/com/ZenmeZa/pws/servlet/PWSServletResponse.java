/*
 * Holds a servlet response in memory so it can be inspected and rewritten before it reaches the
 * client. Headers go to a private PWSHeader table and body bytes go to a PWSServletOutputStream.
 * Nothing touches the wrapped response until finalizeResponse copies the headers, the content type
 * and the buffered body across in one pass. Because of this, finalizeResponse must come after all
 * writing. useHTML and useXFDL are mutually exclusive flags, and filename is simply carried for
 * callers.
 */
package com.ZenmeZa.pws.servlet;

import com.ZenmeZa.pws.common.PWSHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class PWSServletResponse extends HttpServletResponseWrapper {
    /**
     * Receives every body write made through getOutputStream and getWriter; its bytes are sent
     * only by finalizeResponse.
     */
    private PWSServletOutputStream ourOutputStream;
    private PWSHeader headerTable;
    private String uriPrefix;
    private boolean useHTML;
    private boolean useXFDL;
    private String filename;

    /** Creates new PWSServletResponse */
    public PWSServletResponse(HttpServletResponse response, String uriPrefix) {
        super(response);
        ourOutputStream = new PWSServletOutputStream();
        headerTable = new PWSHeader();
        this.uriPrefix = uriPrefix;
        useHTML = false;
        useXFDL = false;
        filename = null;
    }

    //custom implementation of header methods
    public void addDateHeader(String name, long date) {
        headerTable.addDateHeader(name, date);
    }

    public void addHeader(String name, String value) {
        headerTable.addHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        headerTable.addIntHeader(name, value);
    }

    public boolean containsHeader(String name) {
        return headerTable.containsHeader(name);
    }

    public void setDateHeader(String name, long date) {
        headerTable.setDateHeader(name, date);
    }

    public void setHeader(String name, String value) {
        headerTable.setHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        headerTable.setIntHeader(name, value);
    }

    public void removeHeader(String name) {
        headerTable.removeHeader(name);
    }

    public String getHeaderAsString() {
        return headerTable.toString();
    }

    public void setContentType(String type) {
        headerTable.setHeader("content-type", type);
    }

    public String getContentType() {
        return headerTable.getHeader("content-type");
    }

    //output is buffered until finalizeResponse(), so flushing does nothing
    public void flushBuffer() throws java.io.IOException {
    }

    public void finalizeResponse() throws IOException {
        // A response that is already committed is left alone, so the headers and body buffered
        // here are dropped without error.
        if (!super.isCommitted()) {
            //copy headers to actual object - if the value for a given header is a
            //Vector, the first value will be used
            String name;
            for (Enumeration i = headerTable.getHeaderNames(); i.hasMoreElements(); ) {
                name = (String)i.nextElement();
                Enumeration headerValues = headerTable.getHeaders(name);
                // Only the first value of each header name is copied, and setHeader replaces
                // rather than adds, e.g. two Set-Cookie values send only the first.
                if (name!=null && headerValues.hasMoreElements()) {
                    String value= (String)headerValues.nextElement();
                    // A copied transfer-encoding would conflict with the explicit content length
                    // set below.
                    if(!name.equalsIgnoreCase("transfer-encoding")) { //protect against requests of this kind
                        super.setHeader(name, value);
                    }
                }
            }
            //copy content-type from headers - we only use the first one
            String contentType = getContentType();
            // A content type is required; without one nothing is sent and an IOException is
            // thrown.
            if(contentType!=null) {
                super.setContentType(contentType);
                //invalidate cache if content-type is text/html
                if(contentType.equalsIgnoreCase("text/html")) {
                    // Only an exact text/html match, in any case, turns off caching; e.g.
                    // text/html; charset=UTF-8 leaves caching headers unset.
                    super.setHeader("Cache-Control", "no-store");
                    super.setHeader("Pragma", "no-cache");
                }

                byte[] data = currentStreamData();
                // The length comes from the whole buffered body, e.g. 1200 written bytes give
                // Content-Length 1200.
                super.setContentLength(data.length);
                // super.getOutputStream reaches the container's real stream, whereas this class's
                // own getOutputStream returns the buffer.
                OutputStream ostream = super.getOutputStream();
                ostream.write(data);

            } else {
                throw new IOException("Invalid content-type: " + contentType);
            }
        }
    }

    public ServletOutputStream getOutputStream() {
        return ourOutputStream;
    }

    public byte[] currentStreamData() {
        return ourOutputStream.toByteArray();
    }

    public void resetOutputStream() {
        // Discards the body buffered so far; headers in the table are kept.
        ourOutputStream.reset();
    }

    public PrintWriter getWriter() {
        return ourOutputStream.getWriter();
    }


    public boolean isUseHTML() {
        return useHTML;
    }

    public void setUseHTML(boolean useHTML) {
        this.useHTML = useHTML;
        // Setting one flag true clears the other; setting it false leaves the other unchanged.
        if (this.useHTML==true) {//if this is true, one and only one value can be true
            useXFDL = false;
        }
    }

    public boolean isUseXFDL() {
        return useXFDL;
    }

    public void setUseXFDL(boolean useXFDL) {
        this.useXFDL = useXFDL;
        if (this.useXFDL==true) { //if this is true, one and only one value can be true
            useHTML = false;
        }
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
