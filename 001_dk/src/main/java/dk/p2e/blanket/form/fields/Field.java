package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.blanket.form.template.TemplateParserHTM;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ElementWindow;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.GraphicHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.XmlHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Superclass for all Fields that make a single entry in a form
 */
public abstract class Field {
	/** Pointer to command for general helper methods */
	public Command c;

	/** Options relevant for showing the field in different modes.
	 * True if user has read permissions to field.*/
	public boolean showField = false;

	/** True if user has edit permission to field. */
	public boolean editField = false;

	public boolean listField = false;

	public boolean hideField = false; // Temporary flag for dependencies

	/** Field validation status after reading a value - true = error. Subclasses must also set ErrorMessage. */
	public boolean hasErrors = false;

	/** Error message to display if hasErrors is true. */
	public String ErrorMessage = "";

	public boolean needsDatabaseUpdate = false;

	/** Sagsbehandler Field ID. */
	public int FeltID = 0;

	/** Process Page ID. */
	public int PageID = 0;

	/** Order of appearance on the Process Page - lower order items first working in conjunction with Question ID as a secondary.  */
	public int QuestionOrder = 0;

	/** Visible name of the field. */
	protected String DisplayName = "";

	/** Help text on field. */
	protected String HelpText = "";
	public String HelpExtension = null; //extended help text to be displayed in gui
	public String HelpReference = null; //picture or URL to image or document

	/** Type of field. Used to determine which field class to use. */
	public int FieldType = 1;

	/** Name of the database field the entry is mapped to. */
	public String FieldName = "";

	/** Value of Item in table. */
	public String FieldValue = "";

	/** Standard value to offer in new Item (but not set it). */
	public String FieldDefault = "";

	/** First configuration field. Concrete use depends on field type. */
	public String FieldConfig1 = "";

	/** Second configuration field. Concrete use depends on field type. */
	public String FieldConfig2 = "";

	/** Third configuration field. Concrete use depends on field type. */
	public String FieldConfig3 = "";

	/** True if a database field is created to index the field. */
	public boolean HasIndex = false;

	/** True if styling parameters are defined. */
	public boolean HasStyling = false;

	/** Label style for printing. */
	public String StylingLabel = "";

	/** Value style for printing. */
	public String StylingValue = "";

	/** Postfix to Field Name for uniqueness of field. Used for SubItems. Default = "" */
	public String FieldNamePostfix = "";

	/** The source of autofill property like location, name, cpr, initials, ... */
	public String PropertySource = "";

	/** Is field part of the Resume page. */
	public boolean isResume = false;

	/** Standard field that puts its data in tblItems - including standard pseudonyms stored on first level of tblItems. */
	public boolean isStandard = false;

	/** Field is a subform field. If this is true then isUniqueKey is false and also isValueVirtual true.*/
	public boolean isSubforms = false;

	/** Field is a part of a unique key. A subform field in key i.e.calculated from a subform + subform key field.*/
	public boolean isUniqueKey = false;

	protected Validator validator = new Validator();

	/**
	 * Initialize a new validator in field if necessary - expected to be called
	 * in initialize. None of field type parameters should be null.
	 */
	public void setValidator(boolean validate, boolean validateAllowNull,
			String validateMinValue, String validateMaxValue, String validateExpression, String scriptSnippet) {
		validator.setValidator(validate, validateAllowNull, validateMinValue,
				validateMaxValue, validateExpression, scriptSnippet, c.language);
	}

	public Validator getValidator() {
		return validator;
	}

	/** Get javascript validation code for field defined in validator. */
	public String getValidateCode() {
		return validator.getClientValidationElementCode(getFieldName(),
				FieldNamePostfix);
	}
	
	/** Get javascript validation icon for field defined in validator. */
	protected String getValidateIcon() {
		return validator.getClientValidationElementIcon(getFieldName(),
				 true);
	}

	/**
	 * Convenience method to retrieve the latest server side validation on set
	 * value in field. Updates validator.
	 * 
	 * @return Result of latest validation, true if valid
	 */
	protected boolean validateValue(String newValue) {
		return validator.validateValue(newValue);
	}

	/** Return the latest error message from the validator */
	public String getValidateErrorMessage() {
		return validator.errorMessage;
	}

	/**
	 * Set dependency value of field. <B>If several (such as checkboxes) the
	 * method should be overloaded to loop all values.</B>
	 * 
	 * @param field
	 *            Name of field that controls hide/show
	 * @param operator
	 *            Operator for showing field
	 * @param value
	 *            Value for hiding item
	 */
	public void setDependency(String field, int operator, String value) {
		validator.setDependency(field, operator, value);
	}

	/** See other method */
	public boolean dependencyTest(boolean serverCheck) {
		return validator.dependencyTestValue(serverCheck, c.itemEdit);
	}
	/** See other method */
	public boolean dependencyTest(boolean serverCheck,int lineNr) {
		return validator.dependencyTestValue(serverCheck, lineNr,c.itemEdit);
	}

