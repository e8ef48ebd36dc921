package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/** 
 * Static class for output HTML form element codes
*/
public class ElementInput {

	/**
	 * Plain input type is a text field 
	 * Note the type attribute is only written when mobile input types are enabled in the policy.
	 */
    public static final int INPUT_TYPE_TEXT=0;
	/**
	 * URL for a web site
	 */
    public static final int INPUT_TYPE_URL=1;
	/**
	 * Email address
	 */
    public static final int INPUT_TYPE_EMAIL=2;
	/**
	 * Telephone number 
	 */
    public static final int INPUT_TYPE_PHONE=3;
	/**
	 * Numbers (either int or decimal) will have type=number
	 */
    public static final int INPUT_TYPE_NUMBER=4;

    
	/**
	 * Quote characters in the resulting string needs to be translated to html encoding.
	 * @param s to be converted string
	 * @return encoded string
	 */
	public static String encodeValue(String s) {
		// Attributes in this class are written in single quotes, so only the single quote is
		// encoded here. A null value becomes an empty attribute.
		if (s==null) return "";
		if (s.contains("'")) return s.replace("'", "&#39;");
		return s;  
	}
	
	private static String encodeText(String s) {
		if (s==null) return "";
		// & must be replaced first. Otherwise the & of the &lt; and &gt; just written would be
		// turned into &amp;lt; and &amp;gt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns an empty string when the policy flag is off or typeNr is not one of the INPUT_TYPE
	 * constants. In both cases the browser default text input results.
	 */
	private static String getTypeAttribute(int typeNr) {
		String type="";
		if (Policy.useMobileInputTypes) {
			switch (typeNr) {
				case INPUT_TYPE_TEXT: type="text"; break;
				case INPUT_TYPE_URL: type="url"; break;
				case INPUT_TYPE_EMAIL: type="email"; break;
				case INPUT_TYPE_PHONE: type="tel"; break;
				case INPUT_TYPE_NUMBER: type="number"; break;
				default: return "";
			}
			// The surrounding spaces let the result be dropped straight into the attribute slot of
			// htmlInput.
			return " type='" + type + "' ";
		}
		else return "";
	}

	/**
	 * Generate html input for checkbox
	 * @param itemname used for id and name attribute
	 * @param value If 1 then set checked.
	 * @return Html fragment.
	 */
	public static String htmlCheckbox(String itemname, String value) {
		// value must not be null. Only the exact string "1" checks the box.
		if (value.equals("1"))			
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' checked='checked' />";
		else 
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' />";
	}

	/**
	 * Generate html input for checkbox with a hidden field that posts 0 by default
	 * @param itemname used for id and name attribute
	 * @param value If 1 then set checked.
	 * @return Html fragment.
	 */
	public static String htmlCheckboxSafe(String itemname, String value) {
		// An unchecked checkbox posts nothing. The hidden field with the same name makes sure the
		// name is always posted, with 0. When checked, both are sent, and the checkbox's 1 comes
		// first in document order.
		String defaultZero="<input type='hidden' name='"+itemname+"' value='0'>";
		// value must not be null. Only "1" checks the box, and the posted value is always 1.
		if (value.equals("1"))			
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' value='1' checked='checked' />"+defaultZero;
		else 
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' value='1' />"+defaultZero;
	}

	/**
	 * Generate html input for checkbox field in array
	 * @param itemname used for id and name attribute
	 * @param valuename Text used for label
	 * @param valueID Name of variable in array
	 * @param selected Set checked if true
	 * @return Html fragment.
	 */
	public static String htmlCheckboxNamed(String itemname, String valueID, String valuename, boolean selected) {
		// The label's for attribute is valueID, while the input's id is itemname.
		if (selected)			
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' value='" + valueID + "' checked='checked' />"+checkboxLabel(valueID, valuename);
		else 
			return "<input class='form-control' type='checkbox' id='" + itemname + "' name='" + itemname + "' value='" + valueID + "' />"+checkboxLabel(valueID,valuename);
	}

	private static String checkboxLabel(String valueID, String valuename) {
		return "<label for='"+valueID+"'>"+valuename+"</label>";
	}

	/**
	 * Generate html input for checkbox field in array - no id and no label element generated
	 * @param itemname used for name attribute
	 * @param valueID Name of variable in array
	 * @param valuename Text written after the checkbox
	 * @param selected Set checked if true
	 * @return Html fragment.
	 */
	public static String htmlCheckboxNamedNoID(String itemname, String valueID, String valuename, boolean selected) {
		// No id is written, so many checkboxes can share the same name.
		if (selected)			
			return "<input class='form-control' type='checkbox' name='" + itemname + "' value='" + valueID + "' checked='checked' />"+valuename;
		else 
			return "<input class='form-control' type='checkbox' name='" + itemname + "' value='" + valueID + "' />"+valuename;
	}
	
	/**
	 * Generate html input for input field 
	 * @param itemname used for name (and id) attribute
	 * @param value Value of this field 
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value) {
		return "<input class='form-control' id='" + itemname + "' name='" + itemname + "' value='" + encodeValue(value) + "' />";
	}

	/**
	 * Generate html input for input field with JS code
	 * @param itemname used for name (and id) attribute
	 * @param value Value of this field
	 * @param jsChangeCode Javascript run on change
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value,String jsChangeCode) {
		return "<input class='form-control' onChange=\"javascript:" + jsChangeCode +
				"\" id='" + itemname + "' name='" + itemname + "' value='" + encodeValue(value) + "' />";
	}

	/**
	 * Generate html for input field
	 * @param itemname used for name (and id) attribute
	 * @param value value of field
	 * @param size width of field in characters
	 * @param allowLarger set to true if size can be made larger to show all text
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value, int size, boolean allowLarger) {
		// An empty attribute leaves a double space after "<input", which HTML ignores.
		return htmlInput(itemname,value,size,allowLarger,"");
	}

	/**
	 * Generate html for input field
	 * @param itemname used for name (and id) attribute
	 * @param value value of field
	 * @param size width of field in characters
	 * @param allowLarger set to true if size can be made larger to show all text
	 * @param attribute extra attribute used on input type
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value, int size, boolean allowLarger,String attribute) {
		int length=size;
		// The width grows only when the value is more than 3 characters longer than size, and then
		// becomes the value length plus 3. With size 10, a 14-char value gives 17 and a 13-char
		// value keeps 10.
		if (value!=null) 
			if (value.length()>size+3) 
				length=value.length()+3;
		// Without allowLarger, maxlength stays at the requested size even when the displayed width
		// was enlarged.
		if (allowLarger) 
			return "<input "+attribute+" class='form-control' id='" + itemname + "' name='" + itemname + "' value='" + encodeValue(value) + "' size='" + length + "' />";
		else 
			return "<input "+attribute+" class='form-control' id='" + itemname + "' name='" + itemname + "' value='" + encodeValue(value) + "' size='" + length + "' maxlength='" + size + "' />";
	}

    /**
	 * Generate html for input field with a type attribute for the given input type
     * @param typeNr Type of input field
	 * @param itemname used for name (and id) attribute
	 * @param value value of field
	 * @param size width of field in characters
	 * @param allowLarger set to true if size can be made larger to show all text
	 * @return Html fragment
	 */
	public static String htmlInputEnhanced(int typeNr, String itemname, String value, int size, boolean allowLarger) {
		// The type attribute, possibly empty, goes in the extra-attribute slot.
		return htmlInput(itemname,value,size,allowLarger,getTypeAttribute(typeNr));
	}

	/**
	 * Generate html for input field
	 * @param itemname used for name (and id) attribute
	 * @param value value of field
	 * @param size width of field in characters
	 * @param maxSize maximum size of field in characters
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value, int size, int maxSize) {
		return htmlInput(itemname,value,size,maxSize,"");
	}
	
	/**
	 * Generate html input for input field
	 * @param itemname used for name (and id) attribute
	 * @param value value of field
	 * @param size width of field in characters
	 * @param maxSize maximum size of field in characters
	 * @param attribute extra attribute used on input type
	 * @return Html fragment.
	 */
	public static String htmlInput(String itemname, String value, int size, int maxSize,String attribute) {
		// The width rule is the same as in the allowLarger overload: size, or value length plus 3
		// once the value exceeds size+3.
		int length=size;
		if (value!=null) 
			if (value.length()>size+3) 
				length=value.length()+3;
		
		// maxlength comes from maxSize alone and is independent of the computed display width.
		return "<input "+attribute+" class='form-control' id='" + itemname + "' name='" + itemname + "' value='" + encodeValue(value) + "' size='" + length + "' maxlength='" + maxSize + "' />";
	}

    /**
     * Generate html for input field with a type attribute for the given input type
     * @param typeNr Type of input field
     * @param itemname used for name (and id) attribute
     * @param value value of field
     * @param size width of field in characters
     * @param maxSize maximum size of field in characters
     * @return Html fragment.
     */
    public static String htmlInputEnhanced(int typeNr, String itemname, String value, int size, int maxSize) {
		// The type attribute, possibly empty, goes in the extra-attribute slot.
		return htmlInput(itemname,value,size,maxSize,getTypeAttribute(typeNr));
	}
    
	/**
	 * Generate html for a select option
	 * @param itemname Value of option
	 * @param value Choice of option
	 * @return Html fragment.
	 */
	public static String htmlOption(String itemname, String value) {
		return "<option value='" + itemname + "'>" + value + "</option>";
	}

	/**
	 * Generate html for a select option
	 * @param itemname Value of option
	 * @param value Choice of option
	 * @param styleName Style used for coloring this option
	 * @return Html fragment.
	 */
	public static String htmlOptionWithClass(String itemname, String value,String styleName) {
		return "<option value='" + itemname + "' class='"+styleName+"' >" + value + "</option>";
	}

	/**
	 * Generate html for a selected select option
	 * @param itemname Value of option
	 * @param value Choice of option
	 * @return Html fragment.
	 */
	public static String htmlOptionSelected(String itemname, String value) {
		return "<option selected='selected' value='" + itemname + "'>" + value + "</option>";	
	}

	/**
	 * Generate html for a selected select option
	 * @param itemname Value of option
	 * @param value Choice of option
	 * @param styleName Style used for coloring this option
	 * @return Html fragment.
	 */
	public static String htmlOptionSelectedWithClass(String itemname, String value,String styleName) {
		return "<option selected='selected' value='" + itemname + "' class='"+styleName+"'>" + value + "</option>";	
	}

	/**
	 * Generate html for a SELECT 
	 * @param itemname Name (and id) of SELECT
	 * @param value Not used
	 * @param options Html of the options
	 * @return Html fragment.
	 */
	public static String htmlSelectBox(String itemname, String value, String options) {
		// value is not used, and selection comes from the options passed in.
		return "<select class='form-control' id='" + itemname + "' name='" + itemname + "'>" + options + "</select>";
	}

	/**
	 * Generate html for a textarea
	 * @param name Name of textarea
	 * @param value Content of text area
	 * @param styleClass Style of text-area
	 * @param height Height of text area in rows
	 * @param width Width of text area in columns
	 * @return Html fragment.
	 */
	public static String htmlTextArea(String name, String value, String styleClass,int height,int width) {
		// The body is element content, not an attribute, so &, < and > are encoded and quotes are
		// left as they are.
		return "<textarea class='" + styleClass + " form-control' id='" + name + "' name='" + name + "' cols='" + width + "' rows='" + height + "'>" + encodeText(value) + "</textarea>";
	}

	public static String htmlTextAreaTip(String name, String value, String styleClass,int height,int width,String placeholder) {
		return "<textarea class='" + styleClass + " form-control' id='" + name + "' name='" + name + "' cols='" + width +
				"' rows='" + height + "' placeholder='"+placeholder+"'>" + encodeText(value) + "</textarea>";
	}

	/**
	 * Text area which size grow automatically(to maxsize) based on size of text.
	 * @param name Name of textarea
	 * @param value Content of text area
	 * @param styleClass Style of text-area
	 * @param height Minimum height in rows
	 * @param width Minimum width in columns
	 * @return Html fragment.
	 */
	public static String htmlTextAreaAdaptable(String name, String value, String styleClass,int height,int width) {
		// An empty or null value keeps the given height and width unchanged.
		if (!Parser.isEmpty(value)) {
			int lineLength=0,maxHeight=20,maxWidth=80;
			String[] parts=value.split("\n");
			// There are always at least as many rows as lines in the text.
			height=Math.max(parts.length, height);
			for (int i=0;i<parts.length;i++) {
				lineLength=parts[i].length();
				width=Math.max(lineLength, width);
				// Integer division on the running widest line, not on this line: with width
				// already 170 and maxWidth 80, 170/80 is 2, so two rows are added. Math.round gets
				// an int here and cannot change it.
				if (lineLength>maxWidth) height+=Math.round(width/maxWidth);
			}
			// Both sizes get one spare column or row and are then capped at 80 cols and 20 rows.
			// For example, three lines with the longest at 30 chars and height 2 give cols 31 and
			// rows 4.
			width=Math.min(maxWidth,width+1);
			height=Math.min(maxHeight,height+1);
		}
		return "<textarea class='" + styleClass + " form-control' id='" + name + "' name='" + name + "' cols='" + width + "' rows='" + height + "'>" + encodeText(value) + "</textarea>";
	}

	/**
	 * Generate html for a textarea with a rich text editor attached
	 * @param name Name of textarea
	 * @param value Content of text area
	 * @param styleClass Style of text-area
	 * @param height Height of text area in pixels
	 * @param width Width of text area in pixels
	 * @param validation true if the field validation function is called on blur
	 * @return Html fragment.
	 */
	public static String htmlRtfEditor(String name, String value, String styleClass,int height,int width,boolean validation) {
	    // The editor variable name is built from name, so name must also be usable as a JavaScript
	    // identifier.
	    String editor=name+"_EDITOR";
		String validateCode=validation ? "validate_"+name+"();" : "";
		// On blur the editor content is copied back into the textarea so it is posted with the
		// form. When validation is on, a function named validate_<name> must exist on the page.
		String eventCode="document.getElementById('"+name+"').value = "+editor+".instanceById('"+name+"').getContent();"+validateCode;
		return "<textarea class='" + styleClass + "' id='" + name + "' name='" + name + "' style='width:"+width+"px; height:"+height+"px;'>" + encodeText(value) + "</textarea>"+
			"<script type='text/javascript'>\n"+
			ScriptElements.wrapOnLoad("function() {var " + editor + "= new nicEditor({fullPanel : true"+
					" , iconsPath : 'editor/nicEditorIcons.gif'})"+
					".panelInstance('"+name+"');\n"+editor + ".addEvent('blur', function(){" +
						eventCode + "});\n" +
					"}\n")+
			"</script>";
	}
	
	/**
	 * The ids tsFormSubmit and tsFormLoading are fixed, so every loading button on a page refers
	 * to the same two elements and the same tsDisplayLoader function.
	 */
	static String loaderContent=
		"<img id='tsFormLoading' style='display:none;' src='ajax-loader.gif'>\n"+
		"<script>\n"+
		"function tsDisplayLoader() {\n"+
		"document.getElementById('tsFormSubmit').style.display='none';\n"+ 
		"document.getElementById('tsFormLoading').style.display='';\n"+ 
		"}\n"+
		"</script>\n";
	
	//operators
	
	private static final String OPERATOR_COMMON_OPTIONS="<option value='1'> = </option>\n"+
	"<option value='4'> &ne; </option>\n"+
	"<option value='10'>empty</option>\n"+
	"<option value='11'>not empty</option>\n";
	private static final String OPERATOR_NUMBER_OPTIONS="<option value='3'> &gt; </option>\n"+
	"<option value='2'> &lt; </option>\n"+
	"<option value='6'> &ge; </option>\n"+
	"<option value='5'> &le; </option>\n";
	private static final String OPERATOR_TEXT_OPTIONS="<option value='8'>starts with</option>\n"+
	"<option value='7'>contains</option>\n"+
	"<option value='9'>ends with</option>\n";
	/**
	 * This set uses 1, 7, 10 and 11 without the not-equal option.
	 */
	private static final String OPERATOR_HTML_OPTIONS="<option value='1'> = </option>\n"+
	"<option value='7'>contains</option>\n"+
    "<option value='10'>empty</option>\n"+
    "<option value='11'>not empty</option>\n";
	private static final String OPERATOR_CATEGORY_OPTIONS="<option value='20'>has</option>\n"+
	"<option value='21'>has not</option>\n"+
	"<option value='23'>has any</option>\n"+
	"<option value='22'>has none</option>\n";
	private static final String OPERATOR_DATE_OPTIONS="<option value='16'>in month</option>\n"+
	"<option value='17'>in year</option>\n";
	private static final String OPERATOR_DATETIME_OPTIONS="<option value='15'>in day</option>\n"+
	"<option value='16'>in month</option>\n"+
	"<option value='17'>in year</option>\n";
	private static final String OPERATOR_SUBSELECT=  "<option value='25'> &isin; </option>\n<option value='26'> &notin; </option>\n";
	private static final String OPERATOR_PARENT=  "<option value='99'>match sql</option>\n";	
	
	/**
	 * Submit button that hides itself and shows a loading icon when clicked
	 * @param name Caption of the button
	 * @param styleClass Style of the button
	 * @return html code
	 */
	public static  StringBuilder htmlSubmitButtonWithLoading(String name,String styleClass) {
		StringBuilder result=new StringBuilder(512);
		// The leading newline separates the button from whatever was appended before it.
		result.append("\n");
		result.append("<input id='tsFormSubmit' class='");
		result.append(styleClass);
		result.append(" form-control' type='submit' name='save' onclick='javascript:tsDisplayLoader();' value='");
		result.append(encodeValue(name));
		result.append("' />");
		// The loader image and its script are emitted with every button, right after it.
		result.append(loaderContent);
		return result;
	}
	
	/**
	 * Submit button with the primary button style
	 * @param name Caption of the button
	 * @return html code
	 */
	public static  StringBuilder htmlSubmitButton(String name) {
		return htmlSubmitButton(name,StyleNames.BUTTON_PRIMARY);
	}

	/**
	 * Submit button
	 * @param name Caption of the button
	 * @param styleClass Style of the button
	 * @return html code
	 */
	public static  StringBuilder htmlSubmitButton(String name,String styleClass) {
		StringBuilder result=new StringBuilder(512);
		result.append("<input class='");
		result.append(styleClass);
		result.append(" form-control' type='submit' name='save' value='");
		result.append(encodeValue(name));
		result.append("' />");
		return result;
	}

	/**
	 * Submit button where Javascript validates form when submitted
	 * @param title Caption of the button
	 * @param error Message passed to the validation script
	 * @param styleClass Style of the button
	 * @return html code
	 */
	public static StringBuilder htmlSubmitButtonForm(String title, String error, String styleClass) {
		StringBuilder result=new StringBuilder(512);
		result.append("<input class='");
		result.append(styleClass);
		// The return value of prepareSubmitForm decides whether the form is submitted.
		result.append(" form-control' type='submit' name='save' onclick=\"return prepareSubmitForm('").append(encodeValue(error)).append("');\" value='");
		result.append(encodeValue(title));
		result.append("' />");
		return result;
	}
	
	/**
	 * Submit button that sets the update action field before the form is prepared for submit
	 * @param name Caption of the button
	 * @param error Message passed to the validation script
	 * @param action Value written to the update action field
	 * @param styleClass Style of the button
	 * @return html code
	 */
	public static StringBuilder htmlSubmitButtonAction(String name,String error, int action, String styleClass) {
		StringBuilder result=new StringBuilder(512);
		result.append("<input class='");
		result.append(styleClass);
		result.append(" form-control' type='submit' name='save' onclick=\"");
		result.append("javascript:");
		// The hidden field named by HttpNames.UPDATE_ACTION is set before prepareSubmitForm runs.
		// The function's result is not returned, so it cannot cancel the submit, unlike in
		// htmlSubmitButtonForm.
		result.append("document.getElementById('").append(HttpNames.UPDATE_ACTION).append("').value=").append(action).append(";");
		result.append("prepareSubmitForm('").append(encodeValue(error)).append("');");
		result.append("\" value='");
		result.append(encodeValue(name));
		result.append("' /> ");
		return result;
	}

	/**
	 * Cancel button which closes the window for subforms, else goes back in history
	 * @param name Caption of the button
	 * @param styleClass Style of the button
	 * @param isSubform true if the form is shown in its own window
	 * @return html code
	 */
	public static StringBuilder htmlCancelButtonAction(String name, String styleClass, boolean isSubform) {
		// The button is a submit button. For subforms, return false stops the submit after
		// closing. Otherwise the history step happens without that return.
		String script=isSubform ? "window.close(); return false;" : "window.history.back();";
		StringBuilder result=new StringBuilder(512);
		result.append("<input class='").append(styleClass).append(" form-control' type='submit' name='cancel' onclick=\"javascript:");
		result.append(script);
		result.append("\" value='");
		result.append(encodeValue(name));
		result.append("' /> ");
		return result;
	}

	/**
	 * Generate html for hidden input field 
	 * @param name used for name (and id) attribute
	 * @param value Value of this field
	 * @return Html fragment.
	 */
	public static String htmlHidden(String name, int value) {
		return "<input type='hidden' id='" + name + "' name='" + name + "' value='" + value + "' />";
	}
	
	/**
	 * Generate html for hidden input field 
	 * @param name used for name (and id) attribute
	 * @param value Value of this field
	 * @return Html fragment.
	 */
	public static String htmlHidden(String name, String value) {
		return "<input type='hidden' id='" + name + "' name='" + name + "' value='" + encodeValue(value) + "' />";
	}

	/**
	 * Generate html for hidden input field 
	 * @param name used for name attribute
	 * @param idPrefix used for id-prefix-attribute
	 * @param value Value of this field
	 * @return Html fragment.
	 */
	public static String htmlHidden(String name, String idPrefix,String value) {
		// The prefix lets several hidden fields share one name while keeping distinct ids.
		return "<input type='hidden' id='" + idPrefix+name + "' name='" + name + "' value='" + encodeValue(value) + "' />";
	}

	/**
	 * Complete function for rendering a select box, returns HTML code, the array is used both for names and values
	 * Often used with an ENUM field type from database
	 * @param itemname Name of SELECT input field
	 * @param value Value of SELECT input field, often saved in database
	 * @param list Options, empty entries are skipped
	 * @param AllowNull true if a null pointer is valid for this field
	 * @return Html fragment.
	 */
	public static String renderSelectBox(String itemname, String value, String[] list, boolean AllowNull) {
		return renderSelectBox(itemname, value, list, list, AllowNull);
	}

	/**
	 * Complete function for rendering a select box, returns html code
	 * Usually used when an enum is declared in database 
	 * @param itemname Name of SELECT input field
	 * @param value Value of SELECT input field
	 * @param namelist Name of each element
	 * @param list Elements
	 * @param AllowNull true if a null pointer is valid for this field
	 * @return Html fragment.
	 */
	public static String renderSelectBox(String itemname, String value, String[] namelist, String[] list,boolean AllowNull) {
		String options = "";
		// The empty option, with empty value and text, always comes first.
		if (AllowNull) options += htmlOption("", "");
		for (int i = 0; i < list.length; i++) {
			// Empty entries are skipped, but namelist is still indexed by the same i, so it must
			// be at least as long as list.
			if (list[i].length() > 0) {
				// A null value selects no option.
				if (list[i].equals(value)) 
					options += htmlOptionSelected(list[i], namelist[i]); 
				else 
					options += htmlOption(list[i], namelist[i]); 
			}
		}
		return htmlSelectBox(itemname, "", options);	
	}
	/**
	 * Complete function for rendering a select box from a newline separated list
	 * @param itemname Name of SELECT input field
	 * @param value Value of SELECT input field
	 * @param listcompressed String which is compressed by newlines
	 * @param AllowNull true if a null pointer is valid for this field
	 * @return Html fragment.
	 */
	public static String renderSelectBox(String itemname, String value, String listcompressed,boolean AllowNull) {
		// Carriage returns are dropped so CRLF-separated lists do not leave a trailing \r in the
		// values.
		listcompressed = listcompressed.replaceAll("\r", "");
		String[] list = listcompressed.split("\n");
		return renderSelectBox(itemname, value, list, AllowNull);
	}
	/**
	 * Complete function for rendering a select box where the elements are used both as text and values
	 * @param itemname Name of SELECT input field
	 * @param value Value of SELECT input field
	 * @param elements Elements
	 * @return the code to render the box
	 */
	public static String renderSelectBox(String itemname, String value, Vector elements) {
		return renderSelectBox(itemname, value, elements, elements);
	}

	/**
	 * Complete function for rendering a select box with text to values in different order (IE SQL queries)
	 * @param itemname Name of SELECT input field
	 * @param value Value of SELECT input field
	 * @param elements Elements
	 * @param keys Keys pointing to elements
	 * @return the code to render the box
	 */
	public static String renderSelectBox(String itemname, String value, Vector elements, Vector keys) {
		String options = "";
		int i;	
		for (i = 0; i < elements.size(); i++) {
			// keys must have at least as many entries as elements. A null value leaves every
			// option unselected.
			if (((String)keys.elementAt(i)).equals(value)) options += htmlOptionSelected((String)keys.elementAt(i), (String)elements.elementAt(i)); 
				else options += htmlOption((String)keys.elementAt(i), (String)elements.elementAt(i)); 
		}
		return htmlSelectBox(itemname, "", options);
	}
	
	/**
	 * Render options based on a SQL query. Generates keys depending on number of columns.<br>
	 * One column will only generate elements.(key and values same)<br> 
	 * Two columns first one is used for keys (POST) and second one is elements (visible).<br> 
	 * More than two columns will generate keys from first column and elements will be a concetenation of all the other columns.<br>
	 * @param itemname Field name
	 * @param itemvalue Value from database
	 * @param sql String of SQL query (You can't use PreparedStatements here)
	 * @param conn Database connection is needed because generation can happen anytime during the life of the connection
	 * @param AllowNull true if a nullpointer is valid for this field
	 * @return the code to render the box
	 */
	public static String renderSelectBox(String itemname, String itemvalue, String sql,Connection conn, boolean AllowNull) {
	    return renderSelectBox(itemname, itemvalue, sql, conn, AllowNull, true);
	}

	/**
	 * Render options based on a SQL query. Generates keys depending on number of columns.<br>
	 * One column will only generate elements.<br> 
	 * Two columns first one is used for keys (POST) and second one is elements (visible).<br> 
	 * More than two columns will generate keys from first column and elements will be a concetenation of all the other columns.<br>
	 * @param itemname Field name
	 * @param itemvalue Value from database
	 * @param sql String of SQL query (You can't use PreparedStatements here)
	 * @param conn Database connection is needed because generation can happen anytime during the life of the connection
	 * @param AllowNull true if a nullpointer is valid for this field
	 * @param AllowManyNames concatenate names in extra elements
	 * @return the code to render the box
	 */
	public static String renderSelectBox(String itemname, String itemvalue, String sql,Connection conn, boolean AllowNull, boolean AllowManyNames) {
		// A failed query is only printed. Rows read before the failure are still rendered.
		int columns=0;
		int row=0;
		Vector keys = new Vector();
		Vector elements = new Vector();
		ResultSet rs=null;
		try {
			rs=conn.createStatement().executeQuery(sql);			
			columns=rs.getMetaData().getColumnCount();
			// The empty entry counts as a row, so AllowNull renders a select box even when the
			// query returns no rows.
			if (AllowNull) {
				keys.add("");
				elements.add("");
				row++;
			}
			while (rs.next()) {
				// This only shortens the text concatenation. The first column is still the key.
				if ((columns>2)&&(!AllowManyNames)) columns=2;
				// With one column no keys are collected, and the single-column overload below uses
				// the elements as both value and text.
				if (columns<2) elements.add(rs.getString(1));
				else {
					keys.add(rs.getString(1));
					String element="";
					// Every column from the second on is followed by a space. Columns "Smith" and
					// "John" give "Smith John ", with a trailing space.
					for (int i=2;i<=columns;i++) element+=rs.getString(i)+" ";
					elements.add(element);
				} 
				row++;
			}
		} 
		catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}	
		// With no rows and no null entry, the result is an empty string, not an empty select
		// element.
		if (row>0) {
			// columns keeps the value from the metadata (or 2 after the cap), and 0 if the query
			// failed before it was read.
			if (columns>1) return renderSelectBox(itemname, itemvalue, elements, keys);
			else return renderSelectBox(itemname, itemvalue, elements);
		} 
		else return "";
	}

