/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.IntHolder;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.StringDictionary;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.security.Certificate;
import com.ZenmeZa.security.Signature;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * A node of a form: the form itself (depth 0), a page (1), an item (2), an
 * option (3) or an option element / sub-option (4 and deeper). Each node is
 * an element of the form's XFDL held as a W3C DOM; there is exactly one
 * FormNodeP per element, so nodes can be compared with == and used as keys.
 *
 * XFDL computes are not evaluated: values stay as they are set, and the
 * change list holds the nodes whose value was set to a new one.
 */
public final class FormNodeP {

	final FormDoc form;
	final Element element;
	/* Per-node flag word; on a page bit 1 leaves the page out of the next write. */
	int flags;

	FormNodeP(FormDoc form, Element element) {
		this.form = form;
		this.element = element;
	}

	/* ---- navigation ---- */

	public FormNodeP getChildren() throws UWIException {
		return form.node(FormDoc.firstElement(element));
	}

	public FormNodeP getNext() throws UWIException {
		return form.node(FormDoc.nextElement(element));
	}

	public FormNodeP getPrevious() throws UWIException {
		return form.node(FormDoc.previousElement(element));
	}

	public FormNodeP getParent() throws UWIException {
		return form.node(FormDoc.parentElement(element));
	}

	public FormNodeP getTopNode() throws UWIException {
		return form.root();
	}

	public int getDepth() throws UWIException {
		return FormDoc.depth(element);
	}

	public short getRefCode() throws UWIException {
		return (short) References.refCode(form, element, FormDoc.depth(element));
	}

	/** "PAGE1", "PAGE1.FIELD1", "PAGE1.FIELD1.value", "PAGE1.FIELD1.size[0]"; "" for the form. */
	public String getReference() throws UWIException {
		int depth = FormDoc.depth(element);
		if (depth == 0) {
			return "";
		}
		String id = form.identifier(element, depth);
		if (depth == 1) {
			return id;
		}
		String parent = getParent().getReference();
		if (depth <= 3) {
			return parent + "." + id;
		}
		if (id == null) {
			int index = 0;
			for (Element e = FormDoc.previousElement(element); e != null; e = FormDoc.previousElement(e)) {
				index++;
			}
			id = Integer.toString(index);
		}
		return parent + "[" + id + "]";
	}

	/** Fills value (the literal) and identifier (SID or option name); the other holders are not used. */
	public void getInfoEx(StringHolder p1, StringHolder value, StringHolder p3, StringHolder identifier,
			StringHolder p5) throws UWIException {
		if (value != null) {
			value.value = FormDoc.literal(element);
		}
		if (identifier != null) {
			identifier.value = form.identifier(element, FormDoc.depth(element));
		}
	}

	/** XFDL version of the form as major<<24 | minor<<16 | patch<<8 (6.5 = 0x06050000). */
	public int getFormVersion() throws UWIException {
		String version = null;
		if (form.xfdlNS != null && form.xfdlNS.startsWith(FormDoc.XFDL_NS_START)) {
			version = form.xfdlNS.substring(FormDoc.XFDL_NS_START.length());
		}
		Element root = form.doc.getDocumentElement();
		if ((version == null || !Character.isDigit(version.charAt(0))) && root.hasAttribute("version")) {
			version = root.getAttribute("version");
		}
		if (version == null) {
			return 0;
		}
		String[] parts = version.trim().split("\\.");
		int result = 0;
		for (int i = 0; i < parts.length && i < 3; i++) {
			int n;
			try {
				n = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				break;
			}
			result |= (n & 0xFF) << (24 - 8 * i);
		}
		return result;
	}

	public String getReadMIMEType() throws UWIException {
		return form.readMimeType;
	}

	/* ---- references ---- */

	public FormNodeP dereference(String ref, int code, int flags) throws UWIException {
		return References.dereference(this, ref, code, flags);
	}