	/** In case another FIELD should be informed of change in THIS values
	  * @param name
	  * @param operator
	  * @param value
	  */
	public void addDependant(String name, int operator, String value) {
		validator.setDependencyCode(name, operator, value);
	}

	/** In case another FIELD should be informed if THIS FIELD has been modified or deleted
	 * @param itemName
	 */
	public void addDeprecation(String itemName) {
		validator.setDeprecationCode(itemName);
	}

	/** In case a select in another FIELD is related to THIS FIELD
	  * @param itemName
	  */
	public void addRelatedSelect(String itemName) {
		validator.setRelatedSelectCode(itemName);
	}

	/** In case a VIRTUAL FIELD should be able to trigger a CUSTOM JAVASCRIPT when it has been modified
	 * @param js
	 */
	public void addCustomCode(String js) {
		validator.appendCustomCode(js);
	}

	/** Field as a heat map - if true - choice w. color must be available for all selections */
	public boolean isHeatmap = false;

	/** For field of a heat map - the category type to use for colouring. */
	public int categoryType = FieldCategoryList.TYPE_SPECIFIC;

	/** Holds the class handling the list of colours for the field */
	FieldCategoryList categoryHandler = null;

	//returns the colours for a given value
	public FieldCategoryList getCategoryHandler() {
		if (categoryHandler == null) {
			categoryHandler = c.cache.getCategoryList(FeltID, categoryType, c
					.getConnection());
		}
		return categoryHandler;
	}

	/** Html output for the field in current mode. Failed readings or initialization should return ""
	  * REMEMBER WRAP TABLE VALUES WITH TemplateParserHTM.wrapValue(FieldName, output) */
	public String output = "";

	/* List of values in each line in table */
	ArrayList<String> valueLines = new ArrayList<>();

	public int getNumberOfValueLines() {
		return valueLines.size();
	}

	/** Use only in initialize to prepare field for later use */
	public void addItemValue(String value) {
		if (value == null) {
			valueLines.add("");
		} else {
			valueLines.add(value);
		}
	}

	public String getItemValue(int nr) {
		return valueLines.get(nr);
	}

	public String getItemValueForDependencyCheck(int nr) {
		return translateInputValue(getItemValue(nr));
	}

	public void setItemValue(int nr, String value) {
		valueLines.set(nr, value);
	}

	/* List of output from each line of input in table */
	ArrayList<String> outputLines = new ArrayList<>();

	public int getNumberOfOutputLines() {
		return outputLines.size();
	}

	public void addOutput(String output) {
		outputLines.add(output);
	}

	public String getOutput(int nr) {
		return outputLines.get(nr);
	}

	public String getFieldName() {
		if (FieldNamePostfix.equals(""))
			return HttpNames.DATA_PREFIX + FieldName;
		return HttpNames.DATA_PREFIX + FieldName + "_" + FieldNamePostfix;
	}

	public String getDisplayName() {
		return (c.useI18N && FeltID != 0) ? Translator.getFieldName(FeltID, c
				.getLanguageID()) : DisplayName;
	}

	public String getFieldConfig1() {
		return (c.useI18N && FeltID != 0) ? Translator.getFieldConfig1(FeltID,
				c.getLanguageID()) : FieldConfig1;
	}

	public String getFieldConfig2() {
		return (c.useI18N && FeltID != 0) ? Translator.getFieldConfig2(FeltID,
				c.getLanguageID()) : FieldConfig2;
	}

	public void setDisplayName(String name) {
		DisplayName = name;
	}

	public String getHelpText() {
		return (c.useI18N && FeltID != 0) ? Translator.getFieldHelpText(FeltID,
				c.getLanguageID()) : HelpText;
	}

	public void setHelpText(String HelpText) {
		this.HelpText = HelpText;
	}

	public String getFieldNameDisplay() {
		String displayName = getDisplayName();
		if (displayName.length() <= Policy.standardWidthHeader)
			return displayName;
		return ElementContent.wrapShortnedText(displayName);
	}

	public boolean hasFieldValue() {
		return !Parser.isEmpty(FieldValue);
	}

	/** Must not be affected by setupMerge method - is part direct from the hidden fields or idStrings */
	public String getFieldValue() {
		return FieldValue;
	}

	/** Shortcut to get value as date for calculations */
	public Calendar getFieldValueCalendar() {
		throw new UnsupportedOperationException("Not a date field");
	}

	public String getFieldValueForDependencyCheck(int dependsOperation,
			String testValue) {
		//Default method returns formatted items
		return translateInputValue(FieldValue);
	}

	public void setFieldValue(int value) {
		setFieldValue("" + value);
	}

	public void setFieldValue(String value) {
		if (value == null) {
			FieldValue = "";
		} else {
			FieldValue = value;
		}
	}

