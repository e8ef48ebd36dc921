package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.ParserDate;

import java.util.Calendar;

/**
 * Field for six digits, an optional dash and four digits. Entered values are normalised to the
 * 11-character dashed form.
 */
public class FieldTextCPR extends FieldText
{
	public FieldTextCPR()
	{
		this.validator.setExpression("^\\d{6}[\\-]?\\d{4}$");
		this.guiStandardContentWidth = 13;
		this.maxContentLength = 12;	//accept users to skip "-"
		this.isGroupable=false; //Can NOT be part of a group
	}

	/**
	 * Initialize the element instance for use in the render phase.
	 *
	 * @param c given command
	 * @param us given user
	 */
	public void initialize(Command c, Security us)
	{
		super.initialize(c, us);
		this.validator.appendCustomCode("cpr = document.getElementById('" + this.getFieldName() + "');\n" 
		+ "if(cpr.value.length < 10 ) { " 
		+ "cpr.value = cpr.value.replace('-',''); "
		+ "cpr.value = cpr.value + Array(11 - cpr.value.length).join('0'); " + "}\n"
		+ "if( cpr.value.indexOf('-') < 0 ) { " 
		+ " if(cpr.value.length = 10 ) cpr.value = cpr.value.substring(0,6) + '-' + cpr.value.substring(6,10); "	+ "}\n");
	}
	public String renderItemShow()
	{
		// Masking applies only when the field is shown. In edit mode the full value is always
		// returned.
		if(Policy.medicoCloakPersonUniqueID && !this.editField) {
			return getFieldValueCloaked(); 
		}
		return getFieldValue();
	}
	
	public String getSelectFormattedSQL(String tablename)
	{
		// The SQL result is '19', then the fifth character of the stored column, then 'X', under
		// the field's own name.
		return "CONCAT('19', SUBSTRING("+getFieldDefinitionSQL(tablename)+",5,1),'X') AS "+FieldName;
	}
	public String getFieldValueCloaked()
	{
		String cpr =	getFieldValue();
		if(cpr==null||cpr.length()<=6) return cpr;
		// Keeps the first seven characters, so 111111-1111 becomes 111111-XXXX. Values of six
		// characters or fewer are returned as they are.
		return cpr.substring(0,7)+"XXXX";
	}
	
	public boolean validateValue(String newValue)
	{
		// Accept 111111-1111 11111111111, and no value as any field does

		if( newValue.isEmpty() ) {
			return super.validateValue(newValue);
		}
		// Only the 11-character form passes. A 10-digit value without a dash is rejected here.
		if( newValue.length()!=11 ) {
			return false;
		}
		return newValue.matches("^\\d{6}[\\-]?\\d{4}$");
	}

	public String translateInputValue(String newValue)
	{
		// NOTE: Were are collecting supported CPR modes here:

		boolean missingLine = newValue.indexOf("-")== -1;

		// Normal: 111111-1111 
		if( newValue.length()==11 ) {
			return newValue;
		}

		// Missing first zero: 11111-1111 
		if( newValue.length()==10 && !missingLine) {
			// A missing leading zero is added, so 11111-1111 becomes 011111-1111.
			newValue = "0"+newValue;
		}

		// Missing -: 1111111111
		if( newValue.length()==10 && missingLine) {
			// The dash is inserted, so 1111111111 becomes 111111-1111. Any other length is
			// returned unchanged.
			return newValue.substring(0,6)+"-"+newValue.substring(6);
		}

		return newValue;
	}

	/**
	 * Return the current CPR date as a Calendar (no time)
	 * @return date of the CPR value
	 */
	public Calendar getFieldValueCalendar()
	{
		return ParserDate.getCalendarFromCPR(getFieldValue());
	}
}
