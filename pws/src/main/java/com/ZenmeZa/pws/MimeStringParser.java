/*
 * Splits a MIME-style string into parallel lists of keys and values, then looks entries up in
 * either direction. Both constructors call the MIME manager's breakIntoParts to fill the two
 * holders. The first constructor finds that manager through the global IFX, and the second takes
 * one from the caller. FindKey maps a key to its value and FindValue maps a value back to its key,
 * both matching case-insensitively and returning the first hit or the default.
 */
package com.ZenmeZa.pws;

import com.ZenmeZa.DTK;
import com.ZenmeZa.MIMEManager;
import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.ifx.IFX;

public class MimeStringParser 
{
  public MimeStringParser(String mimeString) throws UWIException 
  {
    if (null == mimeString) {
      throw new UWIException("MimeStringParser: Mime String is null");
    }
    IFX ifx = DTK.getGlobalIFX();
    if (null == ifx) {
      throw new UWIException("MimeStringParser: "
        +"Could not find IFX interface");
    }
    MIMEManager theMgr = (MIMEManager) ifx.lookupInterface("com.uwi.MIMEManager", 16777984, 0, null, null);
    if (null == theMgr) {
      throw new UWIException("MimeStringParser: Could not find "
        +"MIMEManager interface");
    }
    m_theKeys = new StringListHolder();
    m_theValues = new StringListHolder();
    theMgr.breakIntoParts(mimeString, null, null, m_theKeys, m_theValues);
  }

  public MimeStringParser(MIMEManager theMgr, String mimeString)
    throws UWIException 
  {
    if (null == mimeString) {
      throw new UWIException("MimeStringParser: Mime String is null");
    }
    m_theKeys = new StringListHolder();
    m_theValues = new StringListHolder();
    theMgr.breakIntoParts(mimeString, null, null, m_theKeys, m_theValues);
  }

  /**
   * Returns the holder itself, so changes the caller makes are seen by later lookups.
   */
  public StringListHolder GetKeys() 
  {
    return m_theKeys;
  }

  public StringListHolder GetValues() 
  {
    return m_theValues;
  }

  public String FindKey(String keyValue) throws UWIException {
    return FindKey(keyValue, "");
  }

  public String FindKey(String keyValue, String defaultValue)
    throws UWIException 
  {
    // With no key array the default is returned without searching.
    if (null == m_theKeys.value) {
      return defaultValue;
    }
    // Index i of the key list pairs with index i of the value list. For example, keys
    // ["Type","Name"] with values ["text","x"] make FindKey("name") return "x" and
    // FindValue("TEXT") return "Type".
    for (int i = 0; i < m_theKeys.value.length; i++) {
      if (m_theKeys.value[i].compareToIgnoreCase(keyValue) == 0) {
        return new String(m_theValues.value[i]);
      }
    }
    return defaultValue;
  }

  public String FindValue(String value) throws UWIException {
    return FindValue(value, "");
  }

  public String FindValue(String value, String defaultValue)
    throws UWIException 
  {
    if (null == m_theValues.value) {
      return defaultValue;
    }
    for (int i=0; i < m_theValues.value.length; i++) {
      if (m_theValues.value[i].compareToIgnoreCase(value) == 0) {
        return new String(m_theKeys.value[i]);
      }
    }
    return defaultValue;
  }
  
  private StringListHolder m_theKeys;
  private StringListHolder m_theValues;
}
