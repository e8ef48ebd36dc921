package dk.p2e.util;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders an XML text through an XSLT stylesheet text.
 */
public class XslHelper {

    /**
     * Returns the transformation result without an XML declaration. If the XML or stylesheet
     * cannot be used, the XML is returned HTML-escaped so the data is still visible.
     */
    public static String transform(String xml, String xsl) {
        try {
            // the JDK processor: the xalan jar on the classpath lacks its serializer
            TransformerFactory tf = TransformerFactory.newDefaultInstance();
            // Secure processing restricts the stylesheet, for example by refusing Java extension
            // functions.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // The stylesheet goes through the same parser, so a DOCTYPE in it also leads to the
            // escaped fallback. It is namespace-aware, since XSLT elements are recognised by their
            // namespace.
            Transformer t = tf.newTemplates(new DOMSource(XpathHelper.parse(xsl, true))).newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(XpathHelper.parse(xml, true)), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            Systemout.println("XslHelper: transformation failed: " + e.getMessage());
            // For null XML, parse throws, and escapeHtml(null) returns null.
            return StringEscapeUtils.escapeHtml(xml);
        }
    }
}
