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

  public InternalViewerExtensions(String argument) throws UWIException
  {
    IFX ifx = IFSSingleton.getIFX();
    extensionInit(ifx);
  }

  public void extensionInit(IFX ifx) throws UWIException
  {
    new InternalViewerFunctionCall(ifx);
  }

  private static class InternalViewerFunctionCall extends FunctionCallImplBase
  {
    public InternalViewerFunctionCall(IFX ifx)
      throws UWIException
    {
      FunctionCallManager functionCallManager = IFSSingleton.getFunctionCallManager();
      if (functionCallManager == null)
        throw new UWIException("Needed Function Call Manager");
      ifx.registerInterface(this, "com.uwi.xfdl.FunctionCall", 16843520, 16843520, 16777984, 0, null, functionCallManager.getDefaultListener());

      functionCallManager.registerFunctionCall(this, "viewer", "MeasureHeight", 1, 32, "S,SO,SO", 16777216, "Return height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, "viewer", "GetHeight", 2, 32, "S,SO", 16777216, "Return current height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, "viewer", "GetDefaultFilename", 3, 32, "", 16777216, "Returns default name of currently activated form");

      functionCallManager.registerFunctionCall(this, "viewer", "SetDefaultFilename", 4, 32, "S", 16777216, "Sets Save/Mail default name of activated form");

      functionCallManager.registerFunctionCall(this, "viewer", "measureHeight", 5, 32, "S,SO,SO", 16777216, "Return height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, "viewer", "getHeight", 6, 32, "S,SO", 16777216, "Return current height of item in pixels or chars");
      functionCallManager.registerFunctionCall(this, "viewer", "getDefaultFilename", 7, 32, "", 16777216, "Returns default name of currently activated form");

      functionCallManager.registerFunctionCall(this, "viewer", "setDefaultFilename", 8, 32, "S", 16777216, "Sets Save/Mail default name of activated form");

      functionCallManager.registerFunctionCall(this, "viewer", "getHelpMode", 9, 32, "", 16777216, "Returns current help mode setting of viewer");
      functionCallManager.registerFunctionCall(this, "viewer", "setHelpMode", 10, 32, "S", 16777216, "Sets or clears viewer help mode");
      functionCallManager.registerFunctionCall(this, "viewer", "setLogo", 11, 32, "S", 16777216, "Sets a given option equal to the binary data for the viewer logo");
    }

    public void evaluate(String packageName, String functionName, int functionId, int functionInstance, short command, FormNodeP reference, FormNodeP loopReference, IFSUserDataHolder functionData, IFSUserDataHolder instanceData, FormNodeP[] arguments, FormNodeP result)
      throws UWIException
    {
      if (!"viewer".equals(packageName))
        throw new UWIException(13701, packageName);
      switch (command) {
      case 1:
        // Only command 1 writes placeholder results; the other known commands need no work
        switch (functionId) {
        case 1:
          break;
        case 2:
          break;
        case 5:
          break;
        case 6:
          break;
        case 3:
          break;
        case 7:
          break;
        case 9:
          result.setLiteralEx(null, "off");
          break;
        case 4:
        case 8:
          result.setLiteralEx(null, "");
          break;
        case 10:
          result.setLiteralEx(null, "");
          break;
        case 11:
          result.setLiteralEx(null, "");
          break;
        default:
          throw new UWIException();
        }

      case 2:
      case 3:
      case 4:
      case 5:
        break;
      default:
        throw new UWIException();
      }
    }

    public void help(String packageName, String functionName, int functionId, IFSUserDataHolder functionData, StringHolder quickDescription, StringHolder functionDescription, StringHolder sampleCode, StringListHolder argumentNames, StringListHolder argumentDescriptions, ShortListHolder argumentFlags, StringHolder returnDescription, ShortHolder returnFlag)
      throws UWIException
    {
    }
  }
}