	public FormNodeP dereferenceEx(String scheme, String ref, int code, int flags, Object context)
			throws UWIException {
		return References.dereference(this, ref, code, flags);
	}

	/* ---- literals ---- */

	public String getLiteral() throws UWIException {
		return FormDoc.literal(element);
	}

	public String getLiteralEx(String charset) throws UWIException {
		return FormDoc.literal(element);
	}

	public String getLiteralByRef(String ref, int code) throws UWIException {
		return literalAt(ref, code);
	}

	public String getLiteralByRefEx(String scheme, String ref, int code, Object p4, Object p5)
			throws UWIException {
		return literalAt(ref, code);
	}

	private String literalAt(String ref, int code) throws UWIException {
		Element e = ref == null ? References.childByCode(form, element, code, false)
				: References.resolve(form, element, ref, 3, false);
		return e == null ? null : FormDoc.literal(e);
	}

	/** Literals of this node and its following siblings, joined with TAB. */
	public String buildTabbedList() throws UWIException {
		StringBuffer sb = new StringBuffer();
		for (Element e = element; e != null; e = FormDoc.nextElement(e)) {
			if (e != element) {
				sb.append('\t');
			}
			String lit = FormDoc.literal(e);
			if (lit != null) {
				sb.append(lit);
			}
		}
		return sb.toString();
	}

