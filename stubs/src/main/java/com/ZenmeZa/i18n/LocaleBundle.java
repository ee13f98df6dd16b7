/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.i18n;

import com.ZenmeZa.BooleanHolder;
import com.ZenmeZa.IFSObject;
import com.ZenmeZa.error.UWIException;

/**
 * The resources of one locale, registered with the LocalizationManager.
 */
public interface LocaleBundle extends IFSObject {

	DateFormatter getDateFormatter() throws UWIException;

	int getResourceHandle(int resourceType, int resourceId) throws UWIException;

	byte[] getResource(int resourceType, int resourceId) throws UWIException;

	/**
	 * The text of message id key, or null if this locale has none.
	 */
	String getString(int key) throws UWIException;

	void setResourceModuleHandle(int moduleHandle) throws UWIException;

	String[] getSymbolList(int listType) throws UWIException;

	String getSymbolString(int key) throws UWIException;

	NumberFormatter getNumberFormatter() throws UWIException;

	MessageFormatter getMessageFormatter() throws UWIException;

	Calendar getCalendar() throws UWIException;

	boolean isLetter(char c, BooleanHolder error) throws UWIException;

	boolean isDigit(char c, BooleanHolder error) throws UWIException;

	boolean isWhitespace(char c, BooleanHolder error) throws UWIException;

	boolean isLetterOrDigit(char c, BooleanHolder error) throws UWIException;
}
