package com.ZenmeZa.pws;

import com.ZenmeZa.DTK;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.xfdl.XFDL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
*	@file TranslatorUtils.java
*	Utility methods for the Translator used primarily in creating the Translator, but may be used elsewhere as well.
*/

public class TranslatorUtils {


	private Logger		theLogger	= null;

	/**
	*	The first parameter for the constructor is the <code>Logger</code> to be used with this object.
	*/
	public TranslatorUtils( Logger aLogger ) {
		theLogger = aLogger;
	}
		
	/**
	*	This method will return the length (in pixels) of the given string in the given font.
	*
	* 	@param theName the specified font
	*	@param theSize the size (in points?) of that font
	*	@param theFormVersion the version of the form the string is shown in
	*	@param theString the string to be measured
	*
	*	@return the length in pixels of the given string in the given font
	*/
	public static int StringMeasureLength( String theName, int theSize, int theFormVersion, String theString ) {

		XFDLFontProperties			fontProps = new XFDLFontProperties( theName, theSize, false, false, false, null, theFormVersion );
						
		return( new FontList().createFont( fontProps ).measureString( theString, false, 0 ).width );
	}
		


/**
*	This method will remove any extra instances of the 'white-space' characters outlined in the RemoveExtraWhitespace()
*	API call.
*
*	@param theStr the string to be parsed for white space.
*
*	@return <b>String</b> Will return a modified string with the whitespace removed
*
**/
	public String RemoveExtraWhitespace( String theStr ) {

		// Runs of ' ' collapse to one space, while tabs, newlines and other whitespace are dropped
		// and end the run. Example: "a  b\tc \n d" gives "a bc  d". A single leading or trailing
		// space is kept.
		boolean		isPreviousSpace			= false;
		String		modStr					= new String( "" );
		

		for (int i = 0; i < theStr.length(); i++ ) {				

			if ( !Character.isWhitespace( theStr.charAt(i ) ) ) {

				modStr += ( theStr.charAt( i ) );
				isPreviousSpace = false;

			}else if ( theStr.charAt( i ) == ' ' ) {
			
				if ( isPreviousSpace == false ) {

					modStr += ( theStr.charAt( i ) );
					isPreviousSpace = true;

				}

			}else{

				isPreviousSpace = false;

			}

		}
				
		return( modStr );
	}			

	
		
/**
*	This method will return a substring of a string between the specified strings.  In
*	search string format it would be [theSource][AfterString]String[BeforeString]
*
*	It will return null if it is unable to create the substring.
*
*	@param theSource		Base String to be searched for the specified substrings.
*	@param theAfterString	One of the two strings bordering the substring to be found.
*	@param theBeforeString	One of the two strings bordering the substring to be found.
*
*	@return <b>String</b> Will return null if it fails to create a substring; otherwise it will return the substring.
*
**/
	public String GetSubstring( String theSource, String theAfterString, String theBeforeString ) {

		int			startInt		= 0;
		int			endInt			= 0;
		String		tempStr			= null;

		// Only the first occurrence of theAfterString counts, and null is returned when it is
		// absent. theBeforeString is searched only after it; when null, empty or not found, the
		// rest is returned: ( "k=v;x", "=", ";" ) and ( "k=v", "=", ";" ) both give "v".
		if( ( startInt = theSource.indexOf( theAfterString ) ) >= 0 ) {

			startInt += theAfterString.length();
			
			if( ( theBeforeString == null ) || ( theBeforeString.length() == 0 ) || ( ( endInt = theSource.indexOf( theBeforeString, startInt ) ) == -1 ) ) {

				tempStr = theSource.substring( startInt );

			} else {
	
				tempStr = theSource.substring( startInt, endInt );
			
			}

		}

		return( tempStr );
	}


	
/**
* This method will create a new string by replacing all instances of the given character with the given string.
*
* @param theStr the given string in which characters should be replaced.
* @param theBadChar the character that should be replaced.
* @param theGoodChar a replacement string.
*
* @return <b>String</b> returns the new string.
*
**/
	public String replace( String theStr, char theBadChar, String theGoodChar ) {

		// StringTokenizer skips empty tokens, so a run of theBadChar is replaced only once and a
		// leading one vanishes: replace( "a,,b,", ',', "+" ) gives "a+b+", and ",a" gives "a".
		StringTokenizer strTok = new StringTokenizer( theStr, String.valueOf( theBadChar ) );
		StringBuffer	strBuff = new StringBuffer();

		if ( strTok.hasMoreTokens() ) {
			
			strBuff.append( strTok.nextToken() );

		    while ( strTok.hasMoreTokens() ) {

		        strBuff.append( theGoodChar );
		        strBuff.append( strTok.nextToken() );
    
			}
            
			// The tokenizer yields no token after a trailing theBadChar, so its replacement is
			// appended here.
			if ( theStr.endsWith( String.valueOf( theBadChar ) ) ) {

		        strBuff.append( theGoodChar );
            }
	    } else {

			// No tokens means theStr is empty or holds only theBadChar; it is returned unchanged,
			// so ",," stays ",,".
			strBuff.append( theStr );
		}
	
		return( strBuff.toString() );
	}



	
	/**
	 * Goes through two temp files because the XFDL call used here reads and writes files; the
	 * decoded bytes are then hex-encoded.
	 */
	byte[] Base64ToHexEncoded( byte[] theBinary ) 
		throws UWIException
	{
	
		XFDL				theXFDL		= null;
		byte[]				tempBin		= null;
		// The interface is looked up on every call; a failure here is outside the try block, so it
		// is not logged by this method.
		theXFDL					= ( XFDL )( DTK.getGlobalIFX().lookupInterface( "com.uwi.xfdl.XFDL", 17105664, 0, null, null) );


		FileInputStream		theFIS	= null;
		FileOutputStream	theFOS	= null;
		File				theInputFile	= null;
		File				theOutputFile	= null;
		try {
			theInputFile		= File.createTempFile( "IN_", ".TMP" );
			theOutputFile		= File.createTempFile( "OUT_", ".TMP" );

			theFOS = new FileOutputStream( theInputFile );
			theFOS.write( theBinary );
			// The stream is closed before decodeFromFile so all bytes are on disk when the path is
			// read.
			theFOS.close();
			theXFDL.decodeFromFile( theInputFile.getPath(), theOutputFile.getPath() );
			theFIS = new FileInputStream( theOutputFile );
			// The result buffer is sized from the decoded file's length on disk.
			tempBin = new byte[ ( int )theOutputFile.length() ];
			theFIS.read( tempBin );
			theFIS.close();
			theInputFile.delete();
			theOutputFile.delete();
		} catch( Exception e ) {
			// Any exception from the temp-file steps is logged and rethrown as a UWIException
			// without the original cause.
			theLogger.writeThrowableErrorLog( e, "TranslatorUtils::HexEncodedToBase64() having problems working with temp files", null );
			throw new UWIException( "TranslatorUtils::HexEncodedToBase64() having problems working with temp files" );
		} finally {
			releaseTempFiles( theFIS, theFOS, theInputFile, theOutputFile );
		}

		// Runs after the temp files are deleted; the result is twice the decoded length.
		return( HexEncode( tempBin ) );
	
	}