	/**
	 * Append an option to the end of an already rendered selectbox (html code)
	 * @param selectBox A previous rendered selectbox
	 * @param optionValue The value attribute for the new option
	 * @param optionName The description part for the new option
	 * @return the code to render the box
	 */
	public static String appendSelectOption(String selectBox, String optionValue, String optionName) {
		String option = "<option value='"+optionValue+"'>"+optionName+"</option>";
		// selectBox must contain "</select>". The option is inserted before its first occurrence.
		// Without one, indexOf gives -1 and substring throws.
		return selectBox.substring(0, selectBox.indexOf("</select>")).concat(option).concat("</select>");
	}	
	
	/**
	 * Complete function for rendering a radio buttons, returns html code
	 * @param itemname Name of input-field
	 * @param value Value of input-field
	 * @param elements Elements
	 * @param keys Keys pointing to elements
	 * @return the code to render the buttons
	 */
	public static String renderRadioButtons(String itemname, String value, Vector elements, Vector keys) {
		int i;
		StringBuilder options=new StringBuilder();
		String id;
		String checked;
		options.append("<div class='form-control radiogroup'>");
		String label;
		for (i = 0; i < elements.size(); i++) {
			// The first radio gets itemname as id, and later ones get a "_i" suffix so each
			// label's for attribute points at its own button.
			id=(i>0) ? itemname+"_"+i : itemname;
			checked=(((String)keys.elementAt(i)).equals(value)) ? "checked='checked'" : "";
			label=checkboxLabel(id, ((String)elements.elementAt(i)).trim());
			options.append("\n<span class='radiooption'><input type='radio' id='" + id + "' name='" + itemname + "' value='" + 
					encodeValue((String)keys.elementAt(i))+"' "+checked+">"+label+"&nbsp;</span>"); 
		}
		options.append("</div>");
		return options+"\n";
	}

