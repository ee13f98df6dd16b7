/*
 * Defines integer codes that name XFDL item types and options, so that a search call can report
 * what it found as a single int. Item codes are FORMITEMBIT (0x2000) plus an offset, 0x2000
 * through 0x2015, and option codes are FORMOPTIONBIT (0x4000) plus an offset, 0x4000 through
 * 0x4085, so the two ranges do not overlap. Each unknown code sets FORMUNKNOWNTYPE (0x1000) on top
 * of its family bit: FLI_UNKNOWN is 0x3FFF and FLO_UNKNOWN is 0x7FFF. Because these are
 * compile-time constants, Java copies their values into the classes that use them, so a changed
 * value reaches a caller only once that caller is recompiled.
 */
package com.ZenmeZa.pws;

/******************************************************************************/
/**
*	This interface is used to define the return codes for calls related to extracting information from XFDL
*	documents.  Since the intended use of this class is to open an XFDLDocument, determine the most recently
*	visited form (through a search), and then performe other searches within that form, both form specific and item specific
*	codes are needed.
*
**/
/******************************************************************************/
public interface	XFDLCodes {

// These definitions are used across several different function calls, and the call is responsible for
// interpreting the return correctly.  
//
//	For FINDFORM:	  value is length of matching identifer
//	For FINDITEMTYPE: <=0 error, <=FORMITEMBIT found type, <=FORMOPTIONBIT found option, default unrecognized formunknowntype

	public static final int 	FORMOPTIONBIT	= 0x4000;
	/**
	 * Marks item-type codes. No known option code has this bit set, because option offsets stay
	 * far below 0x2000, but FLO_UNKNOWN (0x7FFF) does, so a caller sorting a code into its family
	 * has to test FORMOPTIONBIT first and only then this bit.
	 */
	public static final int 	FORMITEMBIT		= 0x2000;
	/**
	 * Set only in the two unknown codes. Every known item or option adds an offset below 0x1000 to
	 * its base, which keeps this bit clear; an offset of 0x1000 or more would make a known code
	 * carry the unknown bit.
	 */
	public static final int 	FORMUNKNOWNTYPE	= 0x1000;
	/**
	 * Zero, so OR-ing it into a base changes nothing: FLI_BASE is 0x2000 | 0 = 0x2000. Every code
	 * below is therefore positive, which leaves zero and negative values free for the error
	 * returns described above.
	 */
	public static final int 	FL_CODENOTSET	= 0x0000;				// < 0 for begin errors


	// Additional error codes may be required for OPENXFDL

	public static final int		FLI_BASE				= FORMITEMBIT | FL_CODENOTSET;

// Form specific itemtypes;
	public static final int		FLI_ACTION				= FLI_BASE;
	/**
	 * Item offsets are consecutive from 0 at FLI_ACTION, so FLI_BOX is 0x2001 and FLI_CUSTOM_ITEMS
	 * is 0x2015; a new item type takes the next unused offset, and no two codes may share a value,
	 * since callers tell them apart only by comparing values.
	 */
	public static final int		FLI_BOX					= FLI_BASE + 0x01;
	public static final int		FLI_BUTTON				= FLI_BASE + 0x02;
	public static final int		FLI_CELL				= FLI_BASE + 0x03;
	public static final int		FLI_CHECK				= FLI_BASE + 0x04;
	public static final int		FLI_COMBOBOX			= FLI_BASE + 0x05;
	public static final int		FLI_DATA				= FLI_BASE + 0x06;
	public static final int		FLI_FIELD				= FLI_BASE + 0x07;
	public static final int		FLI_GLOBAL				= FLI_BASE + 0x08;
	public static final int		FLI_HELP				= FLI_BASE + 0x09;
	public static final int		FLI_INCLUDE				= FLI_BASE + 0x0A;
	public static final int		FLI_LABEL				= FLI_BASE + 0x0B;
	public static final int		FLI_LINE				= FLI_BASE + 0x0C;
	public static final int		FLI_LIST				= FLI_BASE + 0x0D;
	public static final int		FLI_POPUP				= FLI_BASE + 0x0E;
	public static final int		FLI_RADIO				= FLI_BASE + 0x0F;
	public static final int		FLI_REPORT				= FLI_BASE + 0x10;
	public static final int		FLI_SPACER				= FLI_BASE + 0x11;
	public static final int		FLI_TABLET				= FLI_BASE + 0x12;
	public static final int		FLI_TOOLBAR				= FLI_BASE + 0x13;
	public static final int		FLI_SIGNATURE			= FLI_BASE + 0x14;
	public static final int 	FLI_CUSTOM_ITEMS		= FLI_BASE + 0x15;
	/**
	 * 0x1000 | 0x2000 | 0xFFF = 0x3FFF, the highest value below FORMOPTIONBIT, so it stays clear
	 * of the option bit and cannot equal any option code, while still being larger than every
	 * known item code.
	 */
	public static final int		FLI_UNKNOWN				= FORMUNKNOWNTYPE | FORMITEMBIT | 0xFFF;
	

