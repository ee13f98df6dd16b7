/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.ByteListHolder;
import com.ZenmeZa.error.UWIException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * The XFDL parser and node factory: reads forms (XFDL as XML, see
 * FormNodeP), creates options, converts base64 data, and knows which
 * options each item type takes.
 */
public class XFDL {

	public XFDL() {
	}

	/** Reads a form from a file; the flags are accepted and not needed here. */
	public FormNodeP readForm(String fileName, int flags) throws UWIException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(fileName));
			return FormDoc.parse(in).root();
		} catch (IOException e) {
			throw new UWIException("Cannot open the form " + fileName + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// read already done or failed
				}
			}
		}
	}

	/** Reads a form from a stream (left open); the flags are accepted and not needed here. */
	public FormNodeP readForm(InputStream in, int flags) throws UWIException {
		return FormDoc.parse(in).root();
	}

	/**
	 * Creates a node named identifier ("pf_boundbox", "custom:x") with the
	 * literal value (null: an empty container) placed relative to relativeTo:
	 * 1 = as its last child, 2 = after it, 3 = before it.
	 */
	public FormNodeP create(FormNodeP relativeTo, int where, Object p3, String value, Object p5, String identifier)
			throws UWIException {
		if (relativeTo == null || identifier == null) {
			throw new UWIException("create needs a relative node and an identifier");
		}
		FormDoc fd = relativeTo.form;
		Element parent = where == 1 ? relativeTo.element : FormDoc.parentElement(relativeTo.element);
		if (parent == null) {
			throw new UWIException("Cannot create a node beside the form");
		}
		Element e = fd.appendNamed(parent, identifier);
		if (value != null) {
			FormDoc.setText(e, value);
		}
		place(relativeTo, where, e);
		return fd.node(e);
	}

	/* Puts e relative to rel: 1 = last child, 2 = next sibling, 3 = previous sibling. */
	static void place(FormNodeP rel, int where, Element e) throws UWIException {
		Element target = rel.element;
		switch (where) {
		case 1:
			target.appendChild(e);
			break;
		case 2:
		case 3:
			if (FormDoc.parentElement(target) == null) {
				throw new UWIException("Cannot place a node beside the form");
			}
			target.getParentNode().insertBefore(e, where == 2 ? target.getNextSibling() : target);
			break;
		default:
			throw new UWIException("Unsupported placement " + where);
		}
	}

	/** Decodes the first length characters of base64 text. */
	public void decodeFromMemory(String encoded, int length, ByteListHolder out) throws UWIException {
		if (encoded == null) {
			throw new UWIException("Nothing to decode");
		}
		String data = length >= 0 && length < encoded.length() ? encoded.substring(0, length) : encoded;
		byte[] bytes = decode(data);
		if (out != null) {
			out.value = bytes;
		}
	}

	/** Decodes the base64 text of inFile into the binary file outFile. */
	public void decodeFromFile(String inFile, String outFile) throws UWIException {
		try {
			String text = new String(Files.readAllBytes(new File(inFile).toPath()), StandardCharsets.ISO_8859_1);
			Files.write(new File(outFile).toPath(), decode(text));
		} catch (IOException e) {
			throw new UWIException("Cannot decode " + inFile + " into " + outFile + ": " + e.getMessage(), e);
		}
	}

	/** Encodes the binary file inFile as base64 text into outFile. */
	public void encodeFromFile(String inFile, String outFile) throws UWIException {
		try {
			byte[] bytes = Files.readAllBytes(new File(inFile).toPath());
			Files.write(new File(outFile).toPath(),
					Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(bytes));
		} catch (IOException e) {
			throw new UWIException("Cannot encode " + inFile + " into " + outFile + ": " + e.getMessage(), e);
		}
	}

	static byte[] decode(String base64) throws UWIException {
		try {
			return Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new UWIException("Data is not valid base64: " + e.getMessage(), e);
		}
	}

	/** Whether item type itemTypeCode takes option optionCode. */
	public boolean validOption(Object p1, int itemTypeCode, Object p3, int optionCode) throws UWIException {
		return OptionTable.validOption(itemTypeCode, optionCode);
	}

	/** The same for a form of the given version. */
	public boolean validOptionByVersion(int formVersion, Object p2, int itemTypeCode, Object p4, int optionCode)
			throws UWIException {
		return OptionTable.validOptionByVersion(formVersion, itemTypeCode, optionCode);
	}
}