	/**
	 * Sets the value of a new field: Handles autofill by properties
	 * ... then calls updateValue
	 * 
	 * Any Fields with exceptions to this MUST override
	 * 
	 * @throws Exception with the validation error message if a value is invalid
	 */
	public void setFieldValueNew(Security security, String value)
			throws Exception {
		// If the property source supplies the value, the passed value is ignored entirely; a null
		// value also leaves the field untouched. FieldValue is cleared first so updateValue always
		// sees a change and sets needsDatabaseUpdate for any non-null result.
		if (!checkAndSetUserProperties(security) && value != null) {
			//Updates the value of the field
			FieldValue = "";
			// On a validation failure the exception message is built from the raw incoming value,
			// not the translated one.
			if (!updateValue(value)) {
				throw new Exception(getValidationErrorMessage(value));
			}
		}
	}

	/**
	 * Setter default method: Handles autofill by properties ...
	 * Default value is set directly without validation and
	 * needsDatabaseUpdate = true and thereby
	 * FIELD AUTO INSERTS DEFAULTS IF ANY.
	 */
	public void setFieldValueToDefault(Security security) {
		if (!checkAndSetUserProperties(security)) {
			setFieldValue(FieldDefault);
			needsDatabaseUpdate = true;
		}
	}

	/** ReadOnly set and SetOnce set - updates editField if defined is NOT editable */
	public boolean IsReadonly = false;
	public boolean IsSetOnce = false;

	/** True if field is expected to be filled by a call to a property source */
	public boolean hasPropertySource = false;

	/**
	 * @return true if field is filled by call. If true the Field makes no
	 *         changes.
	 */
	protected boolean checkAndSetUserProperties(Security s) {
		// Autofill only happens when the field is still empty, but editing is switched off
		// whenever the property exists, so a field with a stored value becomes read-only without
		// being overwritten. A true return means the caller must not set the value itself.
		if (Policy.propertiesSetValues && this.hasPropertySource
				&& s.hasProperty(this.PropertySource)) {
			editField = false;
			if (Parser.isEmpty(this.FieldValue)) {
				// The property value passes through updateValue, so it is translated and
				// validated; a failed validation is not reported here and the method still returns
				// true.
				this.updateValue(s.getProperty(this.PropertySource));
				return true;
			}
		}
		return false;
	}

	/**
	 * If IsReadonly is set upon start up then field is hidden (shown with value
	 * but not editable) Also if IsSetOnce then field is hidden on a save Item
	 * action - however this only applies if we have a value, otherwise the
	 * field will be in editmode
	 */
	public void handleReadOnly(Security s) {
		// IsReadonly wins outright; IsSetOnce only locks the field once it holds a value, so an
		// empty set-once field stays editable until first saved.
		if (this.IsReadonly) {
			editField = false;
		} else
			if (this.IsSetOnce && !Parser.isEmpty(this.FieldValue)) {
				editField = false;
		}

		//Fields filled from a property source are not editable
		if (this.hasPropertySource && s.hasProperty(this.PropertySource)) {
			editField = false;
		}
	}

	/** Default translation of fieldvalue to update value for numerical fields */
	public String translateToNumeric(String value) {
		return value;
	}

	/** Default translation of default fieldvalue to initialize in fields */
	public String getFieldDefaultValue() {
		return (FieldDefault == null) ? "" : FieldDefault;
	}

	/** Value to use for field in Resume i.e. view formatted for viewing pleasure - trimmed */
	public String getFieldResumeValue() {
		String s = translateDisplayValue(FieldValue);
		return (s == null) ? "" : s.trim();
	}

	public void setCommand(Command c) {
		this.c = c;
	}

	/**
	 * Grants read or write permission on the field when the allow level is 1
	 * and the deny level is not -1
	 */
	public void setPermissions(int ReadAllow, int WriteAllow, int ReadDeny,
			int WriteDeny) {
		// Both conditions must hold: an allow of 1 grants, a deny of -1 vetoes. The method only
		// ever turns permissions on, so repeated calls accumulate grants and never revoke them.
		if (ReadAllow == 1 && ReadDeny != -1) {
			this.showField = true;
		}
		if (WriteAllow == 1 && WriteDeny != -1) {
			this.editField = true;
		}
	}

	public boolean allowEdit() {
		return editField;
	}

	boolean isInitialized = false;

