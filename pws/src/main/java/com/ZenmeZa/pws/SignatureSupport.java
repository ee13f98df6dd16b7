package com.ZenmeZa.pws;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/** Common interface for form signature support.
 */
public interface SignatureSupport
{
  /** Signs a form.
   * @param props Properties associated with the translator.
   * @param form The form to work with.
   * @param uid The currently logged in user.
   * @param param TranslatorParam to use.
   */
  public abstract String SignForm(Hashtable props, FormNodeP form,
                                  String uid, TranslatorParam param)
          throws UWIException, IOException, SAXException, SQLException;

  /** Updates form with the signing information taken from the
   * MIME string.
   */
  public abstract void SetInfo(FormNodeP form, MimeStringParser parser)
    throws UWIException, IOException;
}
