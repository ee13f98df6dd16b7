/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.IntHolder;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.StringDictionary;
import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.security.Certificate;
import com.ZenmeZa.security.SecurityEngine;
import com.ZenmeZa.security.SecurityEngineFactory;
import com.ZenmeZa.security.Signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The signature side of FormNodeP, with one signing engine, ClickWrap: the
 * signer accepts a text and answers the ceremony's questions; there is no
 * certificate authority and no key, only a digest of what is signed.
 *
 * A signature button (a button of type "signature") names its signature
 * item in its signature option and the engine in the engine parameter of
 * its signformat. Signing puts the signature into that item (made at the
 * end of the page when missing):
 *   copies of the button's signformat and filter options (signpagerefs,
 *   signitemrefs, signitems, signgroups, signdatagroups, signoptions,
 *   signoptionrefs), so what is covered is fixed when the signature is made;
 *   signer: who signed (the first answer given);
 *   mimedata (base64): the record, java.util.Properties text with engine,
 *   signer, signtime (seconds), button (its reference), answer1..answer5,
 *   hashalgorithm and digest (base64).
 * A signature item holds a signature while it has a mimedata option;
 * deleting the signature removes the item.
 *
 * Covered is what the filters let through (each holds "keep" or "omit" and
 * the names it applies to; a filter that is absent lets everything through)
 * except the signature item itself and the button that made it, which stays
 * free to show and delete its signature. The form-global page and the page
 * global items pass the page and item filters. The digest runs over the
 * covered pages (SID), items (type, SID) and options (whole element: names,
 * attributes, text) in document order; verification recomputes it.
 */
final class FormSignatures {

	static final String ENGINE_CLICKWRAP = "ClickWrap";
	static final String HASH_ALGORITHM = "SHA-256";

	/*
	 * Signature.getStatus() bits; the texts Translator.GetSignatureVerifyError
	 * asks for (ids 0x34d7..0x34d9) are in LocalizationManager.
	 */
	static final int STATUS_CHANGED = 0x1;
	static final int STATUS_NO_ALGORITHM = 0x2;
	static final int STATUS_DAMAGED = 0x4;

	private static final String[] COPIED_OPTIONS = { "signformat", "signpagerefs", "signitemrefs", "signitems",
			"signgroups", "signdatagroups", "signoptions", "signoptionrefs" };
	private static final String SECTION_END = "\r\n\r\n";

	private FormSignatures() {
	}

	/** Signature held by a signature item; null = unsigned (or not a signature item). */
	static Signature signatureOf(FormNodeP item) throws UWIException {
		if (!isSignatureItem(item.element) || mimedata(item.form, item.element) == null) {
			return null;
		}
		return new FormSignature(item);
	}

	/** The form's signatures verified: 0 = all valid (or none), -1 = one invalid, -2 = one unverifiable. */
	static short verificationStatus(FormNodeP form) throws UWIException {
		return (short) verifyAll(form);
	}

