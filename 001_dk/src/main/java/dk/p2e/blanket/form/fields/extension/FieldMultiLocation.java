/*
 * Edits the list of location names held in the shared multi-location data of the current command.
 * Existing names are shown with a delete checkbox each, followed by a text area for new names. A
 * submit queues insert SQL for each new non-blank line and delete SQL for each ticked checkbox
 * index, and getSqlUpdateDatabaseRecords returns both together. Creating or updating the field
 * definition makes sure the related multi-values table exists.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FieldMultiLocation extends Field{

	public FieldMultiLocation() {
		super();
		isSearchable=false;
		isValueSelect=false;
		isValueUpdateField=false; //Updates to sub-table
		isValueUpdateTable=true; //Updates to form table
	}
	
	@Override
	public void initialize(Command c, Security s) {
		// Registers the standard location title name with the multi-location data; the render
		// methods later read values back under the same name.
		getMultiLocation().registerFieldName(MultiLocationHandler.getLocationTitleName()); // Register ordinary location field
	}

	@Override
	public String renderItemEdit() {
		StringBuilder s=new StringBuilder();
		Vector names =getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
		for (int i = 0; i < names.size(); i++) {
			s.append("<p>");
			// Checkbox names carry the list index, e.g. name_0 and name_1, and
			// updateValuesFromParameter reads these keys back to choose which rows to delete.
			s.append(ElementInput.htmlCheckbox(getFieldName()+"_"+i, "delete"));
			s.append(" "); // Space
			s.append(escapeHtml((String) names.get(i)));
			s.append("</p>");						
		} 
		s.append(ElementInput.htmlTextArea(getFieldName(), FieldValue, StyleNames.FIELD_MEMO, 1, Policy.standardWidthMemo));
		
		return s.toString();
	}
	
	@Override
	public String renderItemShow() {
		StringBuilder s=new StringBuilder();
		Vector names =getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
		for (int i = 0; i < names.size(); i++) {
			s.append("<p>");
			s.append(escapeHtml((String) names.get(i)));
			s.append("</p>");						
		}
		return s.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; a null input is returned as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	public boolean renderNestedCell=true;
	@Override
	public String renderHeatmapCell(int itemNumber) {
		StringBuilder s=new StringBuilder();
		Vector names =getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
		// With renderNestedCell the names go into a one-row inner table, which is wrapped in its
		// own td only for the heat command.
		if (renderNestedCell){
			 if ( c.COMMAND==Command.COMMAND_HEAT) 	s.append("<td style='padding: 0px;'>");
			 s.append("<table><tr>");
		}
		for (int i = 0; i < names.size(); i++) {
			s.append("<th>");
			s.append(escapeHtml((String) names.get(i)));			
			s.append("</th>");						
		} 
		if (renderNestedCell){
			s.append("</tr></table>");
			 if (c.COMMAND==Command.COMMAND_HEAT) s.append("</td>");
		}
		return s.toString();
	}
	
	/**
	 * Holds delete statements from the parameter update until getSqlUpdateDatabaseRecords adds
	 * them to its result.
	 */
	Vector deleteUpdates= new Vector();

	@Override
	public int updateValuesFromParameter(Hashtable values) {
		// Insert new rows
		String newValue=(String)values.get(getFieldName());
		if (!Parser.isEmpty(newValue)){
			FieldValue=newValue;
			needsDatabaseUpdate=true;
		}
		// Delete request. Prepare sql query
		for (int i = 0; i < 100; i++) {
			if (values.containsKey(getFieldName()+"_"+i)){
				deleteUpdates.add(getMultiLocation().getDeleteRowSql(i));
				needsDatabaseUpdate=true;
			}
		}
		// Any insert or delete sets flagSkipValidate on the command.
		if (needsDatabaseUpdate) c.flagSkipValidate=true; //Show page again (not a "complete" submit, clean up necessary)
		return 0;
	}
	
	@Override
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {				
		Vector updates= new Vector();
		if (!Parser.isEmpty(FieldValue)){
			// Lines are split on a newline or '|', so "A|B\n\nC" yields A, B and C; blank lines
			// are dropped after trimming.
			String[] newItems = FieldValue.replace("|", "\n").split("\n");
			for (int i = 0; i < newItems.length; i++) {
				String name=newItems[i].trim();
				if (!name.equals("")){
					updates.add(getMultiLocation().getInsertRowSql(name));					
				}				
			}			
		}		
		//Add queued row deletes
		updates.addAll(deleteUpdates);
		return updates;		
	}
	
	public MultiLocationData getMultiLocation(){
		// Every call goes through MultiLocationHandler with the current command rather than
		// caching the result in this field.
		return MultiLocationHandler.getMultiLocation(c); 
	}
	
	// DATABASE INFO
	

    private void createRelatedTable(String datatablename, Connection conn)  throws SQLException {  
    	try{
    		// The table is created for the form table c.tablename; an SQLException is caught here,
    		// so both definition methods still return an empty string.
    		DbStructure.executeCreateTableMultiValues(c.tablename, c.getConnection());
    	} catch(SQLException ex) {
    		String error= datatablename+" for "+c.tablename+" not created";
    	}        	
    }
 
	@Override
	public String executeFieldDefinitionCreate() throws SQLException {
        createRelatedTable(c.tablename, c.getConnection());
        return "";		
	}
	
	@Override
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
		// Assure existence of relation table
        createRelatedTable(c.tablename, c.getConnection());
        return "";
	}

}
