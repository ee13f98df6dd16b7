/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.IntHolder;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.StringDictionary;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.security.Certificate;
import com.ZenmeZa.security.Signature;

/**
 * The signature side of FormNodeP. The stand-in has no signing engine yet, so
 * a form never holds a signature made here: every answer below is the true
 * one for a form without signatures. Signing (certificates, signForm,
 * verification, locking) is added here when a signing engine comes in.
 */
final class FormSignatures {

	private FormSignatures() {
	}

	/** Signature held by a signature item; null = unsigned. */
	static Signature signatureOf(FormNodeP signatureItem) throws UWIException {
		return null;
	}

	/** Overall state of the form's signatures: 0 = all valid (none here). */
	static short verificationStatus(FormNodeP form) throws UWIException {
		return 0;
	}

	/** Verifies all signatures: 0 = none invalid or unverifiable. */
	static int verifyAll(FormNodeP form) throws UWIException {
		return 0;
	}

	/** Description of a signature item's signature; empty when it is unsigned. */
	static String demographics(FormNodeP form, FormNodeP signatureItem, ShortHolder status) throws UWIException {
		if (status != null) {
			status.value = 0;
		}
		return "";
	}

	/** Whether the node is covered by a signature. */
	static boolean isLocked(FormNodeP node) throws UWIException {
		return false;
	}

	/** Certificates a signature button can sign with. */
	static Certificate[] certificates(FormNodeP button) throws UWIException {
		return new Certificate[0];
	}

	static void sign(FormNodeP button, Certificate cert, StringDictionary params, IntHolder status)
			throws UWIException {
		throw new UWIException("No signing engine is available for signature button " + button.getReference());
	}

	/** Removes the signature held by a signature item (nothing to remove when unsigned). */
	static void delete(FormNodeP form, FormNodeP signatureItem) throws UWIException {
		if (signatureItem == null) {
			throw new UWIException("No signature item given");
		}
	}
}
