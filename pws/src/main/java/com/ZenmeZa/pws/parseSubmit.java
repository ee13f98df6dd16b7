package com.ZenmeZa.pws;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.debug.Debugger;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;


class parseSubmit {

	public static void doSubmitParse( HttpServletRequest req, Hashtable aParms, Debugger d )
		throws UWIException
	{
		FileItem							fi = null;
		List								fileItems = null;
		FileUploadBase						fileUploadBase = new DiskFileUpload();

		try {
			// A parse failure becomes a UWIException that does not carry the original cause.
			fileItems = fileUploadBase.parseRequest( req );
		} catch( FileUploadException e ) {
			throw new UWIException( "Unable to parse multipart/formdata request" );
		}

		// form fields are stored as strings (the pages post UTF-8), uploaded files as their bytes plus a "filename" entry
		String fieldName;
		for( Iterator i = fileItems.iterator(); i.hasNext(); ) {

			fi = (FileItem)i.next();

			if( fi.isFormField() ) {
				fieldName = fi.getFieldName();
				String value = new String( fi.get(), StandardCharsets.UTF_8 );
				aParms.put( fieldName, value );
				if( d != null )	 // d == null means that debugger is off
					d.addParameter( fieldName, encode(value), "form" );
			} else {
				fieldName = fi.getFieldName();
				String uploadFileName = fi.getName();
				// Every upload writes the single "filename" key, so with several files only the
				// last name survives; a repeated field name likewise replaces its earlier value.
				aParms.put( fieldName, fi.get() );
				aParms.put( "filename", uploadFileName );

				if( d != null ) { // d == null means that debugger is off
					// do not print contents of uploaded files
					d.addParameter( fieldName, "<contents hidden>", "form" );
					d.addParameter( "filename", encode(uploadFileName), "form" );
				}
			}

		}

	}


	public static String encode(String param){
		// Escaping applies only to what the debugger shows; the value stored in aParms stays
		// unescaped.
		return param.replaceAll("<","&lt;").replaceAll("\r","&#x0D;").replaceAll("\n","&#x0A;").replaceAll("'","&#039;");
	}

}
