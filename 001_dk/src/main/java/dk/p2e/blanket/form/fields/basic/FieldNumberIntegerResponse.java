/*
 * Sets up a numbered answer scale that is shown as a row of radio buttons, with a positive label
 * at one end and a negative label at the other. An optional "don't know" choice is stored as 0.
 * initialize replaces the parent's setup and builds the numbers, names, colours and lookup arrays.
 * renderItemEdit then draws those numbers as table cells.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Parser;

//**********************************************************************************************************************
/**
 * Categorical scale field variation.
 * Similar to an enumeration where the ends of the scale are labelled with a positive and a negative response.
 *
 */
public class FieldNumberIntegerResponse   extends FieldNumberIntegerEnumeration {
  /**
   * Base constructor.
   */
  public FieldNumberIntegerResponse() {
    isGroupable = true;
  }
  
  // -- Values -----------------------------------------------------------------------------------
  String intervalA, intervalZ;

  /**
   * Initialize.
   * @param c Current Request context.
   * @param s Current User session.
   */
  @Override
  public void initialize(Command c, Security s) {
    // These are forced so that the scale always renders as horizontal radio buttons that validate
    // on click, whatever FieldConfig3 says.
    useVerticalLayout = false;
    useRadioButtons = true;
    validator.EventHandler = Validator.EVENT_ONCLICK;

    intervalA = Parser.isEmpty(FieldConfig1) ? c.language.QuestionPositive : getFieldConfig1();
    intervalZ = Parser.isEmpty(FieldConfig2) ? c.language.QuestionNegative : getFieldConfig2();
    doNotKnowTitle = c.language.QuestionDontKnow;
    if (Parser.isEmpty(FieldConfig3)) {
      numbers = new String[7];
      for (int i = 0; i < numbers.length; i++) numbers[i] = "" + (i+1);
    } else {
      if (FieldConfig3.contains(hideDoNotKnow)) useDoNotKnow = false;
      // Spaces, semicolons, commas and the marker all act as separators, and runs of them
      // collapse. Example: "1; 2 3!" becomes "1,2,3," and splits to three values, because split
      // drops the trailing empty string.
      String[] values = FieldConfig3.replace(hideDoNotKnow, ",").trim().replace(" ", ",").replace(";", ",").replaceAll(",+", ",").replaceFirst("^,(?=.)", "").split(",");
      // One extra slot is reserved for the "don't know" option, so "1,2,3" gives four numbers: 1,
      // 2, 3 and 0.
      int options = useDoNotKnow ? values.length+1 : values.length;
      numbers = new String[options];
      for (int i = 0; i < values.length; i++) {
        int value = Parser.getInteger(values[i]);
        numbers[i] = "" + value;
      }
      if (useDoNotKnow) numbers[values.length] = doNotKnowValue;
    }
    names = new String[numbers.length];
    color = new String[numbers.length];
    int options = useDoNotKnow ? numbers.length-1 : numbers.length;
    for (int i = 0; i <options; i++) {
      // In edit mode the labels are blank, because the script in renderItemEdit shows each value
      // beside its button instead.
      names[i] = c.itemEdit ? "&nbsp;" : numbers[i];
      color[i] = "black";
      lookup.put(numbers[i], names[i]);
    }

    // Last option
    if (useDoNotKnow) {
      names[options] = doNotKnowTitle;
      color[options] = "grey";
      lookup.put(numbers[options], names[options]);
    }

    getCategoryHandler().setDefaultCategoriesEnumerationColors(numbers, names, color);
  }

  boolean useDoNotKnow      = true;
  String  doNotKnowTitle    = "";
  String  doNotKnowValue = "0";
  /**
   * If this marker appears anywhere in FieldConfig3, the "don't know" option is hidden.
   */
  static final String hideDoNotKnow = "!";

  @Override
  public String renderItemEdit() {
    String optionInputSelector = "#VB_" + getFieldName() + " .intervalOption input";
    // This jQuery snippet puts a div holding each radio input's value just before that input,
    // inside this field's VB_ container.
    String jsElements = "$('"+optionInputSelector+"').each(function() { $(this).before(\"<div class='intervalOptionValue'>\"+$(this).val()+\"</div>\"); });";
    return
        ElementInput.renderRadioButtonsTableCells(HttpNames.DATA_PREFIX + FieldName, FieldValue, numbers, intervalA, intervalZ, useDoNotKnow, doNotKnowTitle) +
        ScriptElements.javaScriptInline(jsElements);
  }



}