	/** The literal still encoded: encoding 1 = base64 (as a mimedata option holds it). */
	public void getLiteralWithEncoding(int encoding, StringHolder data, IntHolder length) throws UWIException {
		if (encoding != 1) {
			throw new UWIException("Unsupported literal encoding " + encoding);
		}
		String lit = FormDoc.literal(element);
		String encoded = null;
		if (lit != null) {
			if (isBase64Data()) {
				encoded = lit.replaceAll("\\s", "");
			} else {
				encoded = Base64.getEncoder().encodeToString(lit.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (data != null) {
			data.value = encoded;
		}
		if (length != null) {
			length.value = encoded == null ? 0 : encoded.length();
		}
	}

	private boolean isBase64Data() {
		return "base64".equalsIgnoreCase(element.getAttribute("encoding"))
				|| (FormDoc.depth(element) == 3 && References.refCode(form, element, 3) == XFDLNames.optionCode("mimedata"));
	}

	public void setLiteral(String value) throws UWIException {
		set(element, value);
	}

	public void setLiteralEx(String charset, String value) throws UWIException {
		set(element, value);
	}

	/** Sets the value at ref (or of this node's option with code); missing options are created. */
	public void setLiteralByRef(String ref, int code, String value) throws UWIException {
		set(References.target(this, ref, code), value);
	}

	public void setLiteralByRefEx(String scheme, String ref, int code, Object p4, Object p5, String value)
			throws UWIException {
		set(References.target(this, ref, code), value);
	}

	private void set(Element e, String value) throws UWIException {
		if (value == null) {
			value = "";
		}
		if (!value.equals(FormDoc.literal(e))) {
			FormDoc.setText(e, value);
			form.changed(e);
		}
	}

	/** The compute held by this node (its compute attribute), or null. */
	public String getComputation() throws UWIException {
		if (element.hasAttribute("compute")) {
			return element.getAttribute("compute");
		}
		if (form.xfdlNS != null && element.hasAttributeNS(form.xfdlNS, "compute")) {
			return element.getAttributeNS(form.xfdlNS, "compute");
		}
		return null;
	}

	/** The nodes whose value was set since the previous call (the first call starts the list). */
	public FormNodeP[] getChangeList() throws UWIException {
		return form.takeChanges();
	}

	/** Format check of an item's value: 0 = valid. */
	public int getFormatResult() throws UWIException {
		Element item = FormDoc.atDepth(element, 2);
		return item == null ? 0 : FormatCheck.check(form, item);
	}

	/* ---- attributes and flags ---- */

	/** Puts an XML attribute on this node's element (written out with the form). */
	public void setAttribute(String namespaceURI, String name, String value) throws UWIException {
		if (value == null) {
			element.removeAttributeNS(namespaceURI, name);
		} else {
			element.setAttributeNS(namespaceURI, name, value);
		}
	}

	public int getFlags() throws UWIException {
		return flags;
	}

	public void setFlags(int flags) throws UWIException {
		this.flags = flags;
	}

	/** The stand-in acts on no form-wide flag, so it keeps none. */
	public void setFormFlags(int flags) throws UWIException {
	}

	/**
	 * Marks what the next write with flag 0x80 transmits: what the trigger
	 * item's transmit options select, or everything without a trigger.
	 */
	public void markTransmitFlags(FormNodeP triggerItem, int flags, Object p3, Object p4) throws UWIException {
		form.transmitTrigger = triggerItem;
	}

	/* ---- writing ---- */

	/**
	 * Writes the form as XFDL (UTF-8 XML). flags 2 with a trigger item: the
	 * transmittal (what the trigger's transmit options select); flag 0x80:
	 * what markTransmitFlags marked; pages with flag bit 1 are left out.
	 */
	public void writeForm(OutputStream out, FormNodeP triggerItem, int flags) throws UWIException {
		FormWriter.write(form, out, triggerItem, flags);
	}

	public void writeForm(String fileName, FormNodeP triggerItem, int flags) throws UWIException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			FormWriter.write(form, out, triggerItem, flags);
			out.close();
			out = null;
		} catch (IOException e) {
			throw new UWIException("Cannot write the form to " + fileName + ": " + e.getMessage(), e);
		} finally {
			closeQuietly(out);
		}
	}

	/** Writes the form in the format mimeType names; XFDL and XML types are written as XFDL. */
	public void writeDocument(String fileName, FormNodeP p2, int flags, String mimeType, Object p5)
			throws UWIException {
		String type = mimeType == null ? "" : mimeType.trim().toLowerCase();
		int semicolon = type.indexOf(';');
		String base = semicolon < 0 ? type : type.substring(0, semicolon).trim();
		boolean xml = base.equals(FormDoc.MIME_TYPE) || base.equals("application/xml") || base.equals("text/xml")
				|| base.endsWith("+xml");
		if (!xml || type.indexOf("content-encoding") >= 0) {
			throw new UWIException("Unsupported save format: " + mimeType);
		}
		writeForm(fileName, null, flags);
	}

	private static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// already failing
			}
		}
	}

	/* ---- structure ---- */

	/** On the form: releases it. On any other node: removes the node and all below it. */
	public void destroy() throws UWIException {
		if (FormDoc.parentElement(element) == null) {
			form.release();
		} else {
			element.getParentNode().removeChild(element);
		}
	}

	/**
	 * Deep copy. relativeTo null (on the form): a new, independent form.
	 * Otherwise placed relative to relativeTo (also in another form):
	 * 1 = as its last child, 2 = after it, 3 = before it.
	 */
	public FormNodeP duplicate(FormNodeP relativeTo, int where, Object p3) throws UWIException {
		if (relativeTo == null) {
			if (FormDoc.parentElement(element) != null) {
				throw new UWIException("Only a whole form can be duplicated without a relative node");
			}
			FormDoc copy = new FormDoc((org.w3c.dom.Document) form.doc.cloneNode(true), form.readMimeType);
			return copy.root();
		}
		Element copy = (Element) relativeTo.form.doc.importNode(element, true);
		XFDL.place(relativeTo, where, copy);
		return relativeTo.form.node(copy);
	}

	/* ---- enclosures ---- */

	/**
	 * On a page: encloses the file as a new data item (options filename,
	 * mimetype, datagroup, mimedata in base64) and returns the item. A null
	 * itemSid takes the first free "DATAn".
	 */
	public FormNodeP encloseFile(String filePath, String mimeType, String dataGroup, String itemSid)
			throws UWIException {
		Element page = FormDoc.atDepth(element, 1);
		if (page == null) {
			throw new UWIException("Files are enclosed on a page");
		}
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			throw new UWIException("Cannot read the file to enclose: " + filePath, e);
		}
		String sid = itemSid;
		if (sid == null) {
			int n = 1;
			while (hasItem(page, "DATA" + n)) {
				n++;
			}
			sid = "DATA" + n;
		} else if (hasItem(page, sid)) {
			throw new UWIException("Item " + sid + " already exists on page " + page.getAttribute(FormDoc.SID));
		}
		Element item = form.newXFDLElement(page, "data");
		item.setAttribute(FormDoc.SID, sid);
		page.appendChild(item);
		FormDoc.setText(form.appendNamed(item, "filename"), new File(filePath).getName());
		if (mimeType != null) {
			FormDoc.setText(form.appendNamed(item, "mimetype"), mimeType);
		}
		if (dataGroup != null) {
			FormDoc.setText(form.appendNamed(form.appendNamed(item, "datagroup"), FormDoc.ARRAY_ELEMENT), dataGroup);
		}
		Element mimedata = form.appendNamed(item, "mimedata");
		mimedata.setAttribute("encoding", "base64");
		FormDoc.setText(mimedata, Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes));
		return form.node(item);
	}

	private static boolean hasItem(Element page, String sid) {
		for (Element e = FormDoc.firstElement(page); e != null; e = FormDoc.nextElement(e)) {
			if (sid.equals(e.getAttribute(FormDoc.SID))) {
				return true;
			}
		}
		return false;
	}

	/** On a mimedata option: writes its decoded data to path. */
	public void extractFile(String path) throws UWIException {
		String lit = FormDoc.literal(element);
		byte[] bytes = XFDL.decode(lit == null ? "" : lit);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			out.write(bytes);
			out.close();
			out = null;
		} catch (IOException e) {
			throw new UWIException("Cannot write the enclosed file to " + path, e);
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * On a data item: takes it out of the datagroup; the item goes when no
	 * datagroup is left, or at once when dataGroup is null.
	 */
	public void removeEnclosure(String dataGroup) throws UWIException {
		if (FormDoc.depth(element) != 2) {
			throw new UWIException("removeEnclosure is called on an enclosure item");
		}
		if (dataGroup != null) {
			Element groups = References.childByCode(form, element, XFDLNames.optionCode("datagroup"), false);
			if (groups != null) {
				Element g = FormDoc.firstElement(groups);
				while (g != null) {
					Element next = FormDoc.nextElement(g);
					String lit = FormDoc.literal(g);
					if (lit != null && dataGroup.equals(lit.trim())) {
						groups.removeChild(g);
					}
					g = next;
				}
				if (FormDoc.firstElement(groups) != null) {
					return;
				}
			}
		}
		destroy();
	}

	/* ---- signatures (see FormSignatures) ---- */

	public Signature getSignature() throws UWIException {
		return FormSignatures.signatureOf(this);
	}

	public short getSignatureVerificationStatus() throws UWIException {
		return FormSignatures.verificationStatus(this);
	}

	public int verifyAllSignatures(boolean showUI) throws UWIException {
		return FormSignatures.verifyAll(this);
	}

	public String getSignatureDemographics(FormNodeP signatureItem, boolean withStatus, ShortHolder status)
			throws UWIException {
		return FormSignatures.demographics(this, signatureItem, withStatus, status);
	}

	public boolean isLockedBySignature(boolean p) throws UWIException {
		return FormSignatures.isLocked(this);
	}

	public Certificate[] getCertificateList(Object p1, Object p2) throws UWIException {
		return FormSignatures.certificates(this);
	}

	public void signForm(Certificate certificate, StringDictionary parameters, IntHolder status)
			throws UWIException {
		FormSignatures.sign(this, certificate, parameters, status);
	}

	public void deleteSignature(FormNodeP signatureItem) throws UWIException {
		FormSignatures.delete(this, signatureItem);
	}
}
