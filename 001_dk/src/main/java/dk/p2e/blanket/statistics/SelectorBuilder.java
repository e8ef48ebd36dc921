/*
 * Builds an HTML GET form laid out as a two-column statistics table, where each row pairs a title
 * cell with an input or select box. The constructor writes a header row into the shared form
 * buffer, each add method appends one row to it, and render appends the submit button and the
 * hidden command and SagID fields before wrapping the whole buffer, so render must come last.
 * Field select boxes are filled from SQL over the form-field table, limited to the given SagID and
 * to fields with ParentFeltID 0, with extra fixed options appended through UNION.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;

import java.sql.Connection;

public class SelectorBuilder {

	/**
	 * The header spans both columns; the SagID and connection are kept for the select-box queries
	 * built by later rows.
	 */
	public SelectorBuilder(String headerTitle, int SagID, Connection conn) {
		super();
		this.SagID = SagID;
		this.conn = conn;

		form.append( ElementContent.wrapTableHeaderRow(headerTitle, 2) );
	}

	public void addVariableSelectorRow(String title) {
		addVariableSelectorRow(title, HttpNames.STATISTIC_PARAM, false);
	}

	public void addIntervalSelectorRow(String title, String sysname, String help) {
		addIntervalSelectorRow(title, sysname, help, "");
	}

	/**
	 * The help text goes after the input in the same cell, separated by a space.
	 */
	public void addIntervalSelectorRow(String title, String sysname, String help, String defaultValue) {
		String variable = ElementInput.htmlInput(sysname, defaultValue) + " " + help;

		form.append( ElementContent.wrapTableRow (
		   ElementContent.wrapTableCellValue( title )+
		   ElementContent.wrapTableCellValue( variable )
        ));
	}

	/**
	 * Produces a UNION clause that adds one fixed option whose system name and label are both the
	 * given name, e.g. "CreatedAt" gives UNION SELECT 'CreatedAt' as FeltSystemNavn, 'CreatedAt'
	 * as FeltNavn.
	 */
	public static String getSystemDate(String name) {
		return " UNION SELECT '"+name+"' as FeltSystemNavn, '"+name+"' as FeltNavn";
	}

	public void addDateSelectorRow(String title, String sysname, String selected, boolean allowEmpty) {
		// Date, date-time and age field types
		String fieldList1 = "SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " WHERE FeltTypeID IN (20,22,1010,1011,1012,1013) AND SagID="+SagID+" AND ParentFeltID=0" +
				getSystemDate("CreatedAt") + getSystemDate("ModifiedAt") + getSystemDate("StatusSetAt");

		String variable = ElementInput.renderSelectBox(sysname, selected, fieldList1, conn, allowEmpty);

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( variable )
	        ));
	}

	/**
	 * Lists text fields plus a fixed 'Resume' option, with selected as the preselected value.
	 */
	public void addTextSelectorRow(String title, String sysname, String selected, boolean allowEmpty) {
		// Text field types
		String fieldList1 = "SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " WHERE FeltTypeID IN (30,31) AND SagID="+SagID+" AND ParentFeltID=0" +
				" UNION SELECT 'Resume' as FeltSystemNavn, 'Resume' as FeltNavn";
		
		String variable = ElementInput.renderSelectBox(sysname, selected, fieldList1, conn, allowEmpty);

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( variable )
	        ));
	}

	public void addVariableSelectorRow(String title, String sysname, boolean allowEmpty) {
		addVariableSelectorRow(title, sysname, "", allowEmpty);
	}

	/**
	 * Offers fields whose data type has StatisticTestType 2, plus a fixed 'Revision' option; the
	 * JOIN on FeltTypeID is what makes that column reachable.
	 */
	public void addVariableSelectorRow(String title, String sysname, String value, boolean allowEmpty) {
		String fieldList1 = "SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " JOIN "+DbNames.DATATYPE+" ON "+DbNames.DATATYPE+".FeltTypeID = "+DbNames.FORMFELT+".FeltTypeID" +
				" WHERE "+DbNames.DATATYPE+".StatisticTestType = 2 AND SagID="+SagID+" AND ParentFeltID=0" +
				" UNION SELECT 'Revision' as FeltSystemNavn, 'Revision' as FeltNavn";

		String variable = ElementInput.renderSelectBox(sysname, value, fieldList1, conn, allowEmpty);

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( variable )
	        ));
	}

	/**
	 * Works like the variable selector but adds five fixed options, C2M, C2S, C2T, M2S and M2T,
	 * each labelled as an age between a pair of timestamps; nothing is preselected.
	 */
	public void addVariableOrTimespanSelectorRow(String title, String sysname, boolean allowEmpty) {
		String fieldList1 = "SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " JOIN "+DbNames.DATATYPE+" ON "+DbNames.DATATYPE+".FeltTypeID = "+DbNames.FORMFELT+".FeltTypeID" +
				" WHERE "+DbNames.DATATYPE+".StatisticTestType = 2 AND SagID="+SagID+" AND ParentFeltID=0"+
		        " UNION SELECT 'C2M' as FeltSystemNavn, 'Age( Created, Modified )' as FeltNavn"+
		        " UNION SELECT 'C2S' as FeltSystemNavn, 'Age( Created, Status set )' as FeltNavn"+
		        " UNION SELECT 'C2T' as FeltSystemNavn, 'Age( Created, Finalized )' as FeltNavn"+
		        " UNION SELECT 'M2S' as FeltSystemNavn, 'Age( Modified, Status set )' as FeltNavn"+
		        " UNION SELECT 'M2T' as FeltSystemNavn, 'Age( Modified, Finalized )' as FeltNavn"+
				"";
		
		String variable = ElementInput.renderSelectBox(sysname, "", fieldList1, conn, allowEmpty);

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( variable )
	        ));
	}

	public void addGroupingSelectorRow(String title) {
		addGroupingSelectorRow(title, HttpNames.STATISTIC_GROUP1, false);
	}

	/**
	 * Groupings use StatisticTestType 1 where variables use 2, so a field with a given data type
	 * appears in only one of the two lists.
	 */
	public void addGroupingSelectorRow(String title, String sysname, boolean allowEmpty) {
		String fieldList2 = "SELECT FeltSystemNavn, FeltNavn FROM " + DbNames.FORMFELT + " JOIN "+DbNames.DATATYPE+" ON "+DbNames.DATATYPE+".FeltTypeID = "+DbNames.FORMFELT+".FeltTypeID" +
			" WHERE "+DbNames.DATATYPE+".StatisticTestType = 1 AND SagID="+SagID+" AND ParentFeltID=0";

		String variable = ElementInput.renderSelectBox(sysname, "", fieldList2, conn, allowEmpty );

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( variable )
	        ));
	}

	public void addFixZerosSelectorRow(String title) {
		addFixZerosSelectorRow(title, false);
	}

	/**
	 * The blank label maps to 0 and X to 1; fix preselects 1, otherwise 0.
	 */
	public void addFixZerosSelectorRow(String title, boolean fix) {
		String[] labels = new String[] { " ", "X" };
		String[] values = new String[] { "0", "1" };

		String value = fix ? values[1] : values[0];

		String fixzeros = ElementInput.renderSelectBox(HttpNames.STATISTIC_FIXZERO, value, labels, values, false);

		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( fixzeros )
	        ));
	}

	public void addFreeformRow(String title, String value) {
		form.append( ElementContent.wrapTableRow (
				   ElementContent.wrapTableCellValue( title )+
				   ElementContent.wrapTableCellValue( value )
		        ));
	}

	/**
	 * These are parallel arrays: position i of fMappings is the submitted value and position i of
	 * fFuncReal is the matching SQL aggregate, so "2" means AVG and "0" maps to an empty function
	 * name.
	 */
	public static final String[] fMappings = new String[] { "0", "1", "2", "3", "4" };
	public static final String[] fFuncReal = new String[] { "", "SUM", "AVG", "MAX", "MIN" };

	/**
	 * Display labels in the same order; they are replaced by the language labels on each
	 * getFunctionSelector call.
	 */
	String[] fFuncShow = new String[] { "", "", "", "", "" };

	/**
	 * The labels are ordered to line up with fMappings, so the count label is submitted as "0",
	 * which is also the preselected value.
	 */
	public String getFunctionSelector(String sysname, Command command) {
		Language language = command.language;
		String[] names = new String[] {
			language.MeasurelogFunctionCount, language.MeasurelogFunctionSum, language.MeasurelogFunctionAvg, language.MeasurelogFunctionMax, language.MeasurelogFunctionMin
		};
		fFuncShow = names;
		return ElementInput.renderSelectBox(sysname, "0", fFuncShow, fMappings, false);
	}

	public void addFunctionSelectorRow(String title, String sysname, Command command) {
		form.append( ElementContent.wrapTableRow (
			   ElementContent.wrapTableCellValue( title )+
			   ElementContent.wrapTableCellValue( getFunctionSelector(sysname, command) )
	        ));
	}

	/**
	 * Each call appends another submit row and another set of hidden fields to the buffer, so it
	 * is meant to be called once, after all rows.
	 */
	public String render(String command, String submitTitle) {
		form.append( ElementContent.wrapTableRow (
				   ElementContent.wrapTableCellValue("")+
				   ElementContent.wrapTableCellValue( ElementInput.htmlSubmitButton(submitTitle).toString() )
		        ));

		form.append( ElementInput.htmlHidden("command", command) );
		form.append( ElementInput.htmlHidden("SagID", SagID) );

		return ElementContent.wrapFormGet( ElementContent.wrapTableGrid ( form.toString(), StyleNames.TABLE_STATISTICS) );
	}
	
	StringBuilder form = new StringBuilder();
	int SagID;
	Connection conn;

}
