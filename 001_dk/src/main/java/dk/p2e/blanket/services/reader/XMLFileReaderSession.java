/*
 * Scans an input folder for .xml files, parses each one and selects the nodes matched by the
 * configured XPath. Each node becomes an IntegrationUpdate, with every field mapping's XPath
 * evaluated relative to that node. A processed file is moved to the succes or failure subfolder of
 * the input folder with a timestamp postfix. Each node is also written out alone to the matching
 * folder under the integration's output folder. Updates from all files gather in one Vector and
 * are returned together.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.FileOperations;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class XMLFileReaderSession implements ReaderSessionAbstract {

	int IntegrationID;
	String inputFolder;
	String inputFolderSucces;
	String inputFolderFailure;

	String outputFolderSucces;
	String outputFolderFailure;

	/**
	 * Both counters run across the whole session; itemCount keeps counting over files and is not
	 * reset per file.
	 */
	int fileCount = 0;
	int itemCount = 0;
	String currentFile;
	String currentTimestamp;
	
	Vector allUpdates = new Vector();
	/**
	 * Created by dumpNode the first time it is needed and reused for every later dump.
	 */
	Transformer serializer;
	String elementLevelName;

	public XMLFileReaderSession(int IntegrationID, String inputFolder, String elementLevelName){
		this.IntegrationID = IntegrationID;
		this.inputFolder = inputFolder;
		inputFolderSucces = inputFolder +"/succes";
		inputFolderFailure = inputFolder +"/failure";

		// For integration 7, items go to <folderIntegrationXML>/Integration7/items/succes or
		// .../failure.
		String outputFolder = Policy.folderIntegrationXML + "/Integration" + IntegrationID;
		String outputFolderItems = outputFolder + "/items";

		outputFolderSucces = outputFolderItems + "/succes";
		outputFolderFailure =  outputFolderItems + "/failure";

		FileOperations.createFolderIfMissing(inputFolderSucces);
		FileOperations.createFolderIfMissing(inputFolderFailure);
		
		FileOperations.createFolderIfMissing(outputFolder);
		FileOperations.createFolderIfMissing(outputFolderItems);
		FileOperations.createFolderIfMissing(outputFolderSucces);
		FileOperations.createFolderIfMissing(outputFolderFailure);
		
		this.elementLevelName = elementLevelName;
		this.allUpdates = new Vector();
	}
	
	public Vector getUpdateCommands() {
		Systemout.println("Checking for new files in: "+inputFolder);
		File input = new File(inputFolder);
		if (input.exists() && input.isDirectory()){
			File[] items = input.listFiles();
			for (int i=0;i<items.length;i++){
				File xml = items[i];
				// The timestamp is taken per directory entry and serves both as the moved file's
				// postfix and as the prefix of every node dump from it.
				this.currentTimestamp = FormatDatetime.getFileFormatted();
				// Only regular files whose names end in .xml are processed; other entries stay in
				// the folder.
				if (xml.isFile() && xml.getName().endsWith(".xml")){
					Systemout.println("Processing: "+xml.getName());
					try {
						// handleNode catches its own errors, so a file moves to failure only when
						// parsing or node selection fails.
						handleFile(xml);
						// Hvis gået godt flyt fil til Succes
						FileOperations.moveFileWithPostFix(xml, inputFolderSucces, this.currentTimestamp);
					} catch (Exception e){
						// Hvis gået galt flyt fil til Failure
						FileOperations.moveFileWithPostFix(xml, inputFolderFailure, this.currentTimestamp);
						EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Error parsing XML file: "+xml.getName(), this, e);
					}
				}
			}
		}
		return this.allUpdates;
	}
	
	/**
	 * The file is read again through a path built from inputFolder and its name. Any exception is
	 * printed and rethrown as a generic one so getUpdateCommands moves the file to failure.
	 */
	private void handleFile(File file) throws Exception {	
		this.fileCount++;
		this.currentFile = file.getName();
		String path = this.inputFolder + "/" + file.getName();
		try {
			Systemout.println("Parsing XML file "+path+" ...");
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Ingen eksterne entiteter i indlæste filer
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();     
			Document doc = docBuilder.parse(new File(path));

			// elementLevelName is the XPath from the xPathNodes column, evaluated from the
			// document root; each match is one item.
			NodeIterator nl = XPathAPI.selectNodeIterator(doc, this.elementLevelName);
			Node n;
			while ((n=nl.nextNode())!=null){
				handleNode(n, serializer);     
			}
		} catch (Exception e){
			e.printStackTrace();
			throw new Exception("Parsing file failed");
		}	
	}
	
	/**
	 * One failing field aborts the whole node: no update is added for it and the node is dumped to
	 * the failure folder.
	 */
	public void handleNode(Node n, Transformer serializer){
		try {
			this.itemCount++;
			IntegrationUpdate command = new IntegrationUpdate();
			Systemout.println("File #"+this.fileCount+" Item #"+this.itemCount);
			
			// Mappings are applied in registration order, and a field can be both key and value.
			for (int columnNr = 0; columnNr<fields.size(); columnNr++){
				IntegrationField field = (IntegrationField)fields.elementAt(columnNr);	
				Node valuenode = XPathAPI.selectSingleNode(n, field.fieldExpression);
				
				// The value is the node's first child text, so the expression must select an
				// element with text or an attribute. A missing node or an empty element throws
				// here and fails the item.
				String value = valuenode.getFirstChild().getNodeValue();
				value = field.transformValue(value);
				
				if (field.isValue){
					command.addValue(field.fieldNameLocal, value);
				}
				if (field.isKey){
					command.addKey(field.fieldNameLocal, value);
				}
			}
			Systemout.println(command.toString());
			this.allUpdates.add(command);
			// Hvis gået godt gem item i Succes
			dumpNode(n, this.outputFolderSucces);

		} catch (Exception e ){
			// Hvis gået galt gem item i Failure
			dumpNode(n, this.outputFolderFailure);
			e.printStackTrace();
		}
	}
	
	private void dumpNode(Node n, String folder){
		try {
			if(serializer == null)
			 {
			  serializer = TransformerFactory.newInstance().newTransformer();
			 }
			// Example: item 5 from orders.xml is written as <timestamp>_5_orders.xml in the given
			// folder; a write failure is only logged.
			String dumpFilename = folder+"/"+currentTimestamp+"_"+this.itemCount+"_"+this.currentFile;
			Systemout.println("Writing output to : "+dumpFilename);
			File dumpFile = new File(dumpFilename);
			dumpFile.createNewFile();
			StreamResult sr = new StreamResult(dumpFile);			
			serializer.transform(new DOMSource(n), sr);
		} catch (Exception ex){
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Error saving XML parts", this, ex);
		}
	}
	
	public boolean testReady() {
		return true;
	}
	
	Vector fields = new Vector();
	public void addField(IntegrationField field){
		fields.add(field);
	}

}