	/**
	 * Equal to 0x4000, the first option code; like FLI_BASE it takes its whole value from the
	 * family bit.
	 */
	public static final int		FLO_BASE				= FORMOPTIONBIT | FL_CODENOTSET;

// options
	public static final int		FLO_ACTIVE				= FLO_BASE;
	/**
	 * Option offsets run consecutively from 0 to 0x85 with no gaps across all the groups below;
	 * for example FLO_BGCOLOR is 0x4000 + 0x01 = 0x4001 and FLO_VALUE is 0x4000 + 0x36 = 0x4036.
	 */
	public static final int		FLO_BGCOLOR				= FLO_BASE + 0x01;
	public static final int		FLO_BORDERCOLOR			= FLO_BASE + 0x02;
	public static final int		FLO_BORDERWIDTH			= FLO_BASE + 0x03;
	public static final int		FLO_COLUMNWIDTH			= FLO_BASE + 0x04;
	public static final int		FLO_COORDINATES			= FLO_BASE + 0x05;
	public static final int		FLO_DATAGROUP			= FLO_BASE + 0x06;
	public static final int		FLO_DELAY				= FLO_BASE + 0x07;
	public static final int		FLO_DOWNLOAD			= FLO_BASE + 0x08;
	public static final int		FLO_EDITSTATE			= FLO_BASE + 0x09;
	public static final int		FLO_FILENAME			= FLO_BASE + 0x0A;
	public static final int		FLO_FONTCOLOR			= FLO_BASE + 0x0B;
	public static final int		FLO_FONTINFO			= FLO_BASE + 0x0C;
	public static final int		FLO_FORMAT				= FLO_BASE + 0x0D;
	public static final int		FLO_GROUP				= FLO_BASE + 0x0E;
	public static final int		FLO_HELP				= FLO_BASE + 0x0F;
	public static final int		FLO_IMAGE				= FLO_BASE + 0x10;
	public static final int		FLO_ITEMLOCATION		= FLO_BASE + 0x11;
	public static final int		FLO_ITEMTAG				= FLO_BASE + 0x12;
	public static final int		FLO_IVRGROUPLABEL		= FLO_BASE + 0x13;
	public static final int		FLO_IVRLABEL			= FLO_BASE + 0x14;
	public static final int		FLO_IVRNEXT				= FLO_BASE + 0x15;
	public static final int		FLO_IVRVALUE			= FLO_BASE + 0x16;
	public static final int		FLO_JUSTIFY				= FLO_BASE + 0x17;
	public static final int		FLO_LABEL				= FLO_BASE + 0x18;
	public static final int		FLO_LABELBGCOLOR		= FLO_BASE + 0x19;
	public static final int		FLO_LABELBORDERCOLOR	= FLO_BASE + 0x1A;
	public static final int		FLO_LABELBORDERWIDTH	= FLO_BASE + 0x1B;
	public static final int		FLO_LABELFONTCOLOR		= FLO_BASE + 0x1C;
	public static final int		FLO_LABELFONTINFO		= FLO_BASE + 0x1D;
	public static final int		FLO_LASTVALUE			= FLO_BASE + 0x1E;
	public static final int		FLO_MIMEDATA			= FLO_BASE + 0x1F;
	public static final int		FLO_MIMETYPE			= FLO_BASE + 0x20;
	public static final int		FLO_NEXT				= FLO_BASE + 0x21;
	public static final int		FLO_PREVIOUS			= FLO_BASE + 0x22;
	public static final int		FLO_REPORT				= FLO_BASE + 0x23;
	public static final int		FLO_REPORTFOOTER		= FLO_BASE + 0x24;
	public static final int		FLO_REPORTHEADER		= FLO_BASE + 0x25;
	public static final int		FLO_REPORTITEM			= FLO_BASE + 0x26;
	public static final int		FLO_REPORTTYPE			= FLO_BASE + 0x27;
	public static final int		FLO_SAVEFORMAT			= FLO_BASE + 0x28;
	public static final int		FLO_SCROLLHORIZ			= FLO_BASE + 0x29;
	public static final int		FLO_SCROLLVERT			= FLO_BASE + 0x2A;
	public static final int		FLO_SERVER				= FLO_BASE + 0x2B;
	public static final int		FLO_SIZE				= FLO_BASE + 0x2C;
	public static final int		FLO_THICKNESS			= FLO_BASE + 0x2D;
	public static final int		FLO_TRANSMIT			= FLO_BASE + 0x2E;
	public static final int		FLO_TRANSMITFORMAT		= FLO_BASE + 0x2F;
	public static final int		FLO_TRANSMITITEMS		= FLO_BASE + 0x30;
	public static final int		FLO_TRANSMITOPTIONS		= FLO_BASE + 0x31;
	public static final int		FLO_TRIGGERITEM			= FLO_BASE + 0x32;
	public static final int		FLO_TYPE				= FLO_BASE + 0x33;
	public static final int		FLO_UPLOAD				= FLO_BASE + 0x34;
	public static final int		FLO_URL					= FLO_BASE + 0x35;
	public static final int		FLO_VALUE				= FLO_BASE + 0x36;
	public static final int		FLO_VERSION				= FLO_BASE + 0x37;
	/**
	 * FLO_VISIBLEROWS (0x4038) ends the first block; the General block continues from the next
	 * offset instead of restarting, which is what keeps option codes unique across blocks.
	 */
	public static final int		FLO_VISIBLEROWS			= FLO_BASE + 0x38;

// General
	public static final int		FLO_ITEMFIRST			= FLO_BASE + 0x39;
	/**
	 * FLO_ITEMLAST through FLO_PAGEPREVIOUS take 0x403A through 0x4040, one after another
	 * following FLO_ITEMFIRST at 0x4039.
	 */
	public static final int		FLO_ITEMLAST			= FLO_BASE + 0x3A;
	public static final int		FLO_ITEMNEXT			= FLO_BASE + 0x3B;
	public static final int		FLO_ITEMPREVIOUS		= FLO_BASE + 0x3C;
	public static final int		FLO_PAGEFIRST			= FLO_BASE + 0x3D;
	public static final int		FLO_PAGELAST			= FLO_BASE + 0x3E;
	public static final int		FLO_PAGENEXT			= FLO_BASE + 0x3F;
	public static final int		FLO_PAGEPREVIOUS		= FLO_BASE + 0x40;
	public static final int		FLO_PRINTSETTINGS		= FLO_BASE + 0x41;
	public static final int		FLO_BOUNDINGBOX			= FLO_BASE + 0x42;
	public static final int		FLO_DATA				= FLO_BASE + 0x43;
	public static final int		FLO_SIGNATURE			= FLO_BASE + 0x44;
	public static final int 	FLO_SIGNDATAGROUPS		= FLO_BASE + 0x45;
	public static final int 	FLO_SIGNER				= FLO_BASE + 0x46;
	public static final int 	FLO_SIGNGROUPS			= FLO_BASE + 0x47;
	public static final int 	FLO_SIGNITEMREFS		= FLO_BASE + 0x48;
	public static final int 	FLO_SIGNITEMS			= FLO_BASE + 0x49;
	public static final int 	FLO_SIGNOPTIONREFS		= FLO_BASE + 0x4A;
	public static final int 	FLO_SIGNOPTIONS			= FLO_BASE + 0x4B;
	public static final int 	FLO_SIGNFORMAT			= FLO_BASE + 0x4C;
	public static final int 	FLO_TRANSMITDATAGROUPS	= FLO_BASE + 0x4D;
	public static final int 	FLO_TRANSMITGROUPS		= FLO_BASE + 0x4E;
	public static final int 	FLO_TRANSMITITEMREFS	= FLO_BASE + 0x4F;
	public static final int 	FLO_TRANSMITOPTIONREFS	= FLO_BASE + 0x50;
	public static final int 	FLO_ACTIVATED			= FLO_BASE + 0x51;
	public static final int 	FLO_FOCUSED				= FLO_BASE + 0x52;
	public static final int 	FLO_MOUSEOVER			= FLO_BASE + 0x53;
	public static final int 	FLO_PRINTBGCOLOR		= FLO_BASE + 0x54;
	public static final int 	FLO_PRINTLABELBGCOLOR	= FLO_BASE + 0x55;
	public static final int 	FLO_VISIBLE				= FLO_BASE + 0x56;
	public static final int 	FLO_PRINTFONTCOLOR		= FLO_BASE + 0x57;
	public static final int 	FLO_PRINTLABELFONTCOLOR	= FLO_BASE + 0x58;
	public static final int  	FLO_CERTID				= FLO_BASE + 0x59;
	public static final int  	FLO_FULLNAME			= FLO_BASE + 0x5A;
    /**
     * The blank lines and changed indentation from here on do not restart the numbering; each
     * constant still adds one to the previous offset, so FLO_SIGNPAGEREFS is 0x405B.
     */
    public static final int     FLO_SIGNPAGEREFS        = FLO_BASE + 0x5B;
    public static final int     FLO_TRANSMITPAGEREFS    = FLO_BASE + 0x5C;