	static int verifyAll(FormNodeP form) throws UWIException {
		List items = signedItems(form.form);
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			int r = result(status(form.form, (Element) items.get(i)));
			if (r == -1) {
				return -1;
			}
			if (r == -2) {
				result = -2;
			}
		}
		return result;
	}

	private static int result(int status) {
		if (status == 0) {
			return 0;
		}
		return (status & ~STATUS_NO_ALGORITHM) != 0 ? -1 : -2;
	}

	/**
	 * Description of a signature item's signature ("" when unsigned):
	 * sections ended by an empty line, "Signature is VALID|INVALID|UNVERIFIABLE"
	 * first when withStatus, then "Signer:   ", "CSP:   ", "Hash Algorithm:   "
	 * and "Additional Information:" (sign time, questions and answers) last.
	 * status gets the verification result (0, -1, -2).
	 */
	static String demographics(FormNodeP form, FormNodeP signatureItem, boolean withStatus, ShortHolder status)
			throws UWIException {
		if (status != null) {
			status.value = 0;
		}
		if (signatureItem == null) {
			throw new UWIException("No signature item given");
		}
		FormDoc fd = signatureItem.form;
		Element item = signatureItem.element;
		if (!isSignatureItem(item) || mimedata(fd, item) == null) {
			return "";
		}
		int r = result(status(fd, item));
		if (status != null) {
			status.value = (short) r;
		}
		StringBuffer sb = new StringBuffer();
		if (withStatus) {
			sb.append(r == 0 ? "Signature is VALID" : (r == -2 ? "Signature is UNVERIFIABLE" : "Signature is INVALID"));
			sb.append(SECTION_END);
		}
		Properties rec = record(fd, item);
		if (rec == null) {
			return sb.toString();
		}
		section(sb, "Signer:   ", rec.getProperty("signer"));
		section(sb, "CSP:   ", rec.getProperty("engine"));
		section(sb, "Hash Algorithm:   ", rec.getProperty("hashalgorithm"));
		sb.append("Additional Information:").append(SECTION_END);
		String time = rec.getProperty("signtime");
		if (time != null) {
			try {
				Date signed = new Date(Long.parseLong(time) * 1000);
				sb.append("Signed: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(signed))
						.append("\r\n");
			} catch (NumberFormatException e) {
				sb.append("Signed: ").append(time).append("\r\n");
			}
		}
		String format = optionLiteral(fd, item, "signformat");
		for (int i = 1; i <= 5; i++) {
			String answer = rec.getProperty("answer" + i);
			if (answer != null) {
				String question = format == null ? null : formatParameter(format, "question" + i + "Text");
				if (question == null || question.trim().length() == 0) {
					question = "Answer " + i + ":";
				}
				sb.append(question.trim()).append(' ').append(answer).append("\r\n");
			}
		}
		return sb.toString();
	}

	private static void section(StringBuffer sb, String marker, String value) {
		if (value != null) {
			sb.append(marker).append(oneLine(value)).append(SECTION_END);
		}
	}

	private static String oneLine(String s) {
		return s.trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
	}

	/** Whether the node is covered by a signature on the form. */
	static boolean isLocked(FormNodeP node) throws UWIException {
		FormDoc fd = node.form;
		if (FormDoc.depth(node.element) == 0) {
			return false;
		}
		List items = signedItems(fd);
		for (int i = 0; i < items.size(); i++) {
			if (coverage(fd, (Element) items.get(i)).covers(node.element)) {
				return true;
			}
		}
		return false;
	}

	/** Certificates a signature button can sign with: one ClickWrap certificate when its signformat names ClickWrap. */
	static Certificate[] certificates(FormNodeP button) throws UWIException {
		if (isSignatureButton(button.form, button.element)
				&& ENGINE_CLICKWRAP.equalsIgnoreCase(engineOf(button.form, button.element))) {
			return new Certificate[] { new ClickWrapCertificate() };
		}
		return new Certificate[0];
	}

	/**
	 * Signs with a ClickWrap certificate. params: SignTime (seconds since
	 * 1970; now when absent), Answer1Text..Answer5Text; SkipDialog is moot
	 * (the stand-in shows no dialog).
	 */
	static void sign(FormNodeP buttonNode, Certificate cert, StringDictionary params, IntHolder status)
			throws UWIException {
		FormDoc fd = buttonNode.form;
		Element button = buttonNode.element;
		String buttonRef = buttonNode.getReference();
		if (!isSignatureButton(fd, button)) {
			throw new UWIException(buttonRef + " is not a signature button");
		}
		if (!(cert instanceof ClickWrapCertificate) || !ENGINE_CLICKWRAP.equalsIgnoreCase(engineOf(fd, button))) {
			throw new UWIException("The certificate does not belong to the signing engine of " + buttonRef);
		}
		String sigRef = optionLiteral(fd, button, "signature");
		if (sigRef == null || sigRef.trim().length() == 0) {
			throw new UWIException("Signature button " + buttonRef + " names no signature item");
		}
		sigRef = sigRef.trim();
		if (sigRef.indexOf('.') < 0) {
			sigRef = FormDoc.pageSID(button) + "." + sigRef;
		}
		long signTime = System.currentTimeMillis() / 1000;
		String[] answers = new String[5];
		if (params != null) {
			String t = params.getStringItem("SignTime");
			if (t != null) {
				try {
					signTime = Long.parseLong(t.trim());
				} catch (NumberFormatException e) {
					throw new UWIException("SignTime is not a number of seconds: " + t);
				}
			}
			for (int i = 0; i < answers.length; i++) {
				answers[i] = params.getStringItem("Answer" + (i + 1) + "Text");
			}
		}
		String signer = null;
		for (int i = 0; i < answers.length && signer == null; i++) {
			if (answers[i] != null && answers[i].trim().length() > 0) {
				signer = oneLine(answers[i]);
			}
		}
		if (signer == null) {
			signer = "Anonymous";
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(HASH_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new UWIException("The hash algorithm " + HASH_ALGORITHM + " is not available", e);
		}

		Element root = fd.doc.getDocumentElement();
		Element item = References.resolve(fd, root, sigRef, 2, false);
		if (item == null) {
			int dot = sigRef.indexOf('.');
			Element page = References.resolve(fd, root, sigRef.substring(0, dot), 1, false);
			if (page == null) {
				throw new UWIException("No page for signature item " + sigRef);
			}
			item = fd.newXFDLElement(page, "signature");
			item.setAttribute(FormDoc.SID, sigRef.substring(dot + 1));
			page.appendChild(item);
		} else if (!isSignatureItem(item)) {
			throw new UWIException(sigRef + " is not a signature item");
		} else if (mimedata(fd, item) != null) {
			throw new UWIException("Signature item " + sigRef + " is already signed");
		}

		for (int i = 0; i < COPIED_OPTIONS.length; i++) {
			Element old = option(fd, item, COPIED_OPTIONS[i]);
			if (old != null) {
				item.removeChild(old);
			}
			Element src = option(fd, button, COPIED_OPTIONS[i]);
			if (src != null) {
				item.appendChild(src.cloneNode(true));
			}
		}
		Element signerOption = option(fd, item, "signer");
		if (signerOption == null) {
			signerOption = fd.appendNamed(item, "signer");
		}
		FormDoc.setText(signerOption, signer);

		Properties rec = new Properties();
		rec.setProperty("engine", ENGINE_CLICKWRAP);
		rec.setProperty("signer", signer);
		rec.setProperty("signtime", Long.toString(signTime));
		rec.setProperty("button", buttonRef);
		for (int i = 0; i < answers.length; i++) {
			if (answers[i] != null) {
				rec.setProperty("answer" + (i + 1), answers[i]);
			}
		}
		rec.setProperty("hashalgorithm", HASH_ALGORITHM);
		rec.setProperty("digest",
				Base64.getEncoder().encodeToString(digest(fd, new Coverage(fd, item, button), md)));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Writer w = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
			rec.store(w, null);
			w.flush();
		} catch (IOException e) {
			throw new UWIException("Cannot write the signature record", e);
		}
		Element data = option(fd, item, "mimedata");
		if (data == null) {
			data = fd.appendNamed(item, "mimedata");
		}
		data.setAttribute("encoding", "base64");
		FormDoc.setText(data, Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes.toByteArray()));
		if (status != null) {
			status.value = 0;
		}
	}

	/** Removes the signature: the signature item that holds it goes. */
	static void delete(FormNodeP form, FormNodeP signatureItem) throws UWIException {
		if (signatureItem == null) {
			throw new UWIException("No signature item given");
		}
		if (signatureItem.form != form.form || !isSignatureItem(signatureItem.element)) {
			throw new UWIException(signatureItem.getReference() + " is not a signature item of this form");
		}
		signatureItem.destroy();
	}

	/* ---- verification ---- */

	/** Signature.getStatus() bits of a signed item: 0 = valid. */
	static int status(FormDoc fd, Element item) throws UWIException {
		Properties rec = record(fd, item);
		String algorithm = rec == null ? null : rec.getProperty("hashalgorithm");
		String stored = rec == null ? null : rec.getProperty("digest");
		if (algorithm == null || stored == null) {
			return STATUS_DAMAGED;
		}
		byte[] expected;
		try {
			expected = Base64.getDecoder().decode(stored.trim());
		} catch (IllegalArgumentException e) {
			return STATUS_DAMAGED;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			return STATUS_NO_ALGORITHM;
		}
		byte[] actual = digest(fd, coverage(fd, item), md);
		return MessageDigest.isEqual(expected, actual) ? 0 : STATUS_CHANGED;
	}

	/* The record in a signature item's mimedata; null if absent or unreadable. */
	private static Properties record(FormDoc fd, Element item) {
		String data = mimedata(fd, item);
		if (data == null) {
			return null;
		}
		Properties rec = new Properties();
		try {
			byte[] bytes = XFDL.decode(data);
			rec.load(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
		} catch (UWIException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		return rec;
	}

	private static Coverage coverage(FormDoc fd, Element item) throws UWIException {
		Properties rec = record(fd, item);
		String buttonRef = rec == null ? null : rec.getProperty("button");
		Element button = null;
		if (buttonRef != null && buttonRef.length() > 0) {
			button = References.resolve(fd, fd.doc.getDocumentElement(), buttonRef, 2, false);
		}
		return new Coverage(fd, item, button);
	}

	private static byte[] digest(FormDoc fd, Coverage cov, MessageDigest md) {
		md.reset();
		for (Element page = FormDoc.firstElement(fd.doc.getDocumentElement()); page != null;
				page = FormDoc.nextElement(page)) {
			if (!cov.pagePasses(page)) {
				continue;
			}
			put(md, "page");
			put(md, page.getAttribute(FormDoc.SID));
			for (Element item = FormDoc.firstElement(page); item != null; item = FormDoc.nextElement(item)) {
				if (!cov.itemPasses(item)) {
					continue;
				}
				put(md, "item");
				put(md, item.getNamespaceURI());
				put(md, FormDoc.localName(item));
				put(md, item.getAttribute(FormDoc.SID));
				for (Element opt = FormDoc.firstElement(item); opt != null; opt = FormDoc.nextElement(opt)) {
					if (cov.optionPasses(item, opt)) {
						element(md, opt);
					}
				}
			}
		}
		return md.digest();
	}

	/* An option or deeper element: name, attributes (not namespace declarations), text, elements. */
	private static void element(MessageDigest md, Element e) {
		put(md, "<");
		put(md, e.getNamespaceURI());
		put(md, FormDoc.localName(e));
		Map attrs = new TreeMap();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (!FormDoc.XMLNS_NS.equals(a.getNamespaceURI())) {
				String ns = a.getNamespaceURI();
				String local = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
				attrs.put((ns == null ? "" : "{" + ns + "}") + local, a.getValue());
			}
		}
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			put(md, "@");
			put(md, (String) en.getKey());
			put(md, (String) en.getValue());
		}
		String text = FormDoc.literal(e);
		Element child = FormDoc.firstElement(e);
		// as read back, whitespace between elements is layout, not text
		if (text != null && !(child != null && text.trim().length() == 0)) {
			put(md, "#");
			put(md, text);
		}
		for (; child != null; child = FormDoc.nextElement(child)) {
			element(md, child);
		}
		put(md, ">");
	}

	private static void put(MessageDigest md, String s) {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		md.update(new byte[] { (byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8),
				(byte) b.length });
		md.update(b);
	}

	/* ---- form helpers ---- */

	private static boolean isSignatureItem(Element e) {
		return FormDoc.depth(e) == 2 && References.itemCode(e) == XFDLNames.itemCode("signature");
	}

	private static boolean isSignatureButton(FormDoc fd, Element e) {
		if (FormDoc.depth(e) != 2 || References.itemCode(e) != XFDLNames.itemCode("button")) {
			return false;
		}
		String type = optionLiteral(fd, e, "type");
		return type != null && type.trim().equals("signature");
	}

	/* The engine parameter of the button's signformat, or null. */
	private static String engineOf(FormDoc fd, Element button) throws UWIException {
		String format = optionLiteral(fd, button, "signformat");
		return format == null ? null : formatParameter(format, "engine");
	}

	private static String formatParameter(String format, String key) throws UWIException {
		StringListHolder keys = new StringListHolder();
		StringListHolder values = new StringListHolder();
		IFSSingleton.getMIMEManager().breakIntoParts(format, null, null, keys, values);
		for (int i = 0; keys.value != null && i < keys.value.length; i++) {
			if (keys.value[i].equalsIgnoreCase(key)) {
				return values.value[i];
			}
		}
		return null;
	}

	private static List signedItems(FormDoc fd) {
		List result = new ArrayList();
		for (Element page = FormDoc.firstElement(fd.doc.getDocumentElement()); page != null;
				page = FormDoc.nextElement(page)) {
			for (Element item = FormDoc.firstElement(page); item != null; item = FormDoc.nextElement(item)) {
				if (isSignatureItem(item) && mimedata(fd, item) != null) {
					result.add(item);
				}
			}
		}
		return result;
	}

	private static String mimedata(FormDoc fd, Element item) {
		String data = optionLiteral(fd, item, "mimedata");
		return data == null || data.trim().length() == 0 ? null : data;
	}

	private static Element option(FormDoc fd, Element item, String name) {
		for (Element c = FormDoc.firstElement(item); c != null; c = FormDoc.nextElement(c)) {
			if (fd.nameMatches(c, name)) {
				return c;
			}
		}
		return null;
	}

	private static String optionLiteral(FormDoc fd, Element item, String name) {
		Element e = option(fd, item, name);
		return e == null ? null : FormDoc.literal(e);
	}

	/**
	 * What one signature covers, from the filter options held by its
	 * signature item. Bare item SIDs, group names and "ITEM.option" refs in
	 * the filters are on the page of the signing button.
	 */
	private static final class Coverage {
		private final FormDoc fd;
		private final Element sigItem;
		private final Element button;
		private final List pages;
		private final List itemRefs;
		private final List itemTypes;
		private final List groups;
		private final List dataGroups;
		private final List options;
		private final List optionRefs;

		Coverage(FormDoc fd, Element sigItem, Element button) {
			this.fd = fd;
			this.sigItem = sigItem;
			this.button = button;
			String page = FormDoc.pageSID(button != null ? button : sigItem);
			pages = rule("signpagerefs", page, -1);
			itemRefs = rule("signitemrefs", page, 0);
			itemTypes = rule("signitems", page, -1);
			groups = rule("signgroups", page, 0);
			dataGroups = rule("signdatagroups", page, -1);
			options = rule("signoptions", page, -1);
			optionRefs = rule("signoptionrefs", page, 1);
		}

		/*
		 * [Boolean keep, Set names] of a filter option, or null without it.
		 * Names with bareDots dots get the button's page in front.
		 */
		private List rule(String optionName, String page, int bareDots) {
			Element opt = option(fd, sigItem, optionName);
			if (opt == null) {
				return null;
			}
			Set names = new HashSet();
			collect(opt, names);
			boolean keep = !names.remove("omit");
			names.remove("keep");
			if (bareDots >= 0) {
				Set qualified = new HashSet();
				for (Iterator it = names.iterator(); it.hasNext();) {
					String n = (String) it.next();
					qualified.add(dots(n) == bareDots ? page + "." + n : n);
				}
				names = qualified;
			}
			List result = new ArrayList();
			result.add(Boolean.valueOf(keep));
			result.add(names);
			return result;
		}

		private static void collect(Element e, Set names) {
			for (Element c = FormDoc.firstElement(e); c != null; c = FormDoc.nextElement(c)) {
				String lit = FormDoc.literal(c);
				if (lit == null) {
					collect(c, names);
				} else if (lit.trim().length() > 0) {
					names.add(lit.trim());
				}
			}
		}

		private static int dots(String s) {
			int n = 0;
			for (int i = s.indexOf('.'); i >= 0; i = s.indexOf('.', i + 1)) {
				n++;
			}
			return n;
		}

		private static boolean excluded(List rule, String name) {
			if (rule == null) {
				return false;
			}
			boolean keep = ((Boolean) rule.get(0)).booleanValue();
			return ((Set) rule.get(1)).contains(name) != keep;
		}

		boolean covers(Element e) {
			int depth = FormDoc.depth(e);
			if (depth == 0 || !pagePasses(FormDoc.atDepth(e, 1))) {
				return false;
			}
			if (depth == 1) {
				return true;
			}
			Element item = FormDoc.atDepth(e, 2);
			if (!itemPasses(item)) {
				return false;
			}
			return depth == 2 || optionPasses(item, FormDoc.atDepth(e, 3));
		}

		boolean pagePasses(Element page) {
			String sid = page.getAttribute(FormDoc.SID);
			return FormDoc.GLOBAL.equals(sid) || !excluded(pages, sid);
		}

		boolean itemPasses(Element item) {
			if (item == sigItem || item == button || !pagePasses(FormDoc.atDepth(item, 1))) {
				return false;
			}
			if (FormDoc.GLOBAL.equals(FormDoc.localName(item))) {
				return true;
			}
			String page = FormDoc.pageSID(item);
			if (excluded(itemRefs, page + "." + item.getAttribute(FormDoc.SID))
					|| excluded(itemTypes, FormDoc.localName(item))) {
				return false;
			}
			if (groups != null) {
				String group = optionLiteral(fd, item, "group");
				group = group == null || group.trim().length() == 0 ? "" : group.trim();
				if (group.length() > 0 && group.indexOf('.') < 0) {
					group = page + "." + group;
				}
				if (excluded(groups, group)) {
					return false;
				}
			}
			if (dataGroups != null && References.itemCode(item) == XFDLNames.ITEM_DATA) {
				Set own = new HashSet();
				Element dg = option(fd, item, "datagroup");
				if (dg != null) {
					collect(dg, own);
				}
				own.retainAll((Set) dataGroups.get(1));
				if (own.isEmpty() == ((Boolean) dataGroups.get(0)).booleanValue()) {
					return false;
				}
			}
			return true;
		}

		boolean optionPasses(Element item, Element option) {
			String name = fd.identifier(option, 3);
			return !excluded(options, name)
					&& !excluded(optionRefs, FormDoc.pageSID(item) + "." + item.getAttribute(FormDoc.SID) + "." + name);
		}
	}

	/** A signature held by a signature item; its status is verified when asked. */
	private static final class FormSignature implements Signature {
		private final FormNodeP item;

		FormSignature(FormNodeP item) {
			this.item = item;
		}

		public int getStatus() throws UWIException {
			return status(item.form, item.element);
		}

		public SecurityEngine getEngine() throws UWIException {
			Properties rec = record(item.form, item.element);
			String name = rec == null ? null : rec.getProperty("engine");
			return name == null ? null : new Engine(name);
		}
	}

	/** A signing engine, also its own factory (the factory only gives the name). */
	private static final class Engine implements SecurityEngine, SecurityEngineFactory {
		private final String name;

		Engine(String name) {
			this.name = name;
		}

		public SecurityEngineFactory getSecurityEngineFactory() throws UWIException {
			return this;
		}

		public String getName() throws UWIException {
			return name;
		}
	}

	/** The ClickWrap engine's certificate: no identity of its own; the signer is named by the answers. */
	private static final class ClickWrapCertificate implements Certificate {
	}
}