	/**
	 * Complete function for rendering a radio buttons, returns html code
	 * @param itemname Name of input-field
	 * @param value Value of input-field
	 * @param elements Elements
	 * @param keys Keys pointing to elements
	 * @param vertical true if vertically alignedd, else horizontally
	 * @return the code to render the buttons
	 */
	public static String renderRadioButtons(String itemname, String value, Vector elements, Vector keys, boolean vertical) {
		int i;
		String seperator = vertical ? "<br/>" : "";
		String classnames = vertical ? "form-control radiogroup autoheight" : "form-control radiogroup";
		StringBuilder options=new StringBuilder();
		options.append("<div class='"+classnames+"'>");
		
		String id;
		String checked;
		String label;
		for (i = 0; i < elements.size(); i++) {
			// The id scheme is the same as above: the bare itemname first, then itemname_1,
			// itemname_2.
			id=(i>0) ? itemname+"_"+i : itemname;
			checked=(((String)keys.elementAt(i)).equals(value)) ? "checked='checked'" : "";
			label=checkboxLabel(id, ((String)elements.elementAt(i)).trim()) +"&nbsp;";
			options.append("\n<span class='radiooption'><input type='radio' id='" + id + "' name='" + itemname + "' value='" + 
					encodeValue((String)keys.elementAt(i))+"' "+checked+">"+label+"</span>"+seperator);
		}
		options.append("</div>");
		// The StringBuilder is converted to a String with a trailing newline.
		return options+"\n";
	}
	
