/*
 * Describes a requested font by name, size, style flags, charset and form version, and resolves
 * its canonical and HTML names once at construction through getRealName. equals and hashCode use
 * the canonical name rather than the requested name, so different names that map to the same face
 * compare equal; FontList relies on this when it uses instances as cache keys.
 */
package com.ZenmeZa.pws.font;

public class XFDLFontProperties {
	private final String name, canonicalName, htmlName;
	private final int size;

	private final boolean bold, italic, underlined;
	private final int formVersion;
	private final String charset;

	public XFDLFontProperties(String fontName, int size, boolean bold, boolean italic, boolean underlined,
	                          String charset, int formVersion) {
		this.name = fontName;
		FontNames realNames = getRealName(name, size);
		this.canonicalName = realNames.canonicalName;
		// With no HTML name from getRealName, the canonical name is used.
		this.htmlName = realNames.htmlName == null ? canonicalName : realNames.htmlName;

		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.charset = charset;
		this.formVersion = formVersion;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof XFDLFontProperties)) {
			return false;
		}

		XFDLFontProperties other = (XFDLFontProperties)obj;
		// The requested name is not compared, so "Helvetica" and "Arial" with the same size and
		// style are equal. A null charset equals only another null charset.
		return size == other.size &&
		       bold == other.bold &&
		       italic == other.italic &&
		       underlined == other.underlined &&
		       formVersion == other.formVersion &&
		       canonicalName.equals(other.canonicalName) &&
		       ((charset == null && other.charset == null) || (charset != null && charset.equals(other.charset)));
	}

	public int hashCode() {
		// Only fields compared by equals are used, which keeps equal objects at equal hash codes.
		int sum = canonicalName.hashCode() + size + formVersion;

		if (charset != null) sum += charset.hashCode();
		if (italic) sum *= 19;
		if (underlined) sum *= 23;
		if (bold) sum *= 27;

		return sum;
	}

	public String toString() {
		return name + "|" + charset + "|" + size + "|i:" + italic + "|u:" + underlined + "|b:" + bold;
	}

	public boolean isItalic() {
		return italic;
	}

	String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public boolean isUnderlined() {
		return underlined;
	}

	public boolean isBold() {
		return bold;
	}

	public int getFormVersion() {
		return formVersion;
	}

	public String getCharset() {
		return charset;
	}

	public boolean isStyled() {
		return underlined || italic || bold;
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	public String getHTMLName() {
		return htmlName;
	}

	/**
	 * Names are lowercased and mapped by prefix to three faces. Examples: ("Times-Roman", 10)
	 * gives "times new roman" with no HTML name, and ("Verdana", 4) gives "arial" with HTML name
	 * "small fonts".
	 */
	static FontNames getRealName(String asked, int size) {
		String htmlName = null;
		String check = asked.toLowerCase();
		String realName = check;
		if (check.startsWith("courier")) {
			realName = "courier new";
		} else if (check.startsWith("helvetica")) {
			realName = "arial";
		} else if (check.startsWith("times") || check.startsWith("roman") || check.startsWith("palatino")) {
			realName = "times new roman";
		}

		// Sizes of 5 or less, including zero and negative sizes, switch to arial, except courier
		// new and the symbol, wingdings and zapfdingbats faces.
		if (size <= 5 && !realName.equals("courier new") && !realName.startsWith("symbol") &&
		    !realName.startsWith("wingdings") && !realName.startsWith("zapfdingbats")) {
			realName = "arial";
			htmlName = "small fonts";
		}

		return new FontNames(realName, htmlName);
	}
}
