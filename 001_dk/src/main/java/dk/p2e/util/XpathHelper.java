package dk.p2e.util;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Evaluates an XPath expression against an XML text.
 */
public class XpathHelper {

    /**
     * The string value of the first node the expression selects (or of the expression itself,
     * e.g. count(...)); "" when the XML is empty or the XML or expression is invalid.
     */
    public static String getXmlNodeValue(String xml, String xpath) {
        // Null or blank XML, or a null expression, gives "" without anything being logged.
        if (xml == null || xml.trim().isEmpty() || xpath == null) {
            return "";
        }
        try {
            // Parsed namespace-unaware; XslHelper passes true instead.
            Document doc = parse(xml, false);
            // A STRING result is the text of the first selected node in document order, or "" when
            // nothing is selected.
            return (String) XPathFactory.newDefaultInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
        } catch (Exception e) {
            Systemout.println("XpathHelper: " + xpath + " failed: " + e.getMessage());
            return "";
        }
    }

    /** Parses XML text without reading any DTD or external entity. */
    static Document parse(String xml, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE makes parsing fail, so such XML gives "" here and the escaped fallback in
        // XslHelper.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        // Trimmed because whitespace before an XML declaration is a parse error.
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
    }
}
