package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;

/**
 * Show a field where a user can type, and retrieve the correct values from 
 * any given reference defined.
 *
 */
public class FieldTextSuggest extends FieldText implements InterfaceAutocomplete
{
	String ajaxSourceName = null;	// Set to class name
	int standardLength = 30;

	public FieldTextSuggest() {
		this.ajaxSourceName = FieldTextSuggest.class.getName();
		this.maxContentLength = 80;
	}

	public String getAutoCompleteQuery(String param,boolean isParamNumber,int FeltID,java.sql.Connection conn,Security user) {
		ApplicationCache cache = ServerRessources.getCache(true);
		String fullName = cache.getFieldFullname(FeltID,conn);		// For family.team -> get table NAME
		// The full name has the form table.column. Part 0 is the table and part 1 the column. A
		// name without a dot makes partName[1] fail.
		String[] partName = fullName.split("\\.");
		String sql = "";
		// Escape the user text before it goes into the string literal
		String safeParam = param == null ? null : param.replace("\\","\\\\").replace("'","''");
		// Backslashes are doubled so none can escape the closing quote, and quotes are doubled, so
		// O'Brien becomes O''Brien. A null param becomes the text null. A % or _ typed by the user
		// still acts as a LIKE wildcard in this prefix match.
		sql = "SELECT DISTINCT "+partName[1]+" FROM "+partName[0]+" WHERE "+partName[1]+" LIKE '"+safeParam+"%'";
		return sql;
	}

	public String renderItemEdit() {
		// 1: Render javascript to connect this element to the correct URL
		// 2: Insert the base Input element in the GUI
		c.requireScriptAjaxLookup = true;
		// The connector binds the input by field name to this class as the source, together with
		// FeltID.
		return super.renderItemEdit() + ScriptElements.buildAjaxConnector(this.getFieldName(), this.ajaxSourceName,this.FeltID,false);
	}

    // SEARCH FIELD
	
	public String renderItemSearchField(int i)
	{
		c.requireScriptAjaxLookup = true;
		String fieldStd = ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i,"",this.standardLength,true);
		// The search input gets the same connector, bound to the query value name instead of the
		// field name.
		return fieldStd + ScriptElements.buildAjaxConnector(HttpNames.QUERY_VALUE_PREFIX+i,this.ajaxSourceName,this.FeltID,false);
	}
}
