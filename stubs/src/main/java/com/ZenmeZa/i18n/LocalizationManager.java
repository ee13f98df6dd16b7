/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.i18n;

import java.util.HashMap;

import com.ZenmeZa.StringsManager;
import com.ZenmeZa.error.UWIException;

/**
 * Message texts by numeric id. A text is taken from the registered locale
 * bundle, else from the callbacks registered with the StringsManager, else
 * (for the signature-status ids only) from this stand-in's own short texts.
 */
public class LocalizationManager {

	/*
	 * Signature.getStatus() flag -> message id, as asked for by the project
	 * (Translator.GetSignatureVerifyError). Its English string table holds
	 * none of these ids, so the stand-in answers them itself.
	 */
	private static final int[] STATUS_FLAGS = { 0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010,
			0x00000400, 0x00000800, 0x00000020, 0x00000040, 0x00001000, 0x00002000, 0x00004000, 0x00000080,
			0x00000200, 0x00000100, 0x00008000, 0x00020000, 0x00010000, 0x00040000, 0x00080000, 0x00100000,
			0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000, 0x04000000 };
	private static final int[] STATUS_IDS = { 0x34d7, 0x34d8, 0x34d9, 0x34f0, 0x34f1, 0x3615, 0x3616, 0x34f2,
			0x34db, 0x3617, 0x3618, 0x3619, 0x34da, 0x3514, 0x3515, 0x3516, 0x04d8, 0x035b, 0x04da, 0x04db, 0x04dc,
			0x04dd, 0x04f8, 0x066d, 0x0d89, 0x0d8a, 0x0d8b };
	/* Texts of the first flags, which the stand-in's signing (xfdl.FormSignatures) sets. */
	private static final String[] STATUS_TEXTS = {
			"The signature is invalid: the signed content of the form has changed since it was signed.",
			"The signature cannot be verified: its hash algorithm is not available.",
			"The signature is invalid: its signature data is missing or damaged." };

	private final StringsManager stringsManager;

	/* locale name -> LocaleBundle */
	private HashMap locales = new HashMap();

	/* the first locale registered; used when no locale is named */
	private LocaleBundle defaultLocale;

	public LocalizationManager(StringsManager stringsManager) {
		this.stringsManager = stringsManager;
	}

	/**
	 * Registers bundle under localeName; registering a name again replaces
	 * its bundle.
	 */
	public synchronized void registerLocale(String localeName, LocaleBundle bundle) throws UWIException {
		if (localeName == null || bundle == null) {
			throw new UWIException("registerLocale: locale name and bundle are required");
		}
		LocaleBundle old = (LocaleBundle) locales.put(localeName, bundle);
		if (defaultLocale == null || defaultLocale == old) {
			defaultLocale = bundle;
		}
	}

	/**
	 * The text of messageId in the named locale (null = the default locale),
	 * or null if no source knows the id.
	 */
	public String getString(String localeName, int messageId) throws UWIException {
		LocaleBundle bundle;
		synchronized (this) {
			bundle = localeName == null ? null : (LocaleBundle) locales.get(localeName);
			if (bundle == null) {
				bundle = defaultLocale;
			}
		}
		String text = null;
		if (bundle != null) {
			text = bundle.getString(messageId);
		}
		if (text == null && stringsManager != null) {
			text = stringsManager.lookupString(messageId);
		}
		if (text == null) {
			text = signatureStatusText(messageId);
		}
		return text;
	}

	private static String signatureStatusText(int messageId) {
		for (int i = 0; i < STATUS_IDS.length; i++) {
			if (STATUS_IDS[i] == messageId) {
				if (i < STATUS_TEXTS.length) {
					return STATUS_TEXTS[i];
				}
				return "The signature failed verification (status flag 0x"
						+ Integer.toHexString(STATUS_FLAGS[i]) + ").";
			}
		}
		return null;
	}
}
