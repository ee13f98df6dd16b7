package com.ZenmeZa.pws.sample.servlet;

import com.ZenmeZa.DTK;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.sample.FileUtilities;
import com.ZenmeZa.servlet.ZenmeZaServlet;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.server.UID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles opening and saving XFDL forms.  To open a form, call
 * the FormHandler servlet using the URL FormHandler?action=open&filename=test.xfdl.
 *
 * The test.xfdl form must be in the startingDirectory.  This directory is specified
 * by the startingDirectory context parameter.  If that parameter does not exist,
 * the ServletSampleForms directory under the web application root is used.
 *
 * This servlet also receives submitted forms and saves them in the
 * submissionsDirectory directory in the startingDirectory.  If this parameter is not
 * specified, the form is saved to ServletSampleForms/submissions/.
 */

public class FormHandler extends ZenmeZaServlet
{
  /**
   * the location of the forms to be opened and saved
   */
  private String startingDir = null;

  /**
   * the directory that all submitted forms are saved
   */
  private String submissionsDir = null;

  /**
   * Initializes the servlet.  This method is called only once following
   * servlet construction.  The servlet initializes the ZenmeZa API here.
   *
   * @throws ServletException
   */
  public void init() throws ServletException
  {
    // The superclass is initialized before this servlet's own setup.
    super.init();

    final ServletContext context = getServletContext();

    startingDir = context.getInitParameter("startingDirectory");
    submissionsDir = context.getInitParameter("submissionsDirectory");

    // A missing parameter and an empty one both fall back to the default under the web application
    // root.
    if (startingDir == null)
    {
      startingDir = "";
    }

    if (startingDir.length() == 0)
    {
      startingDir = context.getRealPath("/") + File.separator + "ServletSampleForms";
    }

    if (submissionsDir == null)
    {
      submissionsDir = "";
    }

    // submissionsDir is later appended to startingDir with no separator in between, so it must
    // start with one.
    if (submissionsDir.length() == 0)
    {
      submissionsDir = File.separator + "submissions";
    }

    //create the submission directory if it does not exist
    final File submitFile = new File(startingDir + submissionsDir);
    // mkdirs also creates missing parents, so a new startingDir works on first start.
    if (!submitFile.exists())
    {
      submitFile.mkdirs();
    }

    try
    {
      // Runs once per servlet instance, before any request reads or writes a form.
      DTK.initialize("FormHandler", "1.0.0", "6.5.2");
    }
    catch (UWIException e)
    {
      throw new ServletException
          ("Could not initialize the ZenmeZa API, reason: /n"
              + e.getStackTraceString());
    }
  }

  /**
   * Destroys the servlet. This method is only called once.
   */
  public void destroy()
  {
    super.destroy();
  }

