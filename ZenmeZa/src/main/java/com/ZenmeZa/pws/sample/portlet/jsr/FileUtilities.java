package com.ZenmeZa.pws.sample.portlet.jsr;

import com.ZenmeZa.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Utility class for file related actions.
 */
public class FileUtilities {

	/**
	 * Delete a file located in the base directory joined with the subdirectory.
	 * 
	 * @param fileName Name of the file to delete
	 * @param baseDir Base directory
	 * @param subDir Subdirectory appended to the base directory
	 */
	public static void deleteFile(String fileName, String baseDir, String subDir) throws IOException
	{
		String dirName = baseDir + subDir;
		File file = new File(dirName + File.separator + fileName);
		if (!isWithinDirectory(new File(dirName), file))
		{
			throw new IOException("File " + dirName + File.separator + fileName + " must be located within " + dirName + ".");
		}
		if (!file.exists())
		{
			throw new IOException("File " + dirName + File.separator + fileName + " not found.");
		}
		if (!file.delete())
		{
			throw new IOException("File " + dirName + File.separator + fileName + " could not be deleted.");
		}
	}

	/**
	 * Determine whether a file resolves to a location inside the given directory.
	 * 
	 * @param dir Directory that must contain the file
	 * @param file File to check
	 * @return true if the canonical path of the file lies within the directory
	 */
	static boolean isWithinDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Given a directory, generate an HTML table containing links to any ZenmeZa (XFDL) file in the directory
	 * 
	 * @param request Portlet request object
	 * @param dirName Used for display purposes.
	 * @param dir Directory for which to generate the HTML.
	 * @return HTML the contains a table of links to displays ZenmeZa (XFDL) forms in the specified directory.
	 */
	public static String getDirectoryInHTML(RenderRequest request, RenderResponse response, String dirName, File dir, boolean isPermitDelete) 
		throws IOException
    {
		StringBuffer html = new StringBuffer();
		
		// Extract the ZenmeZa PWS forms from the directory
	    File [] pweFiles;
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				name = name.toLowerCase();
				return name.endsWith(".xfd") || name.endsWith(".xfdl") || name.endsWith(".frm");
			}
		};
		pweFiles = dir.listFiles(filter);
		
		File [] subdirectories = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}});			
		
		html.append("\n<table width=\"100%\">");
		
		// Start this <TABLE> out with headings
		html.append("\n<tr>");
		html.append("\n<td></td>");
		html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Name</span>&nbsp;&nbsp;</td>");
		html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Last Modified</span>&nbsp;&nbsp;</td>");
		html.append("\n<td align=\"right\" nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Size</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");	
		html.append("\n<td width=\"100%\" nowrap></td>");	
		html.append("\n</tr>");
		html.append("\n<tr>");
		html.append("\n<td colspan=\"5\" width=\"100%\"><hr></td>");
		html.append("\n</tr>");
		
		// Put in the parent directory link
		if (dirName.length() > 0)
		{
			int last;

			PortletURL portletUrl = response.createActionURL();
			
			// Only point at a parent directory when there is one beyond the top level
			last=dirName.lastIndexOf("/");
			if (last != -1 && last > 1)
			{
				portletUrl.setParameter("dirname", dirName.substring(0,last));
			}
			
			html.append("\n<tr>");
			html.append("\n<td nowrap><IMG SRC=\"" + request.getContextPath() + "/icons/back.gif\" ALT=\"Directory\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
			html.append("\n<td nowrap><a style=\"font-family: Courier,mono; font-size:10pt;\" href=\"" + portletUrl.toString() + "\">Parent Directory</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
			html.append("\n<td nowrap></td>");
			html.append("\n<td nowrap></td>");
			html.append("\n<td nowrap></td>");
			html.append("\n</tr>");
		}
		
		
		// Put together links to subdirectories
		if (subdirectories != null)
		{
			for (int i=0; i<subdirectories.length; i++)
			{
				PortletURL portletUrl = response.createActionURL();
				portletUrl.setParameter("dirname", dirName + "/" + subdirectories[i].getName());
	
				// Add a row for this subdirectory
	
				html.append("\n<tr>");
				html.append("\n<td nowrap><IMG SRC=\"" + request.getContextPath() + "/icons/folder.gif\" ALT=\"Directory\"></td>");
				html.append("\n<td nowrap><a style=\"font-family: Courier,mono; font-size:10pt;\" href=\"" + portletUrl.toString()+ "\">" + Logger.escapeXMLSpecialChars(subdirectories[i].getName()) + "</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
				html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">" + convertDate(new Date(subdirectories[i].lastModified())) +"</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
				html.append("\n<td nowrap align=\"right\"><span style=\"font-family: Courier,mono; font-size:10pt;\">DIR</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
				html.append("\n<td nowrap></td>");
				html.append("\n</tr>");
			}
		}
			
					
		// Put together links to ZenmeZa Files when appropriate
		if (pweFiles != null)
		{
			
			for (int i=0; i<pweFiles.length; i++)
			{
				PortletURL renderURL = response.createRenderURL();
				PortletURL noneUrl = response.createActionURL();
				
				if (!dirName.equals(""))
				{
					noneUrl.setParameter("dirname", dirName);					 
				}
				noneUrl.setParameter("filename", pweFiles[i].getName());
				noneUrl.setParameter("portletURL", renderURL.toString());
	
				PortletURL xfdlUrl = response.createActionURL();
				if (!dirName.equals(""))
				{
					xfdlUrl.setParameter("dirname", dirName);					 
				}
				xfdlUrl.setParameter("filename", pweFiles[i].getName());
				xfdlUrl.setParameter("mode", "viewer");
				xfdlUrl.setParameter("portletURL", renderURL.toString());
				
				PortletURL htmlUrl = response.createActionURL();
				if (!dirName.equals(""))
				{
					htmlUrl.setParameter("dirname", dirName);					 
				}
				htmlUrl.setParameter("filename", pweFiles[i].getName());
				htmlUrl.setParameter("mode", "pws");
				htmlUrl.setParameter("portletURL", renderURL.toString());
				
				// Add a row for this form file
				html.append("\n<tr>");

				// Add the ZenmeZa PWS icons
				html.append("\n<td nowrap><a href=\"" + xfdlUrl.toString() + "\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath()+ "/icons/xfdl.gif\" ALT=\"Force XFDL\"></a>");
				html.append("<a href=\"" + htmlUrl.toString() + "\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath()+ "/icons/pws.gif\" ALT=\"Force HTML\"></a></td>");
				
				
				// Generate the auto detect viewer link
				html.append("\n<td nowrap><a title=\"Auto Detect Viewer\" style=\"font-family: Courier,mono; font-size:10pt;\" href=\"" + noneUrl.toString()+ "\">" + Logger.escapeXMLSpecialChars(pweFiles[i].getName()) + "</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");				
				
				// Show the last modified date and file size
				html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">" + convertDate(new Date(pweFiles[i].lastModified())) +"</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
				html.append("\n<td nowrap align=\"right\"><span style=\"font-family: Courier,mono; font-size:10pt;\">" + convertFileSize(pweFiles[i].length()) +"</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
				
				html.append("\n<td width=\"100%\" align=\"left\" nowrap>");				

				// Generate the delete link
				if (isPermitDelete) {
					PortletURL deleteURL = response.createActionURL();
					deleteURL.setParameter("action", "delete");
					if (!dirName.equals(""))
					{
						deleteURL.setParameter("dirname", dirName);					 
					}
					deleteURL.setParameter("filename", pweFiles[i].getName());
					html.append("<a href=\"" + deleteURL.toString() + "\"><IMG BORDER=\"0\" SRC=\"" + request.getContextPath()+ "/icons/delete.gif\" ALT=\"Remove Form\"></a>");
				}
				html.append("</td>");
								
				html.append("\n</tr>");						
			}
		}

		// End this <TABLE>
		html.append("\n<tr>");
		html.append("\n<td colspan=\"5\" width=\"100%\"><hr></td>");
		html.append("\n</tr>");
		html.append("\n</table>");
		
		return html.toString();
    }	
	
	/**
	 * A utility class that returns a string representation of the 
	 * file size in terms of bytes/K
	 * @param size The size of the file in bytes
	 * @return The converted size as a string.
	 */
	 private static String convertFileSize(long size)
	 {
	 	if (size==0)
	 	{
	 		return "0";
	 	}
	 	
	 	Double k = null;
	 	String extension = null;
		String convertedSize = null;						
		
	 	if (size < 1024)
	 	{
	 		k = new Double(size);
	 		extension = "B";
	 	}
	 	else
	 	{
	 		k = new Double(size / 1024.0);
	 		extension = "K";
	 	}
	 	
		NumberFormat numberFormatter = new DecimalFormat("###,###,###.#");
		convertedSize = numberFormatter.format(k.doubleValue());				
		convertedSize += extension;	 	
	 	
	 	return convertedSize;
	 }
	 
	/**
	 * Format a date according to the day-month-year hour:minute template.
	 * Also add a leading zero to pad the day out to two places.
	 *	@param date A specific date
	 * @return A date in the format day-month-year hour:minute
	 */
	private static String convertDate(Date date)
	{
		String[] monthNames = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
		Calendar calendar;
		
		int day;
		int month;
		int year;
		int hour;
		int minute;
		String monthName;
		String dateTime;
		String dayStr;
		String yearStr;
		String hourStr;
		String minuteStr;
		
		if (date == null)
		{
			return "";
		}
		else
		{
			calendar = Calendar.getInstance();
			calendar.setTime(date);
			day = calendar.get(java.util.Calendar.DAY_OF_MONTH); 
			month = calendar.get(java.util.Calendar.MONTH); 
			year = calendar.get(java.util.Calendar.YEAR);
			hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
			minute = calendar.get(java.util.Calendar.MINUTE);
			
			monthName = monthNames[month];
			dayStr = Integer.toString(day);
			yearStr = Integer.toString(year);
	
			// Pad single digit days with a zero
			if (day<10) {
				dayStr="0" + dayStr;		
			}
			 
			// Make sure hours and minutes are double digits			
			hourStr = Integer.toString(hour);
			minuteStr = Integer.toString(minute);
			if (hour<10) {
				hourStr="0" + hourStr;		
			}		
			if (minute<10) {
				minuteStr="0" + minuteStr;		
			}					
		}
		
		dateTime = dayStr + "-" + monthName + "-" + yearStr + " " + hourStr + ":" + minuteStr;
		return dateTime;
	}	
	
}