    public static final int     FLO_SIGNATUREIMAGE      = FLO_BASE + 0x5D;

    public static final int     FLO_DIRTYFLAG           = FLO_BASE + 0x5E;
    public static final int     FLO_IMAGEMODE           = FLO_BASE + 0x5F;
    public static final int     FLO_KEYPRESS            = FLO_BASE + 0x60;

    public static final int     FLO_FORMID              = FLO_BASE + 0x61;
    public static final int     FLO_PAGEID              = FLO_BASE + 0x62;
    /**
     * FLO_RTF_DEPRECATED (0x4063) and FLO_RTF (0x407B, further down) are separate codes, so a
     * caller comparing against one of them will not match the other.
     */
    public static final int     FLO_RTF_DEPRECATED      = FLO_BASE + 0x63;
    public static final int     FLO_LAYOUTINFO          = FLO_BASE + 0x64;
    public static final int     FLO_FOCUSEDITEM			= FLO_BASE + 0x65;
    public static final int     FLO_ACCLABEL            = FLO_BASE + 0x66;

    public static final int     FLO_EXCLUDEDMETADATA    = FLO_BASE + 0x67;
    public static final int     FLO_SIGNDETAILS         = FLO_BASE + 0x68;
    public static final int     FLO_LINESPACING         = FLO_BASE + 0x69;

