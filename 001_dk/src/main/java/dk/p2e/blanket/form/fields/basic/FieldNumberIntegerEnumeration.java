package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;
import dk.p2e.util.StringHelper;

import java.util.Hashtable;

//**********************************************************************************************************************
/**
 * Enumeration stored in an integer (long) field.
 * The names are configured one per line; the numbers are configured one per line in a second setting.
 * The color may be defined by adding the name of a color class to a name using "#".
 *
 */
public class FieldNumberIntegerEnumeration extends FieldNumberInteger {
  /**
   * Default constructor.
   */
  public FieldNumberIntegerEnumeration() {
    isAlignRight = false;
    isTypeReference = true;
    isTypeReferenceRaw = true;
    isGroupable = true;
  }

  // -- Values --------------------------------------------------------------------------------------------------------
  Hashtable lookup = new Hashtable();
  Hashtable r_lookup = new Hashtable();
  public String[] names;
  public String[] numbers;
  public String[] color;

  // -- Settings ------------------------------------------------------------------------------------------------------
  protected boolean useRadioButtons = false;
  protected boolean useVerticalLayout = false;

  /**
   * Initialize field as enumeration.
   * @param c Current request context.
   * @param s Current security context.
   */
  @Override
  public void initialize(Command c, Security s) {
    // Apply defaults for empty values.
    if (Parser.isEmpty(FieldConfig1)) FieldConfig1 = "Low#red\nMedium#yellow\nHigh#green";
    // Names come from the first setting, one per line; a leading blank line is dropped so it does
    // not become an empty first option.
    String namesI18N = StringHelper.cleanString(getFieldConfig1());
    if (namesI18N.startsWith("\n")) namesI18N = namesI18N.substring(1);
    names = namesI18N.split("\n");


    // Create number keys for each enumeration value.
    // Arrays aggregate values into positions: names[i], numbers[i], colors[i]
    if (!Parser.isEmpty(FieldConfig2)) {
      numbers = StringHelper.cleanString(FieldConfig2).split("\n");
    } else {
      // With no numbers configured, every option is numbered by position below.
      numbers = new String[0];
    }

    // Validate and fix the number field.
    // If there are fewer numbers than names, create the missing numbers; names, numbers and color must all have same length.
    if (numbers.length < names.length) {
      String[] numbersFixed = new String[names.length];
      for (int i = 0; i < numbers.length; i++) numbersFixed[i] = numbers[i];
      // Missing numbers are positions starting at 1, e.g. three names and one number give {n0,
      // "2", "3"}.
      for (int i = numbers.length; i < names.length; i++) numbersFixed[i] = "" + (i+1);
      numbers = numbersFixed;
    }

    // Validate and fix the names field, if too few
    if (names.length < numbers.length) {
      String[] namesFixed = new String[numbers.length];
      for (int i = 0; i < names.length; i++) namesFixed[i] = names[i];
      // Extra numbers get placeholder names, so names, numbers and color always end up the same
      // length.
      for (int i = names.length; i < numbers.length; i++) namesFixed[i] = "Option " + (i+1);
      names = namesFixed;
    }

    // Generate text and optional colours
    color = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      // Names without "#" get the color grey; with "#", the text after the first "#" is the color
      // class.
      color[i] = "grey";
      if (names[i].indexOf("#") > -1) {
        String[] pair = names[i].split("#");
        names[i] = pair[0].trim();
        color[i] = pair[1];
      }
      names[i] = names[i].trim();
      numbers[i] = numbers[i].trim();
      // Numbers are parsed and re-stringified, so " 03" is keyed as "3" in both lookup tables.
      int intValue=Parser.getInteger(numbers[i]);
      lookup.put("" + intValue, names[i]);
      // Reverse lookup lets input arrive as a name; a duplicate name keeps only the last number.
      r_lookup.put(names[i], "" + intValue);
    }

    // Create default categories with enumeration, text names and numerical count
    getCategoryHandler().setDefaultCategoriesEnumerationColors(numbers, names, color);

    // Optional extension and selection between standard drop down and radio buttons
    if (FieldConfig3 != null) {
      // "1" selects horizontal radio buttons and "2" selects vertical ones; any other value keeps
      // the drop-down.
      if (FieldConfig3.equals("1") || FieldConfig3.equals("2")) {
        useRadioButtons = true;
        validator.EventHandler = Validator.EVENT_ONCLICK;
      }
      if (FieldConfig3.equals("2")) useVerticalLayout = true;
    }

  }


  /**
   * Get sql formatted translated names for database reporting tasks.
   * @param tablename Optional database table name.
   * @return SQL CASE statement translating the numbers to names.
   */
  @Override
  public String getSelectFormattedSQL(String tablename) {
    return DbConnection.getCaseStatementIntegerNames(getFieldDefinitionSQL(tablename), numbers, names) + " AS " + FieldName;
  }

  /**
   * Format and translate integer values to names.
   * @return Formatted text.
   */
  @Override
  public String renderItemShow() {
    return translateDisplayValue(FieldValue);
  }

  /**
   * Format and translate integer values to names.
   * @return Formatted text.
   */
  @Override
  public String renderItemExport() {
    // System exports keep the raw number instead of the name.
    if (c.flagExportSystem) return FieldValue;
    return translateDisplayValue(FieldValue);
  }

  /**
   * Html element.
   * @return HTML code.
   */
  @Override
  public String renderItemEdit() {
    // The validator is switched to text for edit rendering, because the submitted value may be a
    // name.
    validator.validateType = Validator.VALIDATION_TYPE_TEXT;
    return useRadioButtons ?
        ElementInput.renderRadioButtons(HttpNames.DATA_PREFIX + FieldName, FieldValue, names, numbers, useVerticalLayout) :
        ElementInput.renderSelectBox(HttpNames.DATA_PREFIX + FieldName, FieldValue, names, numbers, true);
  }

  /**
   * Item in the default value or between search for a range of search options.
   * @param i Query index.
   * @return HTML for a drop down list.
   */
  @Override
  public String renderItemSearchField(int i) {
    return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, FieldValue, names, numbers, true);
  }

  /**
   * Translate a numeric enumeration value to display value
   * @param value Enumeration key value.
   * @return Display value or blank if no value is present.
   */
  @Override
  public String translateDisplayValue(String value) {
    if (Parser.isInteger(value)) {
      if (lookup.containsKey(value)) {
        return (String)lookup.get(value);
      } else {
        // A numeric value with no configured name is shown with its raw number instead of being
        // hidden.
        return "Unknown value (" + value + ")";
      }
    } else {
      return "";
    }

  }

  /**
   * Translate a text name value to a numeric enumeration value.
   * @param newValue Name or enumeration key value.
   * @return Enumeration key value or blank if no value is present.
   */
  @Override
  public String translateInputValue(String newValue) {
    if (newValue == null) return "";
    if (!newValue.equals("")) {
      try {
        // Numeric input is kept as is; anything else is treated as a name.
        Long.parseLong(newValue);
      } catch (NumberFormatException ex) {
        // An unknown name yields null.
        newValue = (String) r_lookup.get(newValue);
      }
    }
    return newValue;
  }


}
