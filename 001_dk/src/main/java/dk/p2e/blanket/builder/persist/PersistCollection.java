package dk.p2e.blanket.builder.persist;

import dk.p2e.util.Systemout;
import dk.p2e.util.XmlHelper;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Baseclass for sorting a collection (aka "solution") of definition types which can be persisted
 * Allows for handling of relations, import/export, validation, etc.
 * for
 * 		- Backup to file
 * 		- Restore from file
 * 		- Create from template
 * 		- etc.
 * 
 * Every field of type Vector in an implementing subclass is named after the
 * persistence table class (in PACKAGEPATH) whose entries it holds.
 * 
 *
 */
public abstract class PersistCollection {


	
	/**
	 * Defines where in the solution system elements are held/loaded/named
	 */
	protected static String PACKAGEPATH =  "dk.p2e.blanket.builder.persist";
	/**
	 * Static and shared, so a subclass constructor that sets it changes it for every instance.
	 */
	protected static String XMLROOTNAME = "solution";
	
	
	
	
	/**
	 * Loads data from the database into the current solution object instance.
	 * This implies that typically it is only a matter of calling loadData on all the fields of type 'Vector'
	 * 
	 * - All Vectors of the current instance are loaded with the data form the database.
	 * 
	 * @param conn
	 * @param whereClause
	 */
	public void load(Connection conn, String whereClause) {
		// Only fields declared directly on the subclass are seen; fields inherited from a
		// superclass are skipped.
		Class myClass = this.getClass();
        Field[] fieldList = myClass.getDeclaredFields();

        for (int i = 0; i < fieldList.length; i++) { // loop through class fields
            Field attribute = fieldList[i];
            String attributeClassName = attribute.getType().getName();

            if(attributeClassName.equals("java.util.Vector")) {
        		try {
        			// A table that fails to load keeps its previous Vector, and the other tables
        			// still load.
        			Vector subitems = loadSubtables(attribute, conn, whereClause);
    				attribute.set(this, subitems);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
            }
        }
	}
	
	/**
	 * Uses reflection to find and load subtables
	 */
	private Vector loadSubtables (Field vectorRef, Connection conn, String whereClause) throws Exception {
		Vector lines = null;
		// The Vector field name must equal a PersistTable class name in PACKAGEPATH.
		Class tableClass = Class.forName( PACKAGEPATH + "." + vectorRef.getName() );        					
		Object o = tableClass.newInstance();
		
		Systemout.println("Handling " + vectorRef.getName());
		Class[] args = new Class[] {Connection.class, String.class};
		Method m = tableClass.getMethod("loadData", args);   				// Get the method
		Object[] argValue = new Object[] {conn, whereClause};
		// The loaded rows come from a fresh instance that only serves as the loader.
		lines = (Vector)m.invoke(o, argValue);
		
		Systemout.println("... found " + lines.size() + " elements");
		return lines;
	}
	
	
	
	
	public abstract void prepareCreate(Connection conn);
	
	/**
	 * By default does nothing. Can be overwritten by implementing subclasses
	 * @param conn
	 */
	protected void prepareRestore(Connection conn) {
	}
	
	/**
	 * Saves the current data instance an an <solution>-xml formated String. Uses reflection to access contents
	 * @return String in xml format
	 */
	public String saveXml  () {
		StringBuilder xml = new StringBuilder();
		
		// The header declares ISO-8859-1, but the result is a Java String and its encoding depends
		// on how it is later stored.
		xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		xml.append("<" + XMLROOTNAME + ">\n");
		Class myClass = this.getClass();
        Field[] fieldList = myClass.getDeclaredFields();

        for (int i = 0; i < fieldList.length; i++) { // loop through class fields
            Field attribute = fieldList[i];
            String attributeClassName = attribute.getType().getName();

            if(attributeClassName.equals("java.util.Vector")) {
            	String tableData = saveSubtableXml(attribute);
        		// Tables with no rows are left out of the XML; loadXML then gives them an empty
        		// Vector.
        		if (tableData != null && tableData.length() != 0) {
        			// Rows are wrapped in a "<fieldname>List" element, and each row is tagged with
        			// the field name that loadXML searches for.
        			xml.append( XmlHelper.wrapRawNodeXML(attribute.getName() + "List", tableData, "\t") );
        		}
            }
        }
        
        xml.append("</" + XMLROOTNAME + ">\n");
        
        return xml.toString();
	}
	
	
	
	private String saveSubtableXml (Field vectorRef) {
		
		StringBuilder lines = new StringBuilder();
		
		try {
			Vector list = (Vector)vectorRef.get(this);
			for (int i=0; i<list.size(); i++) {
				PersistTable line = (PersistTable)list.get(i);
				// The line is already dereferenced by the saveXml call, so a null element throws
				// before this check is reached.
				String lineXml = line.saveXml();
				
				if (line != null) {
					lines.append( XmlHelper.wrapRawNodeXML(vectorRef.getName(), lineXml, "\t\t") );
				}
			}
			
			// Any exception makes this return null, which the caller skips.
			return lines.toString();
		} catch (Exception e) {
			// Unreadable subtable is skipped
		}
		
		return null;
	}
	
	
	
	
	
	/**
	 * Converts the contents into a collection of sql statements.
	 * Use reflections for easy of conversion.
	 * @return
	 */
	public Vector sql () {
		Vector sql = new Vector();

        // Get the fields declared by the implementing class
		Class myClass = this.getClass();
        Field[] fieldList = myClass.getDeclaredFields();

        for (int i = 0; i < fieldList.length; i++) { // loop through class fields
            Field attribute = fieldList[i];
            String attributeClassName = attribute.getType().getName();

            if(attributeClassName.equals("java.util.Vector")) {
        		// Field order decides statement order, so parent tables must be declared before
        		// their child tables.
        		Vector tableSql = sqlSubtable ( attribute );
        		if (tableSql != null) {
        			sql.addAll( tableSql );
        		}
            }
        }
        
        return sql;
	}
	
	
	
	private Vector sqlSubtable (Field vectorRef) {
		
		Vector linesSql = new Vector();
		
		try {
			Vector list = (Vector)vectorRef.get(this);
			for (int i=0; i<list.size(); i++) {
				PersistTable line = (PersistTable)list.get(i);
				if (line != null) {
					String lineSql = line.sql();
					linesSql.add(lineSql);
				}
			}
			
			return linesSql;
		} catch (Exception e) {
			// Unreadable subtable results in null
		}
		
		// A null result here is skipped by sql().
		return null;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 
	 * Converts XML format into the objects of this solution.
	 * Objects must be able to handle no or bad data in the xml-format or throw exceptions to abort
	 * This does NOT include data from the database at any point.
	 * 
	 * @param xmlString
	 */
	public void loadXML(String xmlString) {
		try {
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	        // Do not resolve external entities or DTDs
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        docBuilderFactory.setExpandEntityReferences(false);
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        Reader reader = new StringReader( xmlString );
	        Document doc = docBuilder.parse( new InputSource(reader) );
	        
	        
	        Class myClass = this.getClass();
	        Field[] fieldList = myClass.getDeclaredFields();

	        for (int i = 0; i < fieldList.length; i++) { // loop through class fields
	            Field attribute = fieldList[i];
	            String attributeClassName = attribute.getType().getName();

	            if(attributeClassName.equals("java.util.Vector")) {
	            	String elementLevelName = attribute.getName();
	            	// getElementsByTagName searches the whole document, so the row tag name must
	            	// not appear at any other level.
	            	NodeList listItems =  doc.getElementsByTagName(elementLevelName);
	            	Vector result = loadSubtableXML (attribute, listItems);
	            	// On a parse failure no field is set, so earlier contents remain.
	            	attribute.set(this, result);
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	
	
	
	
	
	public Vector loadSubtableXML (Field vectorRef, NodeList nl) {
		Vector result = new Vector();
		try {
			Class tableClass = Class.forName( PACKAGEPATH + "." + vectorRef.getName() );        					
			Object o = tableClass.newInstance();
			
			Class[] args = new Class[] {NodeList.class};
			Method m = tableClass.getMethod("loadXML", args);   		// Get the method
			Object[] argValue = new Object[] {nl};
			// If the class is not found or the call fails, the table becomes an empty Vector
			// instead of aborting the whole load.
			result = (Vector)m.invoke(o, argValue);
		} catch (Exception e) {
			// Unknown subtable results in an empty list
		}
		
		return result;
	}
	
	

	
	
	

	
	
	
		
}