	/**
	 * Complete function for rendering a radio buttons, returns html code
	 * @param itemname Name of input-field
	 * @param value Value of input-field
	 * @param elements Elements
	 * @param keys Keys pointing to elements
	 * @param vertical true if vertically alignedd, else horizontally
	 * @return the code to render the buttons
	 */
	public static String renderRadioButtons(String itemname, String value, String[] elements, String[] keys, boolean vertical) {
		int i;
		String seperator = vertical ? "<br/>" : "";
		// Horizontal layout here uses radiogroup-wide, while the Vector overload uses radiogroup.
		String classnames = vertical ? "form-control radiogroup autoheight" : "form-control radiogroup-wide";
		StringBuilder options=new StringBuilder();
		options.append("<div class='"+classnames+"'>");

		String id;
		String checked;
		String label;
		for (i = 0; i < elements.length; i++) {
			// The id scheme is the same as above: the bare itemname first, then itemname_1,
			// itemname_2.
			id=(i>0) ? itemname+"_"+i : itemname;
			checked=(keys[i].equals(value)) ? "checked='checked'" : "";
			label=checkboxLabel(id, elements[i].trim()) +"&nbsp;";
			options.append("\n<span class='radiooption'><input type='radio' id='" + id + "' name='" + itemname + "' value='" + 
					encodeValue(keys[i])+"' "+checked+">"+label+"</span>"+seperator);
		}
		options.append("</div>");
		return options+"\n";
	}
	
