package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

//**********************************************************************************************************************
/**
 * Integer serial field, assigned automatically unless a unique value is entered.
 *
 */
public class FieldSerial extends Field {
  /**
   * Default constructor.
   */
  public FieldSerial() {
    isTypeNumber = true;
    isComparable = true;
    isAlignRight = true;
    guiStandardContentWidth = 10;
    isValueSilent= true;
  }

  // -- Values ----------------------------------------------------------------------------------
  String numberMask = "";
  int minimumSerial = 0;

  /**
   * Initialize field.
   * @param c Current http request.
   * @param s Current security context.
   */
  @Override
  public void initialize(Command c, Security s) {
    super.initialize(c, s);
    // The mask is padding text; its leading characters are prepended when shown.
    if (FieldConfig1 != null) numberMask = FieldConfig1;
    minimumSerial = Parser.getInteger(FieldConfig2);
    // Set after the parent initialize, so this field always counts as editable.
    editField = true;
  }

  /**
   * Render an input field for a search query.
   * @param i Query number.
   * @return HTML form field.
   */
  @Override
  public String renderItemSearchField(int i) {
    return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "", guiStandardContentWidth, true);
  }

  /**
   * Render item in edit item page.
   * @return Text.
   */
  @Override
  public String renderItemEdit() {
    return renderItemShow();
  }

  /**
   * Render item in show item page, padded with the leading part of the number mask.
   * @return Text.
   */
  @Override
  public String renderItemShow() {
    if (Parser.isInteger(FieldValue)) {
      String displayValue = FieldValue;
      int maskLength = numberMask.length();
      int fvalLength = FieldValue.length();
      if (fvalLength < maskLength) {
        // The value is padded to the mask length, e.g. mask "00000" and value "42" give "00042";
        // longer values stay unchanged.
        displayValue = numberMask.substring(0, maskLength-fvalLength) + FieldValue;
      }
      return displayValue;
    } else {
      return "";
    }
  }

  /**
   * Resume field display as item caption.
   * @return text.
   */
  @Override
  public int updateValuesFromParameter(Hashtable values) {
    return updateValuesFromParameterInternal(values);
  }

  private int updateValuesFromParameterInternal(Hashtable values) {
    // Parameters are never applied; returning 0 leaves the serial untouched by form input.
    return 0;
  }

}
