/*
 * Holds the engine, CSP, file, support HTML file name and form for one signing ceremony, all set
 * once in the constructor and read through getters. Each string is copied with new String, so a
 * null string argument throws NullPointerException; the form is kept by reference.
 */
package com.ZenmeZa.pws;

import com.ZenmeZa.xfdl.FormNodeP;

public class SigningCeremony
{

  public SigningCeremony(String engine, String csp, String file, FormNodeP aForm, String theSupportHTMLFile)
  {
    m_theEngine = new String(engine);
    m_theCSP = new String(csp);
    m_theFile = new String(file);
    m_theForm = aForm;
    m_theSupportHTMLFile = new String(theSupportHTMLFile);
  }

  public String getEngine(){return(m_theEngine);}
  public String getCSP() {return(m_theCSP);}
  public String getFile() {return(m_theFile);}
  public String getSupportHTMLFile() {return(m_theSupportHTMLFile);}
  public FormNodeP getForm() {return(m_theForm);}

  private String m_theEngine = null;
  private String m_theCSP = null;
  private String m_theFile = null;
  private String m_theSupportHTMLFile = null;
  private FormNodeP m_theForm = null;

}