  /**
   * Handles get requests for servlet.
   *
   * @param request the request.
   * @param response the response.
   * @throws ServletException the exception to throw.
   * @throws IOException the exception to throw.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    FormNodeP form = null;
    final String mode = request.getParameter("mode");
    // mode is validated before any file is touched, so an unknown mode rejects the request
    // outright.
    if (mode != null)
    {
      if (mode.equalsIgnoreCase("xfdl"))
      {
        useXFDL(response, true);
      }
      else if (mode.equalsIgnoreCase("html"))
      {
        useHTML(response, true);
      }
      else
      {
        throw new ServletException("mode parameter can only be 'xfdl' or 'html'");
      }
    }

    String dirName = request.getParameter("dirname");
    if (dirName == null)
    {
      dirName = "";
    }

    String filename = request.getParameter("filename");

    // Canonical resolution means a dirname or filename using ".." to step outside startingDir is
    // rejected here, before any action runs.
    File dirFile = FileUtilities.getFile(dirName, filename, startingDir);
    if (!isWithin(dirFile, new File(startingDir)))
    {
      throw new ServletException("Dir must be within the starting directory.");
    }

    final String action = request.getParameter("action");
    if (action != null)
    {
      if (action.equalsIgnoreCase("open"))
      {
        try
        {
          //create new form
          form = prepopForm(FileUtilities.getFile(dirName, filename, startingDir), request, dirName, filename);

          //set the filename that the client will use to save the file with
          setFilename(response, filename);

          //XFDL application type
          response.setContentType("application/vnd.xfdl");

          //send form to client
          form.writeForm(response.getOutputStream(), null, 0);
        }
        catch (UWIException excep)
        {
          throw new ServletException("Could not write out form, reason:\n"
              + excep.getStackTraceString());
        }
        finally
        {
          if (form != null)
          {
            try
            {
              form.destroy(); //deallocates memory in the native layer
            }
            catch (UWIException excep)
            {
              throw new ServletException("Could not destroy form, reason:\n"
                  + excep.getStackTraceString());
            }
          }
        }
      }
      else if (action.equalsIgnoreCase("delete"))
      {
        // Deletes resolve against the submissions directory regardless of dirname, and the check
        // uses the same path that deleteFile builds.
        final File deleteTarget = new File(startingDir + submissionsDir + File.separator + filename);
        if (!isWithin(deleteTarget, new File(startingDir + submissionsDir)))
        {
          throw new ServletException("File must be within the submissions directory.");
        }
        FileUtilities.deleteFile(filename, startingDir, submissionsDir);

        //redirect the request back to the directory listings page
        response.sendRedirect("viewForms.jsp?dirname=" +
            URLEncoder.encode(submissionsDir));
      }
      else
      {
        throw new ServletException("action parameter can only be 'open' or 'delete'");
      }
    }
    else
    {
      //if there is not action then forward back to the start page
      response.sendRedirect("viewForms.jsp");
    }
  }

  /**
   * Handles post requests for servlet.
   *
   * @param request the request.
   * @param response the response.
   * @throws ServletException the exception to throw.
   * @throws IOException the exception to throw.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String dirName = request.getParameter("dirname");
    String filename = request.getParameter("filename");

    FormNodeP form = null;

    if (dirName == null)
    {
      dirName = "";
    }

    // With no filename parameter, the name comes from the request itself.
    if (filename == null)
    {
      filename = getFilename(request);
    }

    try
    {
      //read the submitted form from the request body
      form =
          IFSSingleton.getXFDL().readForm(request.getInputStream(), 8559624);

      //don't prepend submitted files with UIDs if they are already prepended
      if (filename.lastIndexOf("_pws_") == -1)
      {
        //prepend the file name with a unique identifier
        final UID uid = new UID();
        // The UID string contains colons, which many file systems reject in names.
        final String replaceFileName = uid.toString().replace(':', '_');
        filename = replaceFileName + "_pws_" + filename;
      }

      //keep the saved form inside the submissions directory
      final File target = new File(startingDir + submissionsDir + File.separator + filename);
      if (!isWithin(target, new File(startingDir + submissionsDir)))
      {
        throw new ServletException("File must be within the submissions directory.");
      }

      //write the form to the submissions directory
      form.writeForm(startingDir + submissionsDir + File.separator + filename, null,
          0);
    }
    catch (UWIException excep)
    {
      throw new ServletException("Could not save submitted form, reason:\n"
          + excep.getStackTraceString());
    }
    finally
    {
      if (form != null)
      {
        try
        {
          form.destroy(); //deallocates memory in the native layer
        }
        catch (UWIException excep)
        {
          throw new ServletException("Could not destroy form, reason:\n"
              + excep.getStackTraceString());
        }
      }

    }

    //redirect the request back to the directory listings page
    response.sendRedirect("viewForms.jsp?dirname=" + URLEncoder.encode(dirName));
  }

  /**
   * Returns whether the file lies in the base directory or below it.
   */
  private static boolean isWithin(File file, File base) throws IOException
  {
    // Both paths are canonical, so ".." and symbolic links are resolved first. The trailing
    // separator stops base "/forms" from matching "/forms2/x".
    final String basePath = base.getCanonicalPath();
    final String path = file.getCanonicalPath();
    final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

  /**
   * Prepopulates a form when it is opened.  This method fills in the
   * global custom:url option with a link back to this servlet that carries
   * the directory and file name the form was opened from.
   *
   * @param file the file to open.
   * @param request the request from the servlet.
   * @param dirName the directory where the file is retrieved from.
   * @param filename the file to prepopulate.
   * @return form the object retrieved.
   * @throws ServletException the exception to throw.
   * @throws IOException the exception to throw.
   */
  private FormNodeP prepopForm(File file, HttpServletRequest request, String dirName, String filename) throws ServletException, IOException
  {
    FileInputStream input = null;
    FormNodeP form = null;

    //open the form
    try
    {
      input = new FileInputStream(file);
    }
    catch (FileNotFoundException excep)
    {
      throw new ServletException("File '" + file.getName() + "' not found.");
    }

    try
    {
      form = IFSSingleton.getXFDL().readForm(input, 8559624);

      //modify the url so that it contains info about where the form was opened from
      final FormNodeP url;
      // The link is set only when the form defines the global custom:url option; other forms are
      // returned unchanged.
      if ((url = form.dereferenceEx(null, "global.global.custom:url", 
      0,
        65536, null)) != null)
      {
        final String uri = request.getRequestURI();
        // Keeps the last path segment, so "/app/FormHandler" gives "FormHandler", a link relative
        // to the current path.
        final String lastSegment = uri.substring(uri.lastIndexOf("/") + 1);

        url.setLiteral(lastSegment + "?dirname=" + URLEncoder.encode(dirName) + "&filename=" +
            URLEncoder.encode(filename));
      }
    }
    catch (UWIException excep)
    {
      //the caller never receives the form, so its memory is freed here
      if (form != null)
      {
        try
        {
          form.destroy();
        }
        catch (UWIException ignored)
        {
        }
      }
      throw new ServletException("Error Loading File '" + file.getName() + "', reason:/n"
          + excep.getStackTraceString());
    }
    finally
    {
      //close the input stream
      input.close();
    }
    return form;
  }
}
