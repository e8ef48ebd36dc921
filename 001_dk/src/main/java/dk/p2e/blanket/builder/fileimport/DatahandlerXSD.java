/*
 * Builds columns only, from an XML Schema: no data lines are read, so each column has no values
 * and its type falls back to CreateFieldHandler.DEFAULT_DATATYPE when read. The parser has the
 * same entity and DTD settings as the XML import.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DatahandlerXSD extends Datahandler
{
	public boolean loadData(String fileURL)
	{
		try
		{
			Systemout.println("XSD load started");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			dbFactory.setValidating(true);
			dbFactory.setIgnoringElementContentWhitespace(true);
			// no external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = dbFactory.newDocumentBuilder();
			parser.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = parser.parse(fileURL);
			// Each element declared without elements inside it becomes a column (a field)
			NodeList elements = doc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "element");
			for(int i = 0; i < elements.getLength(); i++)
			{
				Element element = (Element) elements.item(i);
				// getElementsByTagNameNS searches all descendants, so an element with nested
				// element declarations at any depth counts as a container and is skipped. Elements
				// without a name attribute, such as ref-only ones, add nothing, and duplicate
				// names are renamed by addField.
				if(element.hasAttribute("name") && element.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "element").getLength() == 0)
					addField(element.getAttribute("name"));
			}
			
			Systemout.println("XSD load completed");
			EventHandler.addEventINFO(EventHandler.DOMAIN_DESIGNER, "XSD data loaded");
			// With zero lines, FileImport still creates the table and writes the status and update
			// statements.
			return true;
		}
		catch(Exception ex)
		{
			EventHandler.addEventERROR( EventHandler.DOMAIN_DESIGNER, "XSD load failed", this, ex);
			return false;
		}
	}
}
