/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.i18n;

import java.util.HashMap;

import com.ZenmeZa.error.UWIException;

/**
 * Message texts by numeric id. A text is taken from the registered locale
 * bundle, else (for the signature-status ids only) from this stand-in's own
 * short texts.
 */
public class LocalizationManager {

	/*
	 * Message ids that the project (Translator.GetSignatureVerifyError) asks
	 * for on the Signature.getStatus() flags 0x1, 0x2 and 0x4, the ones the
	 * stand-in's signing (xfdl.FormSignatures) sets. Its English string table
	 * holds none of these ids, so the stand-in answers them itself.
	 */
	private static final int[] STATUS_IDS = { 0x34d7, 0x34d8, 0x34d9 };
	private static final String[] STATUS_TEXTS = {
			"The signature is invalid: the signed content of the form has changed since it was signed.",
			"The signature cannot be verified: its hash algorithm is not available.",
			"The signature is invalid: its signature data is missing or damaged." };

	/* locale name -> LocaleBundle */
	private HashMap locales = new HashMap();

	/* the first locale registered; used when no locale is named */
	private LocaleBundle defaultLocale;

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
		if (text == null) {
			text = signatureStatusText(messageId);
		}
		return text;
	}

	private static String signatureStatusText(int messageId) {
		for (int i = 0; i < STATUS_IDS.length; i++) {
			if (STATUS_IDS[i] == messageId) {
				return STATUS_TEXTS[i];
			}
		}
		return null;
	}
}
