/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.fom.OMUtils;
import com.ZenmeZa.i18n.LocalizationManager;
import com.ZenmeZa.ifx.IFX;
import com.ZenmeZa.util.IdentifierFactory;
import com.ZenmeZa.xfdl.FunctionCallManager;
import com.ZenmeZa.xfdl.XFDL;

/**
 * Service locator: one shared instance of each engine service per process,
 * made on first use.
 */
public class IFSSingleton {

	private static IFX ifx;
	private static XFDL xfdl;
	private static MIMEManager mimeManager;
	private static LocalizationManager localizationManager;
	private static FunctionCallManager functionCallManager;
	private static IdentifierFactory identifierFactory;
	private static DictionaryManager dictionaryManager;
	private static OMUtils omUtils;

	private IFSSingleton() {
	}

	public static synchronized IFX getIFX() throws UWIException {
		if (ifx == null) {
			ifx = new IFX();
		}
		return ifx;
	}

	public static synchronized XFDL getXFDL() throws UWIException {
		if (xfdl == null) {
			xfdl = new XFDL();
		}
		return xfdl;
	}

	public static synchronized MIMEManager getMIMEManager() throws UWIException {
		if (mimeManager == null) {
			mimeManager = new MIMEManager();
		}
		return mimeManager;
	}

	public static synchronized LocalizationManager getLocalizationManager() throws UWIException {
		if (localizationManager == null) {
			localizationManager = new LocalizationManager();
		}
		return localizationManager;
	}

	public static synchronized FunctionCallManager getFunctionCallManager() throws UWIException {
		if (functionCallManager == null) {
			functionCallManager = new FunctionCallManager();
		}
		return functionCallManager;
	}

	public static synchronized IdentifierFactory getIdentifierFactory() throws UWIException {
		if (identifierFactory == null) {
			identifierFactory = new IdentifierFactory();
		}
		return identifierFactory;
	}

	public static synchronized DictionaryManager getDictionaryManager() throws UWIException {
		if (dictionaryManager == null) {
			dictionaryManager = new DictionaryManager();
		}
		return dictionaryManager;
	}

	public static synchronized OMUtils getOMUtils() throws UWIException {
		if (omUtils == null) {
			omUtils = new OMUtils();
		}
		return omUtils;
	}
}