	/**
	 * Complete function for rendering a radio buttons, returns html code
	 * Each radiobutton is a <td> tag
	 * usefull for use in interval fields
	 * @param itemname Name of input-field
	 * @param value Value of input-field
	 * @param keys Values of the radio buttons
	 * @param headerL Label left of the buttons
	 * @param headerR Label right of the buttons
	 * @param useEmpty true if the last key is an empty option shown after the right label
	 * @param emptyLabel Label of the empty option
	 * @return the code to render the buttons
	 */
	public static String renderRadioButtonsTableCells(String itemname, String value, String[] keys, String headerL, String headerR, boolean useEmpty, String emptyLabel) {
		int i;
		StringBuilder options = new StringBuilder();
		
		options.append("<table class='FieldNumberIntegerInterval'>")
		.append("<tr>")
		.append("<td class='intervalName intervalNameFirst' align='right'>")
		.append(headerL)
		.append("</td>");

		String id;
		String checked;
		for (i = 0; i < keys.length; i++) {
			// The first button takes itemname itself as id, and the others take itemname_1,
			// itemname_2 and so on. This keeps ids unique while an id of itemname still hits the
			// first button.
			id = (i>0) ? itemname+"_"+i : itemname;
			checked = (keys[i].equals(value)) ? "checked='checked'" : "";
			options
				.append("<td class='intervalOption' align='center'>")
				.append("<input type='radio' title='")
				.append(keys[i])
				.append("' id='").append(id)
				.append("' name='").append(itemname)
				.append("' value='").append(encodeValue(keys[i])).append("' ").append(checked).append(">")
				.append("</td>\n");
			
			// With useEmpty the last key is the empty option. The right label goes between the
			// second-last and last buttons. With 5 keys the right label follows index 3 and the
			// empty label follows index 4.
			if (useEmpty && (i == keys.length-2)) { //right label
				options
					.append("<td class='intervalName intervalNameRight' align='left'>")
					.append(headerR)
					.append("</td>\n");
			}
			
			if (useEmpty && (i == keys.length-1)) { //label of the empty option
				options
					.append("<td class='intervalOption intervalOptionEmpty' align='left'>")
					.append(emptyLabel)
					.append("</td>\n");
			}
		}
		
		// Without an empty option the right label closes the row after all buttons.
		if (!useEmpty) { //radio set does not include an empty option. 
			options.append("<td class='intervalName intervalNameRight' align='left'>")
				.append(headerR)
				.append("</td>\n");
		}
		
		options.append("</tr>")
			   .append("</table>");

		return options.toString();
	}