	/**
	 * The FLO_VFD_ constants span 0x406A through 0x4079, sixteen consecutive codes.
	 */
	public static final int		FLO_VFD_LOCKOUT			= FLO_BASE + 0x6A;
	public static final int		FLO_VFD_DATE			= FLO_BASE + 0x6B;
	public static final int		FLO_VFD_GROUP			= FLO_BASE + 0x6C;
	public static final int		FLO_VFD_LOCKED			= FLO_BASE + 0x6D;
	public static final int		FLO_VFD_DEFAULT			= FLO_BASE + 0x6E;
	public static final int		FLO_VFD_DEFAULT_ITEM	= FLO_BASE + 0x6F;
	public static final int		FLO_VFD_PAGESIZE		= FLO_BASE + 0x70;
	public static final int		FLO_VFD_PAGEDPI			= FLO_BASE + 0x71;
	public static final int		FLO_VFD_CUSTOMSIZE		= FLO_BASE + 0x72;
	public static final int		FLO_VFD_PRINTSIZE		= FLO_BASE + 0x73;
	public static final int		FLO_VFD_BGIMAGE			= FLO_BASE + 0x74;
	public static final int		FLO_VFD_IMAGEBRIGHTNESS	= FLO_BASE + 0x75;
	public static final int		FLO_VFD_SINGLEITEM		= FLO_BASE + 0x76;
	public static final int		FLO_VFD_SIGNMODE		= FLO_BASE + 0x77;
	public static final int		FLO_VFD_AUTHOR			= FLO_BASE + 0x78;
	public static final int		FLO_VFD_REQUIRED		= FLO_BASE + 0x79;
	
	public static final int		FLO_TEXTTYPE			= FLO_BASE + 0x7A;

	public static final int		FLO_RTF					= FLO_BASE + 0x7B;

	public static final int		FLO_IFS_LICENSE			= FLO_BASE + 0x7C;
	public static final int		FLO_IFS_FORMTYPE		= FLO_BASE + 0x7D;

	public static final int		FLO_UFV_SETTINGS		= FLO_BASE + 0x7E;

  /**
   * The sign and transmit namespace codes are distinct values, 0x407F and 0x4080, just as
   * FLO_SIGNITEMS and FLO_TRANSMITITEMS are.
   */
  public static final int 	FLO_SIGNNAMESPACES		= FLO_BASE + 0x7F;
  public static final int 	FLO_TRANSMITNAMESPACES		= FLO_BASE + 0x80;
  public static final int     FLO_X_PRINTSETTINGS     = FLO_BASE + 0x81;
  public static final int     FLO_XMLMODEL            = FLO_BASE + 0x82;
  public static final int     FLO_COLORINFO           = FLO_BASE + 0x83;
  public static final int     FLO_PRINTVISIBLE        = FLO_BASE + 0x84;
  /**
   * FLO_PRINTING is the highest known option code at 0x4085; the next option added would take
   * FLO_BASE + 0x86, and offsets can grow up to 0xFFF before they reach the FORMUNKNOWNTYPE bit.
   */
  public static final int     FLO_PRINTING            = FLO_BASE + 0x85;

  
  
// Error types
	public static final int		FLO_UNKNOWN				= FORMUNKNOWNTYPE | 0x7FFF;
	
};
