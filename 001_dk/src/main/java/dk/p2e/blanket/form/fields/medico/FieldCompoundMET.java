/*
 * Computes a result as the product of three sub-fields: a checkbox collection of months, an
 * integer frequency and an integer time. Each sub-field is made by cloning this field under the
 * suffix YEAR, FREQ or TIME. The sub-fields are created only outside list mode; there, selecting
 * concatenates the four columns with '@', setFieldValue splits them back, and editing renders the
 * three editors beside the result. On submit, the sub-fields are updated first and the product is
 * recomputed from their values. Update SQL and table definitions are gathered from the sub-fields
 * and this field together.
 */
package dk.p2e.blanket.form.fields.medico;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.QuickSearchListFactory;
import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.blanket.form.fields.special.FieldCalcFormula;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class FieldCompoundMET extends FieldCalcFormula {

	FieldCheckboxCollection fieldMonthsTrained;
	FieldNumberInteger fieldNumberFrequency;
	FieldNumberInteger fieldTrainingLength;

    @Override
    public void initialize(Command c, Security s)
    {
    	
    	// Set formula
    	if (Parser.isEmpty(FieldConfig1)) FieldConfig1 = "1";
    	
    	// Appends the product formula to the factor; with FieldConfig1 empty and FieldName "met",
    	// the result is "1 *  [met_YEAR] * [met_FREQ] * [met_TIME] ".
    	FieldConfig1 += " *  [" + FieldName + "_YEAR] * [" + FieldName + "_FREQ] * [" + FieldName + "_TIME] ";
    	
    	// In list mode this block is skipped, so the three sub-field references stay null.
    	if (!c.listMode) {
        	
        	// Basics for sub-fields -- cloning from a running object
        	fieldMonthsTrained = new FieldCheckboxCollection();
        	Factory.cloneForSubview(this, fieldMonthsTrained, "YEAR");
        	fieldMonthsTrained.doInitialize(c, s);
        	
        	fieldNumberFrequency = new FieldNumberInteger();
        	Factory.cloneForSubview(this, fieldNumberFrequency, "FREQ");
        	fieldNumberFrequency.doInitialize(c, s);
        	
        	fieldTrainingLength = new FieldNumberInteger();
        	Factory.cloneForSubview(this, fieldTrainingLength, "TIME");
        	fieldTrainingLength.doInitialize(c, s);
    		
    		fieldMonthsTrained.addCustomCode(updateFunctionName() + "();");
    		fieldNumberFrequency.addCustomCode(updateFunctionName() + "();");
    		fieldTrainingLength.addCustomCode(updateFunctionName() + "();");
    	}
    	
    	// Initialize the compound field
    	super.initialize(c, s);
    	
    }
	
	@Override
	public String getSelectSQL(String tablename)
	{
		// A row then comes back under this field's alias as, for example, "110000000000@3@45@270",
		// which setFieldValue splits.
		if (editField && !c.listMode) {
			StringBuilder s = new StringBuilder();
			s.append("CONCAT(");
			s.append(fieldMonthsTrained.FieldName).append(",'@',");
			s.append(fieldNumberFrequency.FieldName).append(",'@',");
			s.append(fieldTrainingLength.FieldName).append(",'@',");
			s.append(FieldName);
			s.append(") AS ").append(FieldName);
			return s.toString();
		}
		return super.getSelectSQL(tablename);
	}

	@Override
	public void setFieldValue(String value)
	{
		if (editField && !c.listMode) {
			if (value != null) {
				// Expects four '@'-separated parts in the order getSelectSQL builds them: months,
				// frequency, time, result. For example, "110000000000@3@45@270" gives those four
				// values.
				String[] parts = value.split("@");
				fieldMonthsTrained.FieldValue = parts[0];
				fieldNumberFrequency.FieldValue = parts[1];
				fieldTrainingLength.FieldValue = parts[2];
				FieldValue = parts[3];
			}
			else {
				// A null value resets all parts to zero, with twelve month flags.
				fieldMonthsTrained.FieldValue = "000000000000";
				fieldNumberFrequency.FieldValue = "0";
				fieldTrainingLength.FieldValue = "0";
				FieldValue = "0";
			}
		}
		else super.setFieldValue(value);
	}
	
    @Override
	public String renderItemList()
	{
		if (FieldValue.isEmpty()) return "";
		// Shows the stored result with two decimals and the language's decimal separator; an empty
		// value shows as an empty string.
		return FormatNumber.formatDecimal(FieldValue, 2, true, c.language.LocaleKommaSeperator);
	}
	
	@Override
	public String renderItemEditDisplay()
	{
		StringBuilder content = new StringBuilder();
		content.append("<table><tr>");
		if (editField && !c.listMode) {
			content.append("<td>").append(fieldMonthsTrained.renderItemEdit()).append("</td>");
			content.append("<td>").append(fieldNumberFrequency.renderItemEdit()).append("</td>");
			content.append("<td>").append(fieldTrainingLength.renderItemEdit()).append("</td>");
		}
		else {
			content.append("<td>").append(fieldMonthsTrained.renderItemShow()).append("</td>");
			content.append("<td>").append(fieldNumberFrequency.renderItemShow()).append("</td>");
			content.append("<td>").append(fieldTrainingLength.renderItemShow()).append("</td>");
		}
		// The result sits in a span with id name_SHOW after the three sub-field cells, followed by
		// the hidden input and the combined validation code.
		content.append("<td>").append("<span id='" + getFieldName() + "_SHOW'>")
			.append(super.renderItemShow())
			.append("</span>")
			.append("</td>");
		content.append("</tr></table>");
		content.append(renderItemHidden())
			.append(getValidateCode());
		return content.toString();
	}

    @Override
	public String getValidateCode()
	{
		StringBuilder content = new StringBuilder();
		content.append(super.getValidateCode());
		content.append(fieldMonthsTrained.getValidateCode());
		content.append(fieldNumberFrequency.getValidateCode());
		content.append(fieldTrainingLength.getValidateCode());
		return content.toString();
	}
	
	@Override
	public int updateValuesFromParameter(Hashtable values)
	{
		int i = 0;
		// Returns the sum of the sub-field error counts, and this field becomes dirty if any
		// sub-field does.
		i += fieldMonthsTrained.updateValuesFromParameter(values);
		if (fieldMonthsTrained.needsDatabaseUpdate) needsDatabaseUpdate = true;
		
		i += fieldNumberFrequency.updateValuesFromParameter(values);
		if (fieldNumberFrequency.needsDatabaseUpdate) needsDatabaseUpdate = true;
		
		i += fieldTrainingLength.updateValuesFromParameter(values);
		if (fieldTrainingLength.needsDatabaseUpdate) needsDatabaseUpdate = true;
		
		// Recomputes the result from the set-month count, the frequency and the time;
		// "110000000000", "3" and "45" give 2 * 3 * 45 = "270".
		FieldValue = "" + (Parser.getInteger(fieldMonthsTrained.translateToNumeric(fieldMonthsTrained.FieldValue))
				* Parser.getInteger(fieldNumberFrequency.FieldValue)
				* Parser.getInteger(fieldTrainingLength.FieldValue) * 1);
		
		return i;
	}
	
    @Override
	public String getUpdateSQL(String tablename)
	{
		// ------------------------------------------------------------------
		// Only add a sub-field to the update list if it delivers an update part
		// ------------------------------------------------------------------

    	StringBuilder update = new StringBuilder();
		String p1 = fieldMonthsTrained.getUpdateSQL(tablename);
		String p2 = fieldNumberFrequency.getUpdateSQL(tablename);
		String p3 = fieldTrainingLength.getUpdateSQL(tablename);
		String p4 = super.getUpdateSQL(tablename);
		// Each non-empty sub-field part is followed by a comma, and this field's own part comes
		// last, giving "p1,p3,p4" when p2 is empty.
		if (!Parser.isEmpty(p1))
			update.append(p1).append(",");
		if (!Parser.isEmpty(p2))
			update.append(p2).append(",");
		if (!Parser.isEmpty(p3))
			update.append(p3).append(",");
		update.append(p4);
		return update.toString();
	}
	
	@Override
	public String getSqlUpdateDefinitions()
	{
		// No bulk update statement is produced for this field.
		return null;
	}
	
	@Override
	public String executeFieldDefinitionCreateTableValue() throws SQLException
	{
		// Creates the sub-fields and sets their type ids first, because the sub-field definitions
		// below are read from those objects.
		setPrepareSubFields();
		
		StringBuilder s = new StringBuilder();
		s.append(super.executeFieldDefinitionCreateTableValue());
		s.append(fieldMonthsTrained.executeFieldDefinitionCreateTableValue());
		s.append(fieldNumberFrequency.executeFieldDefinitionCreateTableValue());
		s.append(fieldTrainingLength.executeFieldDefinitionCreateTableValue());
		return s.toString();
	}
	
	@Override
	public String executeFieldDefinitionUpdateTableValue(String fieldDefinition) throws SQLException
	{
		setPrepareSubFields();
		StringBuilder s = new StringBuilder();
		s.append(super.executeFieldDefinitionUpdateTableValue(fieldDefinition));
		s.append(fieldMonthsTrained.executeFieldDefinitionUpdateTableValue(fieldDefinition));
		s.append(fieldNumberFrequency.executeFieldDefinitionUpdateTableValue(fieldDefinition));
		s.append(fieldTrainingLength.executeFieldDefinitionUpdateTableValue(fieldDefinition));
		return s.toString();
	}
	
	private void setPrepareSubFields()
	{
		// Re-runs initialize without a Security object to create the sub-fields, then gives each
		// one the type id stored for its class.
		initialize(c, null);
		fieldMonthsTrained.FieldType = getFieldTypeIdFromInstance(fieldMonthsTrained);
		fieldNumberFrequency.FieldType = getFieldTypeIdFromInstance(fieldNumberFrequency);
		fieldTrainingLength.FieldType = getFieldTypeIdFromInstance(fieldTrainingLength);
	}
	
	private int getFieldTypeIdFromInstance(Object field)
	{
		// Takes the simple class name, such as "FieldNumberInteger", and looks up FeltTypeID in
		// systemdatatype where ClassName='FieldNumberInteger'.
		String[] classPath = field.getClass().getCanonicalName().split("\\.");
		String classFilter = "ClassName='" + classPath[classPath.length-1] + "'";
		return DbConnection.dLookupInt("FeltTypeID", "systemdatatype", classFilter, c.getConnection());
	}

	@Override
	public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
	{
		// Offers the numeric quick-search list over this field's column.
		return QuickSearchListFactory.getNumberVariable(this, l, SagID, FieldName);
	}
	
}
