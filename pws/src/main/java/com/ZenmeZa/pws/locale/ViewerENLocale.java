package com.ZenmeZa.pws.locale;

import com.ZenmeZa.BooleanHolder;
import com.ZenmeZa.IFSObject;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.i18n.Calendar;
import com.ZenmeZa.i18n.DateFormatter;
import com.ZenmeZa.i18n.LocaleBundle;
import com.ZenmeZa.i18n.LocalizationManager;
import com.ZenmeZa.i18n.MessageFormatter;
import com.ZenmeZa.i18n.NumberFormatter;

import java.util.Hashtable;

/**
 * English locale bundle that registers itself under "en" on construction. Only getString is backed
 * by data; the other lookups return fixed empty results.
 */
public class ViewerENLocale implements LocaleBundle{
	// Constructor
	public ViewerENLocale() throws UWIException {
		// Without a LocalizationManager the constructor throws, so no instance exists without
		// being registered.
		LocalizationManager lManager = IFSSingleton.getLocalizationManager();
		if(lManager != null){
			lManager.registerLocale("en",this);
		} else throw new UWIException("Unable to get LocalizationManager.");
	}
	
	// Localization implementation
	/** The function getDateFormatter is not implemented by this locale.
  * \return The function always returns null
	**********************************************************/
	public DateFormatter getDateFormatter()	throws UWIException{
		return null;
	}
	
	/** The function getResourceHandle is not implemented by this locale.
	* \param nResourceType The type of the requested object resource
	* \param nResourceID The resource identification 
	* \return The function always returns 0
	**********************************************************/
	public int getResourceHandle(int nResourceType, int nResourceID) throws UWIException{
		// Check for implementation necessity
		return 0;
	}
	
	/** The function getResource is not implemented by this locale.
	* \param nResourceType The type of the requested object resource
	* \param nResourceID the resource identification 
	* \return The function always returns null
	**********************************************************/
	public byte[] getResource(int nResourceType, int nResourceID) throws UWIException{
		// Check for implementation necessity
		return null;
	}

	/** The function getString returns a given string from the application resources
	* \param The resource identification key that specifies the string to return
	* \return The function returns the string from resources or null if the key is unknown
	**********************************************************/
	public String getString(int key)	throws UWIException {
		// Built on first use from a flat array of alternating key and value entries. An odd
		// trailing element is dropped by the length/2 bound. The table is filled in a local first:
		// if Hashtable.put throws on a null entry, stringsTable stays null and the next call
		// rebuilds it.
		if(stringsTable == null){
			Hashtable t = new Hashtable();
			for(int i = 0;i < ViewerENStringsTable.InternalStrings.length/2;i++){
				t.put(ViewerENStringsTable.InternalStrings[i*2], ViewerENStringsTable.InternalStrings[i*2+1]);
			}
			stringsTable = t;
		}
		// The int key is looked up as its decimal text, so key 42 finds only the entry keyed "42".
		return (String)stringsTable.get(String.valueOf(key));
	}
	
	/** The function setResourceModuleHandle is not implemented by this locale.
	* \param nModuleHandle The handle of module from which all the resources will be gotten
	**********************************************************/
	public void setResourceModuleHandle(int nModuleHandle) throws UWIException{
		// Check for implementation necessity
	}
	
	/** The function getSymbolList is not implemented by this locale.
	* \param nListType The predefined symbol list id 
	* \return The function always returns null
	**********************************************************/
	public String[] getSymbolList(int nListType) throws UWIException{
		// Check for implementation necessity
		return null;
	}
	
	/** The function getSymbolString is not implemented by this locale.
	* \param nKey The predefined symbol key 
	* \return The function always returns null
	**********************************************************/
	public String getSymbolString(int nKey) throws UWIException{
		// Check for implementation necessity
		return null;
	}
	
	/** The function getNumberFormatter is not implemented by this locale.
* \return The function always returns null
**********************************************************/
	public NumberFormatter getNumberFormatter() throws UWIException{
		// Check for implementation necessity
		return null;
	}
	
	/** The function getMessageFormatter is not implemented by this locale.
* \return The function always returns null
	**********************************************************/
	public MessageFormatter getMessageFormatter() throws UWIException{
		// Check for implementation necessity
		return null;
	}
	
	/** The function getCalendar is not implemented by this locale.
	* \return The function always returns null
	**********************************************************/
	public Calendar getCalendar() throws UWIException{
		// Check for implementation necessity
		return null;
	}
	
	/** The function isLetter is not implemented by this locale.
	* \param cChar The character or Unicode character to be checked
	* \return The function always returns false
	**********************************************************/
	public boolean isLetter(char cChar, BooleanHolder bError)throws UWIException{
		// Check for implementation necessity
		return false;
	}
	
	/** The function isDigit is not implemented by this locale.
	* \param cChar The character or Unicode character to be checked
	* \param bError more detailed output of the function execution, see the status code IFS_errors
	* \return The function always returns false
	**********************************************************/
	public boolean isDigit (char cChar, BooleanHolder bError) throws UWIException{
		// Check for implementation necessity
		return false;
	}
	
	/** The function isWhitespace is not implemented by this locale.
	* \param cChar The character or Unicode character to be checked
	* \return The function always returns false
	**********************************************************/
	public boolean isWhitespace(char cChar, BooleanHolder bError) throws UWIException{
		// Check for implementation necessity
		return false;
	}
	
	/** The function isLetterOrDigit is not implemented by this locale.
	* \param cChar The character or Unicode character to be checked
	* \return The function always returns false
	**********************************************************/
	public boolean isLetterOrDigit(char cChar, BooleanHolder bError) throws UWIException{
		// Check for implementation necessity
		return false;
	}
	
  // IFSObject implementation
	/** Implementation of the queryInterface function. 
	* No further interfaces are exposed; always returns null.
	**********************************************************/
  public IFSObject queryInterface(String type){
    return null;
  }
  
	// Data
	private Hashtable stringsTable = null;

}