	/**
	 * Same file round trip as Base64ToHexEncoded, but the decoded bytes are returned as they are.
	 */
	byte[] Base64ToBinary( byte[] theBinary ) throws UWIException {
	
		XFDL				theXFDL		= null;
		byte[]				tempBin		= null;
		theXFDL					= ( XFDL )( DTK.getGlobalIFX().lookupInterface( "com.uwi.xfdl.XFDL", 17105664, 0, null, null) );


		FileInputStream		theFIS	= null;
		FileOutputStream	theFOS	= null;
		File				theInputFile	= null;
		File				theOutputFile	= null;
		try {
			theInputFile		= File.createTempFile( "IN1_", ".TMP" );
			theOutputFile		= File.createTempFile( "OUT1_", ".TMP" );

			theFOS = new FileOutputStream( theInputFile );
			theFOS.write( theBinary );
			theFOS.close();
			theXFDL.decodeFromFile( theInputFile.getPath(), theOutputFile.getPath() );
			theFIS = new FileInputStream( theOutputFile );
			tempBin = new byte[ ( int )theOutputFile.length() ];
			theFIS.read( tempBin );
			theFIS.close();
			theInputFile.delete();
			theOutputFile.delete();
		} catch( Exception e ) {
			theLogger.writeThrowableErrorLog( e, "TranslatorUtils::HexEncodedToBase64() having problems working with temp files", null );
			throw new UWIException( "TranslatorUtils::HexEncodedToBase64() having problems working with temp files" );
		} finally {
			releaseTempFiles( theFIS, theFOS, theInputFile, theOutputFile );
		}


		return( tempBin );

	}
	
	
	
	
	byte[] HexEncodedToBase64( byte[] theBinary ) 
		throws UWIException
	{
	
		XFDL				theXFDL		= null;
		byte[]				tempBin		= null;
		theXFDL					= ( XFDL )( DTK.getGlobalIFX().lookupInterface( "com.uwi.xfdl.XFDL", 17105664, 0, null, null) );

		// The hex text is decoded first, so the input file holds the raw bytes that encodeFromFile
		// encodes.
		tempBin = HexDecode( theBinary );

		FileInputStream		theFIS	= null;
		FileOutputStream	theFOS	= null;
		File				theInputFile	= null;
		File				theOutputFile	= null;
		try {
			theInputFile		= File.createTempFile( "IN_", ".TMP" );
			theOutputFile		= File.createTempFile( "OUT_", ".TMP" );

			theFOS = new FileOutputStream( theInputFile );
			theFOS.write( tempBin );
			theFOS.close();
			theXFDL.encodeFromFile( theInputFile.getPath(), theOutputFile.getPath() );
			theFIS = new FileInputStream( theOutputFile );
			tempBin = new byte[ ( int )theOutputFile.length() ];
			theFIS.read( tempBin );
			theFIS.close();
			theInputFile.delete();
			theOutputFile.delete();
		} catch( Exception e ) {
			theLogger.writeThrowableErrorLog( e, "TranslatorUtils::HexEncodedToBase64() having problems working with temp files", null );
			throw new UWIException( "TranslatorUtils::HexEncodedToBase64() having problems working with temp files" );
		} finally {
			releaseTempFiles( theFIS, theFOS, theInputFile, theOutputFile );
		}
		return( tempBin );
	
	}	
	
	
	
