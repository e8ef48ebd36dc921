/*
 * A variant of the remote-key field whose editor is a select box listing every row of the remote
 * query. FieldConfig2 is cut before its last "WHERE" to get that list. Output starts at column 2,
 * leaving out the first column.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

public class FieldRemoteKeyLookup extends FieldRemoteKey {

	
	public FieldRemoteKeyLookup() {
		super();
		this.isQuickFilter = false;
	}
	
	public String renderItemShow() {
		return renderLookupOutput(2);		
	}
	
	public String renderItemEdit() {
		return renderLookupSelector() + "<br/>" + renderLookupOutput(2);
	}
	
	protected String renderLookupSelector() {

		java.sql.Connection conn = this.c.getRemoteDb(Integer.parseInt(FieldConfig1)).getConnection();
		
        // FieldConfig2 must contain "WHERE". "SELECT ID, Name FROM t WHERE ID=?" becomes "SELECT
        // ID, Name FROM t ".
        String sql = this.FieldConfig2.substring(0, this.FieldConfig2.lastIndexOf("WHERE"));
		String jsChangecode = "onChange=\"javascript:" + buildJS() + "\"";
		String out = null;

		out = ElementInput.renderSelectBox(this.getFieldName(), this.FieldValue, sql, conn, true, false);

		// The change handler goes right after the first "SELECT " in the rendered markup, which
		// depends on that exact casing.
		out = out.replaceFirst("SELECT ", "SELECT " + jsChangecode);
		dk.p2e.util.DbClose.close(conn);
		return out;
	}

	public String renderItemSearchField(int i) {
		
        java.sql.Connection conn = this.c.getRemoteDb(Integer.parseInt(FieldConfig1)).getConnection();
        String sql = this.FieldConfig2.substring(0, this.FieldConfig2.lastIndexOf("WHERE"));
		String out = ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", sql, conn, true, false);
		dk.p2e.util.DbClose.close(conn);
		return out;
	}


}
