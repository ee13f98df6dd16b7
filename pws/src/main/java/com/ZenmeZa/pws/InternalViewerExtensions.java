/*
 * Adds a set of "viewer" form functions to the form function-call system, each answering with a
 * fixed value or with nothing. Construction fetches the shared IFX object and passes it to
 * extensionInit, which builds the nested function-call object. That object's constructor registers
 * itself as an interface and then registers every function name under its own numeric id. Later
 * the function-call manager calls evaluate with one of those ids, and evaluate sets a constant
 * result literal or leaves the result alone.
 */
package com.ZenmeZa.pws;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.IFSUserDataHolder;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.ShortListHolder;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.ifx.ExtensionImplBase;
import com.ZenmeZa.ifx.IFX;
import com.ZenmeZa.xfdl.FormNodeP;
import com.ZenmeZa.xfdl.FunctionCallImplBase;
import com.ZenmeZa.xfdl.FunctionCallManager;

public class InternalViewerExtensions extends ExtensionImplBase
{
  private static final String INTERNALVIEWER_PACKAGE_NAME = "viewer";
  /**
   * Ids 1 to 4 belong to the capitalised function names and ids 5 to 8 to the lower-camel
   * spellings of the same functions; evaluate treats each such pair alike. Ids 9 to 11 exist only
   * in lower-camel form.
   */
  private static final int INTERNALVIEWER_MEASUREHEIGHT = 1;
  private static final int INTERNALVIEWER_GETHEIGHT = 2;
  private static final int INTERNALVIEWER_GETDEFAULTFILENAME = 3;
  private static final int INTERNALVIEWER_SETDEFAULTFILENAME = 4;
  private static final int INTERNALVIEWER_measureHeight = 5;
  private static final int INTERNALVIEWER_getHeight = 6;
  private static final int INTERNALVIEWER_getDefaultFilename = 7;
  private static final int INTERNALVIEWER_setDefaultFilename = 8;
  private static final int INTERNALVIEWER_getHelpMode = 9;
  private static final int INTERNALVIEWER_setHelpMode = 10;
  private static final int INTERNALVIEWER_setLogo = 11;

  /**
   * The argument is not read; the IFX comes from the singleton and goes straight to extensionInit.
   */
  public InternalViewerExtensions(String argument) throws UWIException
  {
    IFX ifx = IFSSingleton.getIFX();
    extensionInit(ifx);
  }

  public void extensionInit(IFX ifx) throws UWIException
  {
    // The new object is not kept in a field here; its constructor performs all the registration.
    new InternalViewerFunctionCall(ifx);
  }

  private static class InternalViewerFunctionCall extends FunctionCallImplBase
  {
    public InternalViewerFunctionCall(IFX ifx)
      throws UWIException
    {
      FunctionCallManager functionCallManager = IFSSingleton.getFunctionCallManager();
      // A missing manager throws before registerInterface runs, so nothing is registered in that
      // case.
      if (functionCallManager == null)
        throw new UWIException("Needed Function Call Manager");
      // The object is registered as a function-call interface, bound to the manager's default
      // listener, before any of the names below are registered.
      ifx.registerInterface(this, "com.uwi.xfdl.FunctionCall", 16843520, 16843520, 16777984, 0, null, functionCallManager.getDefaultListener());

      // Each call binds a name in the "viewer" package to the id that evaluate switches on, with
      // an argument signature string and a help description.
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "MeasureHeight", INTERNALVIEWER_MEASUREHEIGHT, 32, "S,SO,SO", 16777216, "Return height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "GetHeight", INTERNALVIEWER_GETHEIGHT, 32, "S,SO", 16777216, "Return current height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "GetDefaultFilename", INTERNALVIEWER_GETDEFAULTFILENAME, 32, "", 16777216, "Returns default name of currently activated form");

      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "SetDefaultFilename", INTERNALVIEWER_SETDEFAULTFILENAME, 32, "S", 16777216, "Sets Save/Mail default name of activated form");

      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "measureHeight", INTERNALVIEWER_measureHeight, 32, "S,SO,SO", 16777216, "Return height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "getHeight", INTERNALVIEWER_getHeight, 32, "S,SO", 16777216, "Return current height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "getDefaultFilename", INTERNALVIEWER_getDefaultFilename, 32, "", 16777216, "Returns default name of currently activated form");

      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "setDefaultFilename", INTERNALVIEWER_setDefaultFilename, 32, "S", 16777216, "Sets Save/Mail default name of activated form");

      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "getHelpMode", INTERNALVIEWER_getHelpMode, 32, "", 16777216, "Returns current help mode setting of viewer");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "setHelpMode", INTERNALVIEWER_setHelpMode, 32, "S", 16777216, "Sets or clears viewer help mode");
      functionCallManager.registerFunctionCall(this, INTERNALVIEWER_PACKAGE_NAME, "setLogo", INTERNALVIEWER_setLogo, 32, "S", 16777216, "Sets a given option equal to the binary data for the viewer logo");
    }

    /**
     * Any package other than "viewer" throws an error carrying the package name. Within the
     * package, only command 1 does work, commands 2 to 5 return without effect, and any other
     * command throws. Example: command 1 with id 9 (getHelpMode) sets the result literal to "off".
     */
    public void evaluate(String packageName, String functionName, int functionId, int functionInstance, short command, FormNodeP reference, FormNodeP loopReference, IFSUserDataHolder functionData, IFSUserDataHolder instanceData, FormNodeP[] arguments, FormNodeP result)
      throws UWIException
    {
      if (!INTERNALVIEWER_PACKAGE_NAME.equals(packageName))
        throw new UWIException(13701, packageName);
      switch (command) {
      case 1:
        // Only command 1 writes placeholder results; the other known commands need no work
        switch (functionId) {
        // The height and default-filename queries leave the result node untouched.
        case INTERNALVIEWER_MEASUREHEIGHT:
          break;
        case INTERNALVIEWER_GETHEIGHT:
          break;
        case INTERNALVIEWER_measureHeight:
          break;
        case INTERNALVIEWER_getHeight:
          break;
        case INTERNALVIEWER_GETDEFAULTFILENAME:
          break;
        case INTERNALVIEWER_getDefaultFilename:
          break;
        case INTERNALVIEWER_getHelpMode:
          result.setLiteralEx(null, "off");
          break;
        case INTERNALVIEWER_SETDEFAULTFILENAME:
        case INTERNALVIEWER_setDefaultFilename:
          // The setter functions answer with an empty string.
          result.setLiteralEx(null, "");
          break;
        case INTERNALVIEWER_setHelpMode:
          result.setLiteralEx(null, "");
          break;
        case INTERNALVIEWER_setLogo:
          result.setLiteralEx(null, "");
          break;
        default:
          // An id outside the eleven registered ones throws.
          throw new UWIException();
        }

      // When the inner switch completes, control falls through into this case and reaches its
      // break, so command 1 returns normally.
      case 2:
      case 3:
      case 4:
      case 5:
        break;
      default:
        throw new UWIException();
      }
    }

    /**
     * Fills none of the output holders; whatever they held on entry is left as it was.
     */
    public void help(String packageName, String functionName, int functionId, IFSUserDataHolder functionData, StringHolder quickDescription, StringHolder functionDescription, StringHolder sampleCode, StringListHolder argumentNames, StringListHolder argumentDescriptions, ShortListHolder argumentFlags, StringHolder returnDescription, ShortHolder returnFlag)
      throws UWIException
    {
    }
  }
}