	/**
	 * Same temp-file round trip as HexEncodedToBase64, without the hex step.
	 */
	byte[] BinaryToBase64( byte[] theBinary ) throws UWIException {
	
		XFDL				theXFDL		= null;
		byte[]				tempBin		= null;
		theXFDL					= ( XFDL )( DTK.getGlobalIFX().lookupInterface( "com.uwi.xfdl.XFDL", 17105664, 0, null, null) );

		FileInputStream		theFIS	= null;
		FileOutputStream	theFOS	= null;
		File				theInputFile	= null;
		File				theOutputFile	= null;
		try {
			theInputFile		= File.createTempFile( "IN2_", ".TMP" );
			theOutputFile		= File.createTempFile( "OUT2_", ".TMP" );

			theFOS = new FileOutputStream( theInputFile );
			theFOS.write( theBinary );
			theFOS.close();
			theXFDL.encodeFromFile( theInputFile.getPath(), theOutputFile.getPath() );
			theFIS = new FileInputStream( theOutputFile );
			tempBin = new byte[ ( int )theOutputFile.length() ];
			theFIS.read( tempBin );
			theFIS.close();
			theInputFile.delete();
			theOutputFile.delete();
		} catch( Exception e ) {
			theLogger.writeThrowableErrorLog( e, "TranslatorUtils::HexEncodedToBase64() having problems working with temp files", null );
			throw new UWIException( "TranslatorUtils::HexEncodedToBase64() having problems working with temp files" );
		} finally {
			releaseTempFiles( theFIS, theFOS, theInputFile, theOutputFile );
		}
		return( tempBin );

	}





	// Closes the streams and deletes the temp files of a round trip above that a failure left behind
	// (after a success they are already closed and deleted).
	private static void releaseTempFiles( FileInputStream theFIS, FileOutputStream theFOS, File theInputFile, File theOutputFile ) {
		try {
			if( theFOS != null ) theFOS.close();
			if( theFIS != null ) theFIS.close();
		} catch( IOException e ) {
			// nothing more can be released from a stream that fails to close
		}
		if( theInputFile != null ) theInputFile.delete();
		if( theOutputFile != null ) theOutputFile.delete();
	}



	byte[] HexEncode( byte[] theBinary ) {
		byte[]		retVal	= new byte[ theBinary.length * 2 ];
		int			i		= 0;
		int			tempInt = 0;
		
		for( i = 0; i < theBinary.length; i++ ) {
			// Shifting a byte sign-extends it, so (byte)0xF0 >> 4 gives -1; the mask keeps just
			// the high nibble, 0xF. Each input byte becomes two upper-case ASCII digits, high
			// nibble first: 0x3F gives '3','F' and -1 gives 'F','F'.
			tempInt	= ( theBinary[ i ] >> 4 ) & 0xF;
			retVal[ ( i * 2 ) ] = ( byte )( ( tempInt < 0xA ) ? ( tempInt + '0' )
															 : ( ( tempInt - 0xA ) + 'A' ) );
			tempInt	= ( theBinary[ i ] ) & 0xF;
			retVal[ ( i * 2 ) + 1 ] = ( byte )( ( tempInt < 0xA ) ? ( tempInt + '0' )
																  : ( ( tempInt - 0xA ) + 'A' ) );
																  
		}

		return retVal;
	}	



	// Expects upper-case hex digits, as produced by HexEncode
	byte[] HexDecode( byte[] theBinary ) {
		// Two input characters make one output byte, so a trailing odd character is ignored: "3F"
		// and "3F7" both give the single byte 0x3F.
		byte[]		retVal	= new byte[ theBinary.length / 2 ];
		int			i		= 0;
		int			low		= 0;
		int			high	= 0;
		
		for( i = 0; i < ( theBinary.length / 2 ); i++ ) {
			high = ( ( theBinary[ ( i * 2 ) ] <= '9' ) ? ( theBinary[ ( i * 2 ) ] - '0' )
												   : ( theBinary[ ( i * 2 ) ] - 'A' + 0xA ) );
			low = ( ( theBinary[ ( ( i * 2 ) + 1 ) ] <= '9' ) ? ( theBinary[ ( ( i * 2 ) + 1 ) ] - '0' )
													 : ( theBinary[ ( ( i * 2 ) + 1 ) ] - 'A' + 0xA ) );
			
			retVal[ i ] = ( byte )( ( ( high << 4 ) & 0xF0 ) | ( ( low ) & 0xF ) );
			
		}

		return retVal;
	}


	
}
