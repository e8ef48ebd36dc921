package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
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
			String rootElementName = doc.getDocumentElement().getTagName();
			// The result is not used; the document is only parsed to check that it is well formed.
			doc.getElementsByTagName(rootElementName);
			
			Systemout.println("XSD NOT YET IMPLMENTED ");
			
			Systemout.println("XSD load completed");
			// An error event is logged, yet the method returns true because the format has no
			// importer.
			EventHandler.addEventERROR( 7, "XSD load failed - format is unsupported", this, null);
			return true;
		}
		catch(Exception ex)
		{
			EventHandler.addEventERROR( 7, "XSD load failed", this, ex);
			return false;
		}
	}
}
