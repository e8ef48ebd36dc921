/*
 * Loads an XML file as rows: each child element of the root is one data line, and each of its
 * child elements is one field, named by the element and valued by its first child node. A root
 * named "solution" is passed to DatahandlerXMLbackup instead and creates no columns. External
 * entities, external DTD loading and XInclude are off, and any entity resolves to empty input.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DatahandlerXML extends Datahandler
{
	public boolean loadData(String fileURL)
	{
		try
		{
			Systemout.println("XML load started");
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
			doc.normalize();
			
			String rootElementName = doc.getDocumentElement().getTagName();
			// Returns the backup import's result directly; with no columns, FileImport then skips
			// saving.
			if(rootElementName.equals("solution"))
				return dk.p2e.blanket.builder.fileimport.DatahandlerXMLbackup
						.createSolutionFromXmlFile(fileURL);
			
			// In document order, the first element with the root's tag name is the root itself.
			NodeList root = doc.getElementsByTagName(rootElementName);
			NodeList recordList = root.item(0).getChildNodes();
			
			int linenumber =0;
			// Visits every child of the root; whitespace text nodes between elements have no
			// fields and so add no line.
			for(int record = 0; record < recordList.getLength(); record++)
			{
				boolean dataCreated = false;
				try // in case no fields are available
				{
					NodeList fieldList = recordList.item(record).getChildNodes();
					for(int field = 0; field < fieldList.getLength(); field ++)
					{
						try // ignore whitespaces in between fields
						{ 
							String dataName= fieldList.item(field).getNodeName();
							// A node with no child makes getFirstChild() null and throws here, so
							// empty elements and text nodes are skipped by the catch below.
							String dataValue = fieldList.item(field).getFirstChild().getNodeValue();
							dataCreated = true;
							// Columns are created when a name is first seen, in the order met; a
							// name repeated within one record writes to the same line and is
							// joined with ", " by Column.addValue.
							int columnNumber = getColumnIndex(dataName);
							if(columnNumber == -1)
							{
								addField(dataName);
								columnNumber =getColumnIndex(dataName);
							}
							addFieldData(linenumber, columnNumber, dataValue);
						}
						catch(Exception e)
						{}
					}
					// The line counter advances only for records that gave at least one value, so
					// data lines stay contiguous.
					if(dataCreated) linenumber++;
				}
				catch(Exception ee)
				{}
			}
			Systemout.println("XML load completed");
			EventHandler.addEventINFO(EventHandler.DOMAIN_DESIGNER, "XML data loaded");
		}
		catch(Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "XML data failed", this, ex);
			return false;
		}
		return true;
		
	}
}
