/*
 * A virtual, display-only field that copies one named value from another field implementing
 * InterfaceFetchValues. FieldConfig1 names the source field, and FieldConfig2 names the value to
 * request. initialize finds the source and registers this field with it through addDeprecation.
 * fetchValue asks the source and, on failure, sets error and errorMessage. fetchValueAndUpdate
 * lets subclasses store the copy, and markUpdatedValue shows whether it changed or is stale.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

public class FieldReplicate extends Field {
	
	public FieldReplicate() {
		super();
		this.isValueSelect = false;
		this.isValueVirtual = true;
		this.isSearchable = false;
		this.isQuickFilter = false;
	}

	InterfaceFetchValues valueContainerField = null;
	boolean error = false;
	String errorMessage = "";
	boolean markCachedValue = false;

	@Override
	public void initialize(Command c,Security s) {
		// hide the field when listing parents
		if (c.listGetParents) {
			this.showField = false;
			// Returning early leaves valueContainerField null, so later fetches report the
			// missing-source message.
			return;
		}
		editField = true;
		// register with the field that supplies the value
		if(FieldConfig1!=null && !c.listMode) {
			// The source field must implement InterfaceFetchValues, or this cast throws
			// ClassCastException.
			valueContainerField = (InterfaceFetchValues) c.fields.getElementByFieldName(FieldConfig1);
			if (valueContainerField!=null) valueContainerField.addDeprecation(this.getFieldName());
		}
	}

	public String renderItemShow() {
		String remoteValue = fetchValue();
		if (error) return getErrorMessage();
		FieldValue = processValue(remoteValue);
		return FieldValue;
	}
	
	public String renderItemEdit() {
		return renderItemShow();
	}

	public String renderItemExport() {
		return renderItemShow();
	}

	public String renderItemSearchField(int i) {
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "",guiStandardContentWidth,true); // readonly
	}
	

	public String getErrorMessage() {
		// With links turned off, the message is plain text rather than wrapped markup.
		if (c.flagNoLinks) return errorMessage;
		return ElementContent.wrapFormMessageError(errorMessage);
	}

	
	public String fetchValue() {
		if (valueContainerField!=null) {
			try {
				return valueContainerField.fetchValue(FieldConfig2);
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}
		} else {
			errorMessage = c.language.FieldRemoteValueSourceMissing;
		}
		// Reached on every failure path, so a null return always comes with error set.
		error = true;
		return null;
	}
	
	
	public void fetchValueAndUpdate() {
		if (valueContainerField==null) return;
		if (!c.listMode) {
			String oldFieldValue = FieldValue;
			// If the source failed to load, the stored value is kept and shown with " (?)".
			if(!valueContainerField.hasLoadError()) {
				String lookupValue = fetchValue();
				if (!error) {
					// A null copy is stored as "". Example: old "A" and new "B" set
					// needsDatabaseUpdate, and the value is shown with " *".
					FieldValue = lookupValue==null ?"":lookupValue;
					// oldFieldValue must be non-null here.
					if (!oldFieldValue.equals(FieldValue)) {
						needsDatabaseUpdate = true;
					}
				}
			} else {
				// keep the old value and mark it as cached
				markCachedValue = true;
			}
		}
	}
	
	
	public String markUpdatedValue() {
		// Export output and the policy switch suppress the markers.
		if (c.flagExport || Policy.disableFieldCopyMarkup) return "";
		if (needsDatabaseUpdate) return " *";
		else if(markCachedValue) return " (?)";
		else return "";
	}

	public String processValue(String value) {
		if (value==null) return "";
		// Example: "a<b\nc" becomes "a&lt;b<br/>c". With flagNoLinks the value is returned
		// unchanged.
		if (!c.flagNoLinks) value = encodeHtml(value).replace("\n", "<br/>");
		return value;
	}

	private static String encodeHtml(String s) {
		// s must not be null; processValue checks before calling.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	
}
