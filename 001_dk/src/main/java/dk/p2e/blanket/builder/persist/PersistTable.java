package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;
import dk.p2e.util.XmlHelper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Baseclass for persistence tables which can be saved to a file and for which a sql string can be produced for associated data.
 *
 * Methods must be able to interface solely with the objects of this persistence table only and
 * handle saving to and from file and eventually a sql command that can be directly executed
 * (Ie. no table or column resolving. NOT lookup of parent or child elements!).
 *
 *
 *
 */
public abstract class PersistTable {

	
	/**
	 * Loads data from the local database table based on an sql string NOT including ORDER BY.
	 * 
	 * @param conn Local connection to use
	 * @param whereClause The additional SQL expression compatible with <field>=<value>
	 * @return
	 */
	public Vector loadData (Connection conn, String whereClause) {
		Vector items = new Vector();
	
		// The where clause is pasted into the SQL text unescaped.
		String sql = selectDataSql (whereClause);
		ResultSet rs = null;
		Statement stmt = null;
		
		// Only String fields are filled, and each column must match a field name.
		Field[] fieldList = this.getClass().getDeclaredFields();
		try {
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery( sql );
			while ( rs.next() ) { // Cursor operation
				Object entry  = this.getClass().newInstance();
				
				for (int i = 0; i < fieldList.length; i++) { // loop through class fields
					Field attribute = fieldList[i];
					String attributeClassName = attribute.getType().getName();
	
					if(attributeClassName.equals("java.lang.String")) {
						// Values read from the database go through XML decoding as well.
						String value = XmlHelper.decodeXML(rs.getString( attribute.getName() ));
						attribute.set(entry, value);
					}
				}
				
				
				items.add(entry);
			}
		} catch (Exception e) {
			// An error stops the read and returns the rows read so far; the statement and result
			// set are closed in the finally block.
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
			DbClose.close(stmt);
		}
		
		return items;
	}
	
	
	
	
	
	protected String selectDataSql (String whereClause) {
		// The table name is the simple class name, so a class must share its table's name.
		return "SELECT * FROM " + getClassName (this) + " WHERE " + whereClause;
	}

	
	
	
	
	
	public Vector loadXML (NodeList nl) {
		Vector items = new Vector();
		Field[] fieldList = this.getClass().getDeclaredFields();
		
		for(int itemNr = 0; itemNr < nl.getLength(); itemNr++) {
			Node item = nl.item(itemNr);
			
			try {
				Object entry   = this.getClass().newInstance();
				// A node with no matching child fields is dropped rather than added as an all-null
				// row.
				boolean isEmpty = true;
				
				for (int i = 0; i < fieldList.length; i++) { // loop through class fields
					Field attribute = fieldList[i];
					String attributeClassName = attribute.getType().getName();
	
					if(attributeClassName.equals("java.lang.String")) {
						String fieldName = attribute.getName();
						// Looks up a child element with the field's name relative to the row node.
						Node valueNode = XPathAPI.selectSingleNode(item, fieldName);
						
						if (valueNode != null) {
							String value = XmlHelper.decodeXML( valueNode.getTextContent() );
							attribute.set(entry, value);
							isEmpty = false;
						}
					}
				}
				
				// An entry that fails halfway is skipped, and the remaining rows still load.
				if (!isEmpty) items.add (entry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return items;
	}
	
	

	
	
	
	/**
	 * Note that its only string fields that can be handled by this method
	 * @return
	 */
	public String saveXml () {
		
		StringBuilder line = new StringBuilder();
		
		Class entryClass = this.getClass();
		Field[] fieldList = entryClass.getDeclaredFields();
		
		
		try {
			for (int i = 0; i < fieldList.length; i++) { // loop through class fields
				Field attribute = fieldList[i];
				String attributeClassName = attribute.getType().getName();
	
				if(attributeClassName.equals("java.lang.String")) {
					String value = (String)attribute.get(this);
					// Null fields are left out of the XML, so after reload they stay null.
					if (value != null) {
						value = XmlHelper.encodeXML(value);
						line.append("\t\t\t" + XmlHelper.wrapXML(attribute.getName(), value) );
					}
				}
			}
			
			
			
			return line.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	/**
	 * Note that its only string fields that can be handled by this method
	 * 
	 * Generates an sql statement using only string fields 
	 * @return sql string or null if failed
	 */
	public String sql () {
		
		Class myClass = this.getClass();
        Field[] fieldList = myClass.getDeclaredFields();
        
        try {
			StringBuilder names = new StringBuilder();
			StringBuilder values = new StringBuilder();
	        for (int i = 0; i < fieldList.length; i++) { // loop through class fields
	            Field attribute = fieldList[i];
	            String attributeClassName = attribute.getType().getName();

	            if(attributeClassName.equals("java.lang.String")) {
	            	String value = (String)attribute.get(this);
	            	// Null fields are left out of the column list, so the database default applies
	            	// to them.
	            	if (value != null) {
	            		value = DbConnection.escapeSQL(value);
	            		
	            		names.append( attribute.getName() + ","); 
	            		values.append( "'" + value + "',");
	            	}
	            }
	        }
	        
	        
	        // Remove trailing comma in each StringBuilder.
	        names = names.deleteCharAt(names.length() - 1);
	        // When every field is null, the first deleteCharAt throws, and the resulting null
	        // statement fails the batch.
	        values = values.deleteCharAt(values.length() - 1);
	        
	        String tablename = getClassName(this);
	        // Values are always quoted as strings, so numeric columns depend on the database
	        // converting them.
	        return "INSERT INTO " + tablename + " (" + names.toString() +") VALUES (" + values.toString() + ");";
        } catch (Exception e) {
			e.printStackTrace();
			return null;
        }
        
	}
	
	
	
	private static String getClassName(Object o) {
		String fullName = o.getClass().getName();
		int namePosStart = fullName.lastIndexOf(".");
		// For example, "a.b.integration" gives "integration".
		return fullName.substring(namePosStart + 1, fullName.length());
	}
	
	
	
	
	
}
