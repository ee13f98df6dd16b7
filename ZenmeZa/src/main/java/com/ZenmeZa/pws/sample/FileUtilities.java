/*
 * Helpers for a web sample that browses form files: they resolve and delete files under a starting
 * directory, stream or copy file bytes, and render a directory as an HTML table.
 * getDirectoryInHTML lists subdirectories and then form files, and builds links that carry
 * URL-encoded dirname and filename query parameters, with convertDate and convertFileSize filling
 * the date and size columns. copyFiles picks form files with the FormFiles filter and passes each
 * one to copyFile. Every method is static and no state is shared between calls.
 */
package com.ZenmeZa.pws.sample;

import com.ZenmeZa.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class FileUtilities
{
  /**
   * startDir and subDir are joined with no separator between them, so subDir must already begin
   * with one; any false result from File.delete is reported as an IOException.
   */
  public static void deleteFile(String filename, String startDir, String subDir)
      throws IOException
  {
    String dir = startDir + subDir;
    File file = new File(dir + File.separator + filename);
    if (!file.delete())
    {
      throw new IOException("File " + dir + File.separator + filename + " not found.");
    }
  }

  public static File getFile(String dirName, String filename, String startDir)
      throws IOException
  {
    String dir;
    // An empty dirName means the file sits directly in startDir; otherwise a separator is
    // inserted, e.g. startDir "/forms", dirName "a/b" and filename "x.xfdl" give
    // "/forms/a/b/x.xfdl".
    if (dirName.length() > 0)
    {
      dir = startDir + File.separator + dirName;
    }
    else
    {
      dir = startDir;
    }
    // Building the File does not touch the disk, so a missing file is not detected here; the
    // caller finds out when it opens the file.
    File file = new File(dir + File.separator + filename);
    if (file == null)
    {
      throw new IOException("File " + dir + File.separator + filename + " not found.");
    }
    return file;
  }

  /**
   * Copies in 32 KB chunks until read returns -1; only the input stream is closed here, so the
   * caller keeps ownership of stream and must close it.
   */
  public static void sendFileToOutputStream(File file, OutputStream stream)
      throws IOException
  {
    final FileInputStream fileIn = new FileInputStream(file);
    final byte[] buf = new byte[32768];
    int len;

    try
    {
      while ((len = fileIn.read(buf, 0, buf.length)) != -1)
      {
        stream.write(buf, 0, len);
      }
    }
    finally
    {
      fileIn.close();
    }
  }

  /**
   * Builds one table row per entry: an optional parent link, then one row per subdirectory, then
   * one per form file, framed by header and rule rows; isSubmissionDir adds a delete column to
   * every row.
   */
  public static String getDirectoryInHTML(String browseURL, String openURL, String dirName,
      File fileDir, boolean isSubmissionDir)
      throws IOException
  {
    final StringBuffer html = new StringBuffer();
    // Accepts the same case-insensitive suffixes as FormFiles.
    final File[] files = fileDir.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        final String downcaseName = name.toLowerCase();
        if (downcaseName.endsWith(".xfd") || downcaseName.endsWith(".xfdl")
            || downcaseName.endsWith(".frm"))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    });

    // Directories are listed separately so that they are rendered before the files.
    final File[] dirs = fileDir.listFiles(new FileFilter()
    {
      public boolean accept(File file)
      {
        if (file.isDirectory())
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    });

    html.append("\n<table width=\"100%\">");

    //table headers
    html.append("\n<tr>");
    html.append("\n<td></td>"); //cell for icons
    html.append(
        "\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Name</span>&nbsp;&nbsp;</td>");
    html.append(
        "\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Last Modified</span>&nbsp;&nbsp;</td>");
    html.append(
        "\n<td align=\"right\" nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">Size</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    html.append("\n<td width=\"100%\" nowrap></td>");
    if (isSubmissionDir)
    {
      html.append("\n<td></td>"); //cell for delete icon
    }
    html.append("\n</tr>");

    html.append("\n<tr>");
    if (isSubmissionDir)
    {
      html.append("\n<td colspan=\"7\" width=\"100%\"><hr></td>");
    }
    else
    {
      html.append("\n<td colspan=\"6\" width=\"100%\"><hr></td>");
    }
    html.append("\n</tr>");

    String backDir = "";
    // The parent link is shown only below the root; it drops the last path segment, so "a/b" gives
    // "a", and "a" (no slash) gives "", which returns to the root.
    if (dirName.length() > 0)
    {
      final int index = dirName.lastIndexOf("/");
      if (index != -1)
      {
        backDir = dirName.substring(0, index);
      }

      //create parent directory link
      html.append("\n<tr>");
      html.append(
          "\n<td nowrap><IMG SRC=\"icons/back.gif\" ALT=\"Directory\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
      html.append("\n<td nowrap><a style=\"font-family: Courier,mono; font-size:10pt;\" href=\""
          + browseURL + "?dirname=" + URLEncoder.encode(backDir)
          + "\">Parent Directory</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
      html.append("\n<td nowrap></td>");
      html.append("\n<td nowrap></td>");
      html.append("\n<td nowrap></td>");
      html.append("\n<td nowrap></td>");

      if (isSubmissionDir)
      {
        html.append("\n<td nowrap></td>"); //delete icon
      }

      html.append("\n</tr>");
    }

    // listFiles returns null when fileDir is not a readable directory; the section is then skipped
    // rather than failing.
    if (dirs != null)
    {
      //create links for sub-directories
      for (int i = 0; i < dirs.length; i++)
      {
        html.append("\n<tr>");
        html.append("\n<td nowrap><IMG SRC=\"icons/folder.gif\" ALT=\"Directory\"></td>");
        // The child path is dirName + "/" + name, so from the root (dirName "") the folder "sub"
        // links to "/sub".
        html.append(
            "\n<td nowrap><a style=\"font-family: Courier,mono; font-size:10pt;\" href=\""
            + browseURL + "?dirname=" + URLEncoder
            .encode(dirName + "/" + dirs[i].getName()) + "\">" + Logger.escapeXMLSpecialChars(dirs[i].getName())
            + "</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">" +
            convertDate(new Date(dirs[i].lastModified()))
            + "</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append(
            "\n<td nowrap align=\"right\"><span style=\"font-family: Courier,mono; font-size:10pt;\">DIR</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append("\n<td nowrap></td>");
        html.append("\n<td nowrap></td>");
        if (isSubmissionDir)
        {
          html.append("\n<td nowrap></td>"); //delete icon
        }
        html.append("\n</tr>");
      }
    }

    if (files != null)
    {
      //create links for files
      for (int i = 0; i < files.length; ++i)
      {
        html.append("\n<tr>");
        // Each file gets three open links: one forcing mode=xfdl, one forcing mode=html, and a
        // name link with no mode so the handler picks the viewer.
        html.append("\n<td nowrap><a href=\"" + openURL + "?action=open&mode=xfdl&dirname=" +
            URLEncoder.encode(dirName) + "&filename=" + URLEncoder.encode(files[i].getName())
            + "\"><IMG BORDER=\"0\" SRC=\"icons/xfdl.gif\" ALT=\"Force XFDL\"></a>");
        html.append("\n<a href=\"" + openURL + "?action=open&mode=html&dirname=" +
            URLEncoder.encode(dirName) + "&filename=" + URLEncoder.encode(files[i].getName())
            + "\"><IMG BORDER=\"0\" SRC=\"icons/pws.gif\" ALT=\"Force HTML\"></a></td>");
        html.append(
            "\n<td nowrap><a title=\"Auto Detect Viewer\" style=\"font-family: Courier,mono; font-size:10pt;\" href=\""
            + openURL + "?action=open&dirname=" + URLEncoder.encode(dirName) + "&filename=" +
            URLEncoder.encode(files[i].getName())
            + "\">"
            + Logger.escapeXMLSpecialChars(files[i].getName()) + "</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append("\n<td nowrap><span style=\"font-family: Courier,mono; font-size:10pt;\">" +
            convertDate(new Date(files[i].lastModified()))
            + "</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append(
            "\n<td nowrap align=\"right\"><span style=\"font-family: Courier,mono; font-size:10pt;\">" +
            convertFileSize(files[i].length()) + "</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        html.append("\n<td nowrap></td>");
        html.append("\n<td nowrap></td>");
        // The delete link carries only the file name and no dirname, so the handler resolves it
        // against its own submissions directory.
        if (isSubmissionDir)
        {
          //delete icon
          html.append(
              "\n<td nowrap><a href=\"" + openURL + "?action=delete&filename=" +
              URLEncoder
              .encode(files[i].getName())
              + "\"><IMG BORDER=\"0\" SRC=\"icons/delete.gif\" ALT=\"Remove Form\"></a></td>");
        }
        html.append("\n</tr>");
      }
    }

    html.append("\n<tr>");
    if (isSubmissionDir)
    {
      html.append("\n<td colspan=\"7\" width=\"100%\"><hr></td>");
    }
    else
    {
      html.append("\n<td colspan=\"6\" width=\"100%\"><hr></td>");
    }
    html.append("\n</tr>");
    html.append("\n</table>");

    return html.toString();
  }

  /**
   * Sizes below 1024 are shown in bytes and larger ones in kilobytes, e.g. 500 gives "500B", 1536
   * gives "1.5K" and 2560000 gives "2,500K"; zero returns "0" with no unit.
   */
  private static String convertFileSize(long bytes)
  {
    if (bytes == 0)
    {
      return "0";
    }

    Double size = null;
    String units = null;

    //set the file size and units
    if (bytes < 1024)
    {
      size = new Double(bytes);
      units = "B";
    }
    else
    {
      size = new Double(bytes / 1024.0);
      units = "K";
    }

    // The pattern groups digits by three and keeps at most one fractional digit, dropping a
    // trailing zero, so 2048 bytes prints "2K" rather than "2.0K".
    final NumberFormat numberFormatter = new DecimalFormat("###,###,###.#");

    return numberFormatter.format(size.doubleValue()) + units;
  }

  /**
   * Formats in the default time zone as day-month-year hours:minutes, e.g. day 5, MONTH 2, hour 9
   * and minute 7 give "05-Mar-" followed by the year and " 09:07"; a null date yields an empty
   * string.
   */
  private static String convertDate(Date date)
  {
    final String[] monthNames =
        {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    if (date == null)
    {
      return "";
    }

    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, so it indexes monthNames directly.
    final int month = calendar.get(Calendar.MONTH);
    final int year = calendar.get(Calendar.YEAR);
    // HOUR_OF_DAY uses the 24-hour clock, so the afternoon shows as 13 to 23 with no AM/PM marker.
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
    final int minute = calendar.get(Calendar.MINUTE);

    final String monthName = monthNames[month];
    String day = Integer.toString(dayOfMonth);
    final String yearStr = Integer.toString(year);

    if (dayOfMonth < 10)
    {
      day = "0" + day;
    }

    String hourStr = Integer.toString(hour);
    String minuteStr = Integer.toString(minute);

    //add an extra 0 in front of one-digit numbers so times are displayed
    //like 06:30
    if (hour < 10)
    {
      hourStr = "0" + hourStr;
    }

    if (minute < 10)
    {
      minuteStr = "0" + minuteStr;
    }

    return day + "-" + monthName + "-" + yearStr + " " + hourStr + ":" + minuteStr;
  }

  /**
   * This method copies all form files in the srcDir to the destDir.
   *
   * @param srcDir the directory to copy files from
   * @param destDir the directory to copy files to
   * @throws Exception if problems occur copying files
   */
  public static void copyFiles(File srcDir, File destDir) throws Exception
  {
    final File[] files;
    // A null or missing srcDir, or a listing that returns null, makes the copy a no-op rather than
    // an error; files with the same name in destDir are overwritten one by one.
    if (srcDir != null && srcDir.exists() && (files = srcDir.listFiles(new FormFiles())) != null)
    {
      for (int i = 0; i < files.length; ++i)
      {
        copyFile(files[i], new File(destDir, files[i].getName()));
      }
    }
  }

  /**
   * This method copies one file from the srcFile to the destFile.
   *
   * @param srcFile the input file.
   * @param destFile the output file.
   * @throws Exception if problems occur copying files
   */
  public static void copyFile(File srcFile, File destFile) throws Exception
  {
    // The input is opened before the try, so if it fails there is nothing to close; if opening the
    // output fails, the finally block still closes the input.
    FileInputStream in = new FileInputStream(srcFile);
    OutputStream out = null;

    try
    {
      // FileOutputStream truncates an existing destFile, so the copy replaces its contents.
      out = new FileOutputStream(destFile);

      // Transfer bytes from in to out
      byte[] buf = new byte[32768];
      int len;
      while ((len = in.read(buf)) != -1)
      {
        out.write(buf, 0, len);
      }
    }
    finally
    {
      in.close();
      if (out != null)
      {
        out.close();
      }
    }
  }

  /**
   * Accepts names ending in .xfd, .xfdl or .frm after lower-casing, so "Report.XFDL" is accepted
   * and "a.xfdl.bak" is not; dir is ignored.
   */
  public static class FormFiles implements FilenameFilter
  {
    public boolean accept(File dir, String name)
    {
      String downcaseName = name.toLowerCase();
      if (downcaseName.endsWith(".xfd") ||
          downcaseName.endsWith(".xfdl") ||
          downcaseName.endsWith(".frm"))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }
}
