/*
 * Runs a configured SQL query for the current record and shows its result as a read-only table
 * that is never edited, listed, grouped or searched. initialize decides visibility and layout from
 * the config values, and renderItemShow builds and renders the query. renderItemExport reuses that
 * HTML and turns it back into rows for an export template.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.html.table.TableObject;
import dk.p2e.html.table.TableTransformer;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;
import dk.lanlarex.dashboard.Widget;
import dk.lanlarex.dashboard.WidgetQuery;

public class FieldSqlData extends Field  {
	Security s;
	// Konstruktør
	public FieldSqlData() {
		this.isValueVirtual = true;
		this.isValueSelect = false;

		this.isInLists = false;
		this.isGroupable = false;
		this.isSearchable = false;
	}

	// Bruges til ikke database afhængig initiering af feltet inden formularen vises.
	public void initialize(Command c, Security s) {
		this.s = s;
		// Hidden unless the form is being exported or FieldConfig3 holds a nonzero number.
		editField = false;
		if( !c.flagExport && Parser.getInteger(FieldConfig3)==0 ) showField = false;
		if( Parser.getInteger(FieldConfig1)==1 ) transposed = true;
		super.initialize(c, s);
	}

	boolean transposed = false;

	/* Udfører SQL fra FieldConfig2 ([DataID] og [UserID] erstattes) og viser resultatet som tabel,
	 * transponeret hvis FieldConfig1 er 1.
	 */
	public String renderItemShow() {
		// The placeholders are replaced as plain text, so record 42 turns "WHERE DataID=[DataID]"
		// into "WHERE DataID=42".
		String sql = FieldConfig2
			.replace("[DataID]", ""+c.DataID)
			.replace("[UserID]", ""+s.getUserID());

		try {
			int tableType = this.transposed?Widget.LAYOUT_TABLE_TRANSPOSED:Widget.LAYOUT_TABLE;
			WidgetQuery wq = new WidgetQuery(sql, tableType, "");
			return wq.renderInner(c, s);
		} catch( Exception e) {
			e.printStackTrace();
			return "Error: "+ e.getMessage();
		}
	}

	public void renderItemExport(AbstractTemplate template, boolean embedded) throws Exception {
		// Parses the rendered HTML table into a row-by-column array and adds it to the template
		// under the field's name.
		String htmlTable = renderItemShow();
		TableObject tt = TableTransformer.transfromTableContent(htmlTable);
		String[][] table = tt.getDoubleArray();
		template.addTable(FieldName, table);
	}
}