	/**
	 * Render multiple checkboxes based on a SQL query.
	 * First column is the value, second column the label and a third column above 0 marks the checkbox as selected.
	 * @param itemname Field name
	 * @param sqlList String of SQL query (You can't use PreparedStatements here)
	 * @param conn Database connection is needed because generation can happen anytime during the life of the connection
	 * @return the code to render all the checkboxes
	 */
	public static String renderMultiSelectCheckBoxes(String itemname, String sqlList, Connection conn) {
		StringBuilder checkList = new StringBuilder("");
		String name,ID;
		ResultSet rs=null;
		try {
			rs=conn.createStatement().executeQuery(sqlList);
			while (rs.next()) {
				checkList.append("<p>");
				ID = rs.getString(1);
				name = rs.getString(2);
				// The third column decides the checked state. Under JDBC, getInt returns 0 for SQL
				// NULL, so a NULL there means unchecked.
				if (rs.getInt(3) > 0) { //selected
					checkList.append(htmlCheckboxNamed(itemname, ID, name, true));
				} else { //not selected
					checkList.append(htmlCheckboxNamed(itemname, ID, name, false));
				}
				checkList.append("</p>");
			}
		} catch (SQLException ex) {
			// On failure the SQL is printed and the checkboxes built so far are returned.
			Systemout.printsql(sqlList);
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		return checkList.toString();
	}	
			
	/**
	 * Basic possibilities: empty, not empty and equal, notequal
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorSimple(String name) {		
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+"</select>";	
	}

	/**
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorText(String name) {
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+OPERATOR_TEXT_OPTIONS+"</select>";	
	}

	/**
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorHtml(String name) {		
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_HTML_OPTIONS+"</select>";	
	}

	/**
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorNumber(String name) {
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+OPERATOR_NUMBER_OPTIONS+"</select>";	
	}
	
	/**
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorCategory(String name) {
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_CATEGORY_OPTIONS+"</select>";
	}
	
	/**
	 * @param name name of the select element
	 * @return html fragment
	 */
	public static String htmlOperatorDate(String name) {
		// The groups are concatenated in this order, and that sets the order of options in the
		// list.
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+OPERATOR_DATE_OPTIONS+OPERATOR_NUMBER_OPTIONS+"</select>";
	}
	
	public static String htmlOperatorDateTime(String name) {
		// The datetime group comes before the date group, so the day option is shown before month
		// and year.
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+OPERATOR_DATETIME_OPTIONS+OPERATOR_DATE_OPTIONS+OPERATOR_NUMBER_OPTIONS+"</select>";
	}

	public static String htmlOperatorViewSubselect(String name) {
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_SUBSELECT+"</select>";
	}

	public static String htmlOperatorParentSelect(String name) {
		return "<select class='form-control' name='"+name+"'>"+OPERATOR_COMMON_OPTIONS+OPERATOR_PARENT+"</select>";
	}
}