	/**
	 * Wrapper on method in concrete class
	 */
	public final void doInitialize(Command c, Security s) {
		// Runs at most once per instance. isInitialized is set in finally, so a failing initialize
		// is not retried; the field is hidden instead and the error is logged with the user's ID.
		if (!isInitialized) {
			try {
				initialize(c, s);
			} catch (Exception e) {
				showField = false;
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,
						"Error initializing field", null, e, s.getUserID());
			} finally {
				isInitialized = true;
			}
		}
	}

	/**
	 * Called by doInitialize to initialize data.
	 */
	public void initialize(Command c, Security s) {
	}

	/**
	 * Value should be directly evaluated - preferrably on value without
	 * calculating on other fields (since they might not be set).
	 * 
	 * @param number
	 *            for the field as a number in output format
	 * @return true if the value indicates an interval that fit resume
	 */
	public boolean numberMatchesResume(long number) {
		return false;
	}

	/**
	 * Default method returns unchanged value. Several field probably should
	 * translate replacing like TlfNr 22 -> "+45 22" or Age 2006/01/28 -> "34"
	 * etc.
	 */
	public String translateDisplayValue(String newValue) {
		return newValue;
	}

	/**
	 * Default method returns unchanged value. Remember to apply incoming
	 * translation -> regional setting will by default be applied by database
	 */
	public String translateInputValue(String newValue) {
		return newValue;
	}

	/**
	 * Method returns special value for Calendar and Watch fields. Default return
	 * is ignored and method funcionality is referred to DATETIME and DATE
	 */
	public String translateViewsValue(String newValue, boolean inView) {
		return null;
	}

	/** Number of reserved search fields from this field. 0=no search allowed - 1=Simple - 2=Interval or more */
	public int additionalSearchCriterions = 0;

	/** If true field has more help entries */
	public boolean hasHelpMore = false;
	public boolean hasHelpExtension = false;
	public boolean hasHelpReference = false;

	/**
	 * Get help information for the field as a div and a button to the extended information in window
	 */
	public String getHelpInformation() {
		// The has-help flags are recomputed only here, and parseTemplateForItem reads hasHelpMore
		// afterwards, so help must be fetched before the template is parsed or the help window is
		// not emitted. Outside item edit the flags keep their previous values.
		if (c.itemEdit) {
			hasHelpExtension = HelpExtension != null;
			hasHelpReference = HelpReference != null;
			hasHelpMore = hasHelpExtension || hasHelpReference;

			StringBuilder help = new StringBuilder();
			String HelpTextInLangauge = getHelpText();
			if (HelpTextInLangauge != null && !HelpTextInLangauge.equals("")) {
				help.append(ElementContent
						.wrapFormMessageHelp(HelpTextInLangauge));
			}
			if (hasHelpMore) {
				help.append("&nbsp;");
				help.append(ElementWindow.createButton(extendedHelpName(),
						c.style.MenuHelp));
			}
			return help.toString();
		}
		return ""; //supresses help outside item edit
	}

	/**
	 * Get string name of the help window processing the extended help
	 * information for this field
	 * 
	 * @return name of window
	 */
	private String extendedHelpName() {
		// The window name is built from FieldName alone, without FieldNamePostfix, so sub-item
		// copies of one field share the same help window name.
		return FieldName + "_MOREHELP";
	}

	/**
	 * Generate help window from extended information
	 */
	private String getHelpWindow() {
		StringBuilder out = new StringBuilder();
		out.append("<table class='").append(StyleNames.WINDOW_FIELDHELP).append("'><tr>");
		if (hasHelpExtension) {
			out.append("<td><b>").append(c.language.HelpExtension).append("</b></td>");
		}
		if (hasHelpReference) {
			out.append("<td><b>").append(c.language.HelpReference).append("</b></td>");
		}
		out.append("</tr><tr>");
		if (hasHelpExtension) {
			out.append("<td class='").append(StyleNames.WINDOW_FIELDHELP_TXT).append("'>").append(getHelpExplanation()).append("</td>");
		}
		if (hasHelpReference) {
			out.append("<td class='").append(StyleNames.WINDOW_FIELDHELP_PIC).append("'>").append(getHelpReference()).append("</td>");
		}
		out.append("</tr></table>");
		String all = out.toString();
		return ElementWindow.createWindow(extendedHelpName(), getDisplayName(),all,
				c, true);
	}

	/** Extended help text - plain text gets its line breaks converted to HTML */
	private String getHelpExplanation() {
		String txt = HelpExtension;
		// Text containing any '<' is treated as HTML and left as is; otherwise newlines become
		// <br/>. HelpExtension must be non-null here, which hasHelpExtension guarantees when
		// called from getHelpWindow.
		if (txt.indexOf("<") == -1) {
			txt = txt.replaceAll("\n", "<br/>");
		}
		return txt;
	}

	/** Help reference as an image or as a link named by the last path part */
	private String getHelpReference() {
		//Support images here
		if (GraphicHandler.isPicture(HelpReference)) {
			return "<img src=\"" + HelpReference + "\" target=\"_blank\">";
		}
		// The link text is the part after the last slash; for "docs/guide.pdf" it is "guide.pdf".
		// A reference ending in "/" gives a link whose text is the whole reference, since split
		// drops trailing empty strings.
		String[] p = HelpReference.split("/");
		return "<a href=\"" + HelpReference + "\" target='_blank'>"
				+ p[p.length - 1] + "</a>";
	}

	public String getFieldDefinitionSQL(String tablename) {
		return tablename + "." + FieldName;
	}

	public String getSelectSQL(String tablename) {
		return getFieldDefinitionSQL(tablename) + " AS " + FieldName;
	}

	public String getSelectFormattedSQL(String tablename) {
		return getSelectSQL(tablename);
	}

	public String getJoinSQL(String tablename) {
		return "";
	}

	public String getUpdateSQL(String tablename) {
		// Empty values are written as SQL null rather than an empty string, so empty and unset are
		// stored the same way.
		if (Parser.isEmpty(this.FieldValue)) {
			return this.FieldName + " = null";
		} else {
			//Default field action
			return this.FieldName + " = '"
					+ DbConnection.escapeSQL(this.FieldValue) + "'";
		}
	}

	/**
	 * Records to update outside the regular update - default is an empty
	 * vector.
	 */
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
		return new Vector<>();
	}

	public String getSortingSQL() {
		return this.FieldName;
	}

	/** SQL setting the default value on rows where the field is null - null if no default */
	public String getSqlUpdateDefinitions() {
		// Returns null, not an empty statement, when there is no default, so callers must skip
		// null entries.
		if (Parser.isEmpty(this.FieldDefault)) {
			return null;
		} else {
			return "UPDATE " + c.tablename + " SET " + this.FieldName + " = '"
					+ DbConnection.escapeSQL(this.FieldDefault)
					+ "' WHERE " + this.FieldName + " IS NULL;";
		}
	}

	/** Execute on all fields when "Update Form" called - used to create fields based value field */
	public String executeFieldDefinitionCreate() throws SQLException {
		return executeFieldDefinitionCreateTableValue();
	}

	/** Create according to TableValue */
	public String executeFieldDefinitionCreateTableValue() throws SQLException {
		// Errors from executing the create statement are swallowed, so a column that already
		// exists does not abort the form update; the success line is returned either way.
		String sql=DbStructure.getFieldCreate(this, c.tablename, c.getConnection());
		try {
			c.execute(sql);
		} catch (Exception e){}
		return "<li>Created field " + getDisplayName() + "</li>\n";
	}
	
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
		return executeFieldDefinitionUpdateTableValue(fieldDefinition);
	}

	/** Change according to TableValue */
	public String executeFieldDefinitionUpdateTableValue(String fieldDefinition) throws SQLException {
		// A failed change, for example because the column does not exist yet, falls back to
		// creating the column; errors from that create are also swallowed, and "Updated" is
		// reported regardless.
		try {
			String sql = DbStructure.getFieldChange(this, c.tablename,
					c.getConnection(), fieldDefinition);
			c.execute(sql);
		} catch (Exception ex) {
			//If the changed failed - the field is just added
			String sql=DbStructure.getFieldCreate(this, c.tablename, c.getConnection());
			try {
				c.execute(sql);
			} catch (Exception e){}
		}
		return "<li>Updated field " + getDisplayName() + "</li>\n";
	}

	/**
	 * Return non wrapped Field XML output - Textfil default - this method must
	 * be overriden in fields with other types than plain raw output
	 */
	public String getValueXml() {
		return XmlHelper.encodeXML(FieldValue);
	}

	/** Value for XSD Export */
	public String getTypeXSD() {
		return "string";
	}

	/**
	 * Return XML tagged field values in a non-wrapped string output ready to be
	 * encoded. Reserved tags are encoded as # characters and substituted after
	 * XSL. <br/> NOTE: For fields NOT fit to support this functionality,
	 * fieldName tag should be parsed
	 */
	public String parseXml() {
		return XmlHelper.wrapXML(FieldName, FieldValue);
	}

	/**
	 * Return XML tagged value (encoded) from a line in a subform field in a
	 * non-wrapped string output ready to be encoded. Reserved tags are encoded
	 * as # characters and substituted after XSL. <br/> NOTE: For fields NOT fit
	 * to support this functionality, fieldName tag should be parsed
	 */
	public String parseXml(int i) {
		return XmlHelper.wrapXML(FieldName, getItemValue(i));
	}

	/**
	 * Process field and insert output in template
	 */
	public void parseTemplateForItem(Security s, TemplateParser template) {
		//ParseTemplate is only called in item mode and never in listMode
		if (hasChildFields) { //renderItem called for sublines
			// A merge parent renders itself together with its children, and its output is not
			// wrapped again by the template, since renderItemChildren already wraps each part.
			renderItemChildren();
		} else {
			/** REMEMBER WRAP TABLE VALUES WITH TemplateParserHTM.wrapValue(FieldName, output)*/
			renderItem();
		}
		// The parse must come after rendering because the template reads this field's output.
		boolean wrapValues = !hasChildFields;
		template.parseField(this, wrapValues);

		//Add potential popup window code in bottom of page
		if (hasHelpMore) {
			template.insertHeaderCode(getHelpWindow());
		}
	}

	public void parseTemplateHidden(TemplateParser template) {
		String hidden = ElementInput.htmlHidden(getFieldName(), getFieldValueHidden());
		template.insertHeaderCode(hidden);
		//Delete field from template definition
		template.deleteField(FieldName);
	}

	/**
	 * Get the plain text value to insert as hidden item (or basis for other
	 * format in template) For subforms - the entire table - ; separated,
	 * recoded line values There MUST be overloaded for fields that handle
	 * several values like checkbox and select
	 */
	public String getFieldValueHidden() {
		return FieldValue;
	}

	/**
	 * How mergable. 0=not mergable 1=horisontal concatenation with space 2=h.
	 * concatenation with labels 3=vertical addition 4=vert. add with labels
	 * 5=wrap to block with 6=wrap to block with label at bottom
	 */
	public int MergeType = 0;

	/**
	 * If MergeType > 0 and this value set and existing then this field is added
	 * to another field as line. Hence they share line and the field is rendered
	 * accordingly - Hence no element with filed name is produced as output - and
	 * these fields are specific for the combined output - the one that creates
	 * the plain text for the output is the other field!
	 */
	public String MergeField = null;

	/** Sets up field merge after initialize */
	public void setupMerge() {
		if (MergeType > 0) {
			// Must run after all fields are initialized and the fields list is complete; a
			// MergeField naming no field leaves this field rendered on its own.
			Field f = c.fields.getElementByFieldName(MergeField);
			if (f != null) {
				f.addChild(FieldName);
			}
		}
	}

	/** Field with children - not regular field */
	boolean hasChildFields = false;

	/** The child fields of a field */
	Vector childFields = null;

	/** Add a field with this control field */
	public void addChild(String fieldName) {
		// Children are stored by field name and looked up again at render time, so a child renamed
		// later is silently skipped.
		hasChildFields = true;
		if (childFields == null)
			childFields = new Vector();
		childFields.add(fieldName);
	}

	/** Render Item containing children - if combined field */
	public void renderItemChildren() {
		//No translation - short text - included or w. actual out put if long text included
		StringBuilder content = new StringBuilder();
		// Each shown child is rendered here and then hidden by clearing showField, so it is not
		// rendered a second time as its own element. A MergeType outside 1 to 6 adds no child
		// markup at this point.
		for (int i = 0; i < childFields.size(); i++) {
			Field item = c.fields.getElementByFieldName((String) childFields
					.get(i));
			if (item != null && item.showField) {
				item.renderItem();

				String subValue = TemplateParserHTM.wrapValueMerge(
						item.FieldName, item.output);
				String subLabel = TemplateParserHTM.wrapLabelMerge(
						item.FieldName, item.getDisplayName());

				switch (item.MergeType) {
				case 1:
					content.append(" ").append(subValue);
					break;
				case 2:
					content.append(" ").append(subLabel).append(" ").append(
							subValue);
					break;
				case 3:
					content.append("<p>").append(subValue).append("</p>");
					break;
				case 4:
					content.append("<p>").append(subLabel).append("<p></p>")
							.append(subValue).append("</p>");
					break;
				case 5:
					content.append("<div class='mergeFieldPart'>").append(
							subLabel).append(subValue).append("</div>");
					break;
				case 6:
					content.append("<div class='mergeFieldPart'>").append(
							subValue).append(subLabel).append("</div>");
					break;
				}
				// This appends the parent's current output after every child, before the parent is
				// re-rendered below.
				content.append(output);
				item.showField = false;
			}
		}
		// The parent is rendered last, overwriting any earlier output, and placed ahead of the
		// children in the merged block.
		renderItem();
		// no style rendered to avoid inner containers 
		output = "<div class='mergedField'>"
				+ TemplateParserHTM.wrapValueMerge(FieldName, output)
				+ content.toString() + "</div>";
	}

	/**
	 * Field should put a wrapper around. Field methods by default produces
	 * rendering output without surrounding style elements. If the field
	 * class overloads this method items such as subform buttons are possible
	 * OBS: Header + Footer previous value made stack to avoid stacking of
	 * statically declared merge wrappers config text fields are used in
	 * instances by pseudonyms and others
	 */
	boolean hasWrapper = false;
	String contentHeader = "";
	String contentFooter = "";

	public void addWrapper(String header, String footer, boolean overwrite) {
		// Without overwrite, wrappers nest: a new header goes after the existing headers and a new
		// footer goes before the existing footers. For example, adding "<a>","</a>" then
		// "<b>","</b>" gives "<a><b>" … "</b></a>".
		hasWrapper = true;
		contentHeader = (overwrite) ? header : contentHeader + header;
		contentFooter = (overwrite) ? footer : footer + contentFooter;
	}

	/** Renders the field in current mode to output - Field output is not wrapped existing output in previous rendering is overwritten*/
	public void renderItem() {
		// Mode precedence is item edit, then export, then list, then show; only the edit branch
		// looks at editField.
		if (c.itemEdit) {
			if (editField) {
				output = renderItemEditChange();
			} else {
				output = renderItemEditDisplay();
			}
		} else if (c.flagExport) {
			//Currently export includes hidden fields - maybe should be removed - the renderItemExport
			output = renderItemExport();
		} else if (c.listMode) {
			//List modus prints simple HTML
			output = renderItemList();
		} else {
			//Print header in view modus is not possible
			output = renderItemShow();
		}
		// The wrapper is applied in every mode, including export and list output.
		if (hasWrapper) {
			output = contentHeader + output + contentFooter;
		}
	}

	/** If true this line contained in form groups - to add label left of input 
	  * This is always active if a validator is used for the field*/
	public boolean isInputGroup = false;

	/**
	 * Wrap input group elements with a div if found in a validator or if the field is
	 * inside a group
	 */
	public String wrapInputGroup(String content) {
		// Any validation on the field forces the group wrapper even when isInputGroup is false.
		if (isInputGroup || validator.anyValidate) {
			return "<div class='" + StyleNames.FORM_INPUT_GROUP + "'>" + content + "</div>";
		}
		return content;
	}

	/** Standard field output consists of change mode input field and validation */
	public String renderItemEditChange() {
		return wrapInputGroup(renderItemEdit() + getValidateIcon())
				+ getValidateCode() + getErrorMessage();
	}

	/** Standard field output consists of show mode field and hidden input */
	public String renderItemEditDisplay() {
		return "<span id='" + getFieldName() + "_SHOW'>" + renderItemShow()
				+ "</span>" + renderItemHidden() + getValidateCode();
	}

	/** Standard field output consists of show mode field */
	public String renderItemShow() {
		return XmlHelper.encodeXML(getFieldValue());
	}

	/** Standard field output consists of showitems */
	public String renderItemList() {
		return renderItemShow();
	}

	/**
	 * Standard field output consists of show field only - No support for box
	 * items.
	 */
	public String renderItemExport() {
		return getFieldValue();
	}

	public String renderItemHidden() {
		return ElementInput.htmlHidden(getFieldName(), getFieldValue());
	}

	public static final int NEWITEM = -1;

	/** Renders value in structured format in export situation */
	public void renderItemExport(AbstractTemplate t, boolean embedded)
			throws Exception {
		t.addText(FieldName, renderItemExport()); //default is String field
	}

	/** Standard field output consists of init field with default value - what if edited anyway? */
	public String renderItemEdit() {
		return ElementInput.htmlInput(getFieldName(), getFieldValue(),
				guiStandardContentWidth, true);
	}

	/** Render error message with class ErrorField in same structure as normal conent field */
	protected String getErrorMessage() {
		return ErrorMessage.length() > 0 ? ElementContent.wrapFormMessageError(
				this.getFieldName(), " " + ErrorMessage) : "";
	}

	/** Render special styling requests to header - should normally be empty */
	public String getSpecialStyling() {
		return new StringBuilder()
				.append("\n\t#NB_DATA_").append(FieldName).append(
						" { ").append(StylingLabel).append(" }").append(
						"\n\t#VB_DATA_").append(FieldName).append(" { ").
						append(StylingValue).append(" }")
				.toString();
	}

	/**
	 * Additional function (default rendering style to insert as class or id of
	 * field) if a field has indexes - filled fields has #CCCCCC as style and
	 * empty #000000
	 * 
	 * @return color string
	 */
	public String getColorForIndex() {
		return (Parser.isEmpty(FieldValue)) ? "#000000" : "#CCCCCC";
	}

	/** Render Value Input in standard format for table item */
	public final String renderTableItem(int itemNumber) {
		// NEWITEM (-1) or any negative number renders the default value. This overwrites
		// FieldValue with the line value, so the field's own value is lost after rendering a table
		// row.
		if (itemNumber > -1) {
			this.setFieldValue(this.getItemValue(itemNumber));
		} else {
			this.setFieldValue(FieldDefault);
		}
		renderItem();
		if (c.listMode) {
			return this.output;
		} else {
			return TemplateParserHTM.wrapValue(this.FieldName, this.output);
		}
	}

	/** Method to render the header of a field in a listing - may be overridden */
	public String renderHeaderSortLink() {
		String sort = ElementCommand.sortLink(c.SagID, FieldName,
				getFieldNameDisplay());
		String group = (isGroupable && Policy.allowGroupByButtons) ? ElementCommand
				.groupLink(c.SagID, FieldName, c.style.FieldGroupByButton,
						StyleNames.FIELD_GROUP) : "";
		String filter = (isQuickFilter && Policy.allowListQuickFilter) ? ElementCommand
				.filterLink(c.SagID, FeltID, c.style.QuickfilterButton,
						c.language.Quickfilter) : "";
		return sort + filter + group;
	}

	/**
	 * Render cell when field acts as a heatmap - method is only called if
	 * isHeatmap is true
	 */
	public String renderHeatmapCell(int itemNumber) {
		// Assumes getCategoryHandler returns a list; the handler is fetched lazily on first use
		// and cached for this field.
		return getCategoryHandler().getColorCell(getItemValue(itemNumber));
	}

	/** Render Field title as used in search window */
	public String renderItemSearchTitle(int i) {
		return getFieldNameDisplay()
				+ ElementInput.htmlHidden(HttpNames.QUERY_FIELD_PREFIX + i,
						FieldName);
	}

	/** Render Field input for i'th field - default is Edit version */
	public String renderItemSearchField(int i) {
		// Every occurrence of the data-prefixed name in the edit markup is replaced, so the search
		// input posts as the i'th query value. The name is used as a regular expression, so
		// special characters in FieldName would change what matches.
		return renderItemEdit().replaceAll(HttpNames.DATA_PREFIX + FieldName,
				HttpNames.QUERY_VALUE_PREFIX + i);
	}

	/** Render Field operators as part of the quick search window */
	public String renderItemSearchOperator(int i) {
		String name = HttpNames.QUERY_OPERATOR_PREFIX + i;
		if (isTypePeriod) {
			return ElementInput.htmlOperatorDate(name);
		} else if (isComparable) {
			return ElementInput.htmlOperatorNumber(name);
		} else if (isTypeText) {
			return ElementInput.htmlOperatorText(name);
		} else {
			return ElementInput.htmlOperatorSimple(name);
		}
	}

	/** Get links to the quick search window */
	public QuickSearchList getQuicksearch(Security s, Connection conn,
			Language l, int SagID) {
		QuickSearchList qs = new QuickSearchList(this);
		qs.addItemsDefault(l);
		return qs;
	}

	/**
	 * Method is called to update a database cell or set a new value. This
	 * Default method applies is for all standard fields - virtual field
	 * override when needed
	 * 
	 * Return result - 0=ok 1=validation error.
	 */
	public int updateValuesFromParameter(Hashtable values) {
		// A missing parameter gives null, which the default translateInputValue passes through,
		// and updateValue then reports a validation error (1).
		if (this.updateValue((String) values.get(this.getFieldName()))) {
			return 0;
		} else {
			return 1;
		}
	}

	/** Default method for updating fields when int is sent */
	public boolean updateValue(int newValue) {
		return updateValue("" + newValue);
	}

	/**
	 * Default method for updating fields from string value (all fields in
	 * Database form - the rest supports this function typically calculated
	 * fields). New value is translated from UI format to database format before
	 * validation! Also - { see def FieldType.getUpdateSQL - | BINARIES ARE NOT
	 * UPDATED WITH THIS }
	 * 
	 * @return result - true = validated, false = validation error
	 */
	public boolean updateValue(String newValue) {
		// Translation happens before the null check, so a subclass can reject input by returning
		// null from translateInputValue; that failure sets no ErrorMessage.
		newValue = translateInputValue(newValue);
		//Any errors from an exception means no update
		if (newValue == null)
			return false;
		boolean validation = true;
		// With flagSkipValidate set, any non-null translated value is accepted.
		if (!c.flagSkipValidate)
			validation = this.validateValue(newValue);
		if (!validation) {
			//Set error message
			ErrorMessage = c.language.ErrorValidation1 + newValue
					+ c.language.ErrorValidation2;
		} else {
			//Test for updating
			if (FieldValue == null) {
				// needsDatabaseUpdate is set only when the value actually changes; an unchanged
				// value leaves the flag as it was, not cleared.
				FieldValue = newValue;
				needsDatabaseUpdate = true;
			} else if (!FieldValue.equals(newValue)) {
				FieldValue = newValue;
				needsDatabaseUpdate = true;
			}
		}
		return validation;
	}

	/**
	 * Reserved for updating text or url - methods fired from itemupdate. <br>
	 * String fieldname,String data have been set, updated to DB and filename ok
	 * (Otherwise "" will play)
	 */
	public void saveOutput(StringBuilder data) {
	}

	/**
	 * Returns update error message according to field type and locale
	 */
	private String getValidationErrorMessage(String value) {
		return c.language.ErrorValidation1 + value
				+ c.language.ErrorValidation2;
	}

	/** Field types signed during initialization - to handle searching, grouping. */

	/** Simple text field	 */
	public boolean isTypeText = false;

	/** Numeric field that includes simple currency field, autonumber field etc. */
	public boolean isTypeNumber = false;

	/** Period type field complex type of begin and/or end + calculation */
	public boolean isTypePeriod = false;

	/** Reference field	has values params + move into tblitems */
	public boolean isTypeReference = false;

	/** Reference field as list of values NOT references to items */
	public boolean isTypeReferenceRaw = false;

	/** Calculated field that inserts a value in database - not on-the-fly */
	public boolean isTypeCalculated = false;

	//Field properties used by lists ane search

	/** False = cannot search for values in the field	 */
	public boolean isSearchable = true;

	/** Only for numbers to test for form <,>,>=,<=,<>,=  */
	public boolean isComparable = false;

	/** False if not appropriate for group by */
	public boolean isGroupable = true;

	/** False if not appropriate for quickfilter */
	public boolean isQuickFilter = true;

	/** False if not appropriate for list display */
	public boolean isInLists = true;

	/** False if not appropriate value should be suppressed or added subseductum */
	public boolean isSystem = false;

	/** Value is a MS SQL value and NOT stored */
	public boolean isValueVirtual = false;

	/** Value appears in select statements accordingly - search, groupby etc. */
	public boolean isValueSelect = true;

	/** Value can be updated directly in fields */
	public boolean isValueUpdateField = true;

	/** Value is updated by cmd after update in regular field or in field list */
	public boolean isValueUpdateTable = false;

	/** Value is never updated and the field does not support its own - Value should be ignored in updates */
	public boolean isValueSilent = false;

	/** Right align field and entry - default false (Date, Number) */
	public boolean isAlignRight = false;

	/** Field Table value - Text Content length : default is 25 */
	public int guiStandardContentWidth = 25;

	/** Field Table value - Text Field length adjustast to Content length : default is true */
	public boolean guiAdjustastableContentLength = true;
}
