package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.QuickSearchListFactory;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.sql.Connection;

//**********************************************************************************************************************
/**
 * Field with integer values, optionally containing a thousands separator.
 * A unit can be specified.
 *
 */
public class FieldNumberInteger extends FieldNumber {
  /**
   * Default constructor.
   */
  public FieldNumberInteger() {
    validator.setType(Validator.VALIDATION_TYPE_NUMBER);
    isTypeNumber = true;
    isComparable = true;
    isGroupable = false;
    isAlignRight = true;
    guiStandardContentWidth = 10;
  }

  /**
   * Get XSD type.
   * @return XSD type.
   */
  @Override
  public String getTypeXSD() {
    return "integer";
  }

  boolean useSeperator = false;

  @Override
  public void initialize(Command c, Security s) {
    super.initialize(c, s);
    if (validator.hasMaxValue) {
      // Width is the digit count of the rounded maximum, e.g. a maximum of 2500 gives 4; this
      // overrides the constructor's 10.
      guiStandardContentWidth = ("" + Math.round(validator.validateMaxValue)).length();
    } else {
      // Without a configured maximum the constructor's width of 10 is replaced by 5.
      guiStandardContentWidth = 5;
    }
    // Any positive integer in the second setting turns on grouping in show mode; empty or
    // non-numeric settings leave it off.
    useSeperator = Parser.getInteger(FieldConfig2) > 0;
  }

  /**
   * Get HTML content of item in show or detail mode.
   * @return Value or Value Unit.
   */
  @Override
  public String renderItemShow() {
    // Grouping uses the language's separator only when configured; otherwise the stored text is
    // shown unchanged.
    String out = useSeperator ? FormatNumber.formatInteger(FieldValue, true, c.language.LocaleKommaSeperator) : FieldValue;
    if (c.flagNoLinks) return out;
    return markupBounds(out);
  }

  /**
   * Get HTML content of item in edit mode.
   * @return Input field.
   */
  @Override
  public String renderItemEdit() {
    boolean hasUnit = !Parser.isEmpty(valuePostfix);
    String unit = hasUnit ? ElementContent.wrapInputAddon(valuePostfix) : "";
    String fieldContent =
        ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_NUMBER, getFieldName(), FieldValue, guiStandardContentWidth, true) + unit;
    // The input-group wrapper is added only when there is a unit and no validation markup is
    // rendered.
    return !validator.anyValidate && hasUnit ?
        "<div class=\"input-group\">" + fieldContent + "</div>" :
        fieldContent;
  }

  /**
   * Get value formatted for export.
   * @return Value.
   */
  @Override
  public String renderItemExport() {
    boolean komma = c.useKommaDecimalSeperator();
    boolean group = c.useThousandSeperator(Policy.exportThousandSeperator);
    // Export always uses zero decimals; comma and grouping follow the request and the export
    // policy.
    return FormatNumber.formatDecimal(FieldValue, 0, group, komma);

  }

  /**
   * Test if value is empty or 0, being interpreted as no value.
   * @return True if null or 0.
   */
  public boolean dependencyTest() {
    // A null value and the literal "0" both count as no value; "00" or " 0" do not.
    if (FieldValue != null && !FieldValue.equals("0")) return false;
    return true;
  }

  /**
   * Validate and test if value is an Integer.
   * @param newValue New value.
   * @return True if valid.
   */
  @Override
  public boolean validateValue(String newValue) {
    // Empty input skips the integer parse, so blank values reach the base validation.
    if (newValue.equals("")) return super.validateValue(newValue);

    try {
      // Values outside the int range, or with separators still in them, fail here and are
      // rejected.
      Integer.parseInt(newValue);
      return super.validateValue(newValue);
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /**
   * Get quicksearch categories for this field and record (see field for details).
   * @param s  Current security context.
   * @param conn Connection.
   * @param l Language.
   * @param SagID Definiton ID.
   * @return QuickSearchList with items for a categorized quick search list.
   */
  @Override
  public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID) {
    return QuickSearchListFactory.getNumberVariable(this, l, SagID, FieldName);
  }

  /**
   * Remove thousand separator dots from values like 1.290.
   * Only applied for this exact class, not for subclasses.
   * @param newValue Value as it is saved to the database.
   * @return Trimmed value (if applicable).
   */
  @Override
  public String translateInputValue(String newValue) {
    // Exact class check: subclasses such as the enumeration keep their own translation and are not
    // stripped of dots.
    if (getClass() == FieldNumberInteger.class) {
      return trimInteger(newValue);
    } else {
      return newValue;
    }
  }

  /**
   * Remove dots from the value if the last dot is followed by exactly three characters.
   * @param value Value to trim.
   * @return Trimmed value.
   */
  public static String trimInteger(String value) {
    if (Parser.isEmpty(value) || !value.contains(".")) {
      return value;
    } else {
      // The last dot must have exactly three characters after it: "1.290" becomes "1290", while
      // "12.90" stays as it is.
      if (value.length()-value.lastIndexOf(".")==4) {
        // All dots are removed, so "1.121.290" becomes "1121290".
        return value.replace(".","");
      } else {
        return value;
      }
    }
  }

  /**
   * Debug and test.
   * @param args Command line arguments.
   */
  public static void main(String[] args) {
    System.out.println(trimInteger("1290"));
    System.out.println(trimInteger("12.90"));
    System.out.println(trimInteger("1.290"));
    System.out.println(trimInteger("12.290"));
    System.out.println(trimInteger("1.121.290"));
  }

}
