/*
 * Compiles one XSLT stylesheet into Templates at construction, then transforms XML given as a
 * string or an InputStream into an OutputStream. Each process call builds its own Transformer from
 * the shared Templates and copies any XSLTParams onto it. Input is read through a namespace-aware
 * SAX reader that is set not to load external entities or external DTDs. Parser setup failures are
 * rethrown as TransformerException.
 */
package com.ZenmeZa.xslt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLT4JProcessor implements XSLTProcessor {
  private Templates templates = null;

  /**
   * Constructor for the XSLT4JProcessor. Compiles the stylesheet at the given location.
   */
  public XSLT4JProcessor(String xslLoc) throws javax.xml.transform.TransformerConfigurationException {

    // This is a JVM-wide system property, so the newInstance call below, and any later factory
    // lookup elsewhere in the same JVM, selects the XSLTC factory class.
    System.setProperty("javax.xml.transform.TransformerFactory",
        "org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
    
    // Set up the XSLT processor
    TransformerFactory tf = TransformerFactory.newInstance();

    // The stylesheet is compiled only once. A bad path or stylesheet throws
    // TransformerConfigurationException from the constructor.
    templates = tf.newTemplates(new StreamSource(new File(xslLoc)));

  }

  public void process(String XML, XSLTParams params, OutputStream output) throws javax.xml.transform.TransformerException {
    // A new Transformer per call keeps one call's parameters from reaching another.
    Transformer transformer = templates.newTransformer();

    // Pass the parameters to the transformer
    if (params != null)
      params.toJDParamSet(transformer);

    transformer.transform(new SAXSource(newXMLReader(), new InputSource(new StringReader(XML))), new StreamResult(output));
  }

  public void process(InputStream xml, XSLTParams params, OutputStream output) throws javax.xml.transform.TransformerException {
    Transformer transformer = templates.newTransformer();

    // Pass the parameters to the transformer
    if (params != null)
      params.toJDParamSet(transformer);

    transformer.transform(new SAXSource(newXMLReader(), new InputSource(xml)), new StreamResult(output));
  }

  /**
   * Each call gets a fresh reader. If the parser does not support one of these features,
   * setFeature throws a SAXException, which surfaces as TransformerException.
   */
  private static XMLReader newXMLReader() throws javax.xml.transform.TransformerException {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return spf.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException e) {
      throw new TransformerException(e);
    } catch (SAXException e) {
      throw new TransformerException(e);
    }
  }
}
