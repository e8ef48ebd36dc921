package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

//**********************************************************************************************************************
/**
 * Main text storage field type.
 *
 */
public class FieldText extends Field {
  /**
   * Standard text field.
   */
  public FieldText() {
    isTypeText = true;
    isGroupable = false;
    guiStandardContentWidth = Policy.standardWidthText;
    maxContentLength = 255;
  }

  // -- Values ------------------------------------------------------------------------------
  int maxContentLength = 255;
  boolean linkEnabledText = false;
  String lookupServiceUrl;

  /**
   * Initialize.
   * @param c Current Request context.
   * @param s Current User session.
   */
  @Override
  public void initialize(Command c, Security s) {
    if (FieldConfig1!=null) {
      // "1" enables links unless the request forbids links; "0" or no-links mode disables them.
      if (FieldConfig1.equals("1") && c.flagNoLinks==false) linkEnabledText = true;
      if (FieldConfig1.equals("0") || c.flagNoLinks==true)  linkEnabledText = false;
      // The general lookup service is the fallback whenever the first setting is present.
      if (lookupServiceUrl == null) lookupServiceUrl = Policy.lookupServiceGeneral;
    }

    // External lookup service url defined in field 2
    if (FieldConfig2 != null && linkEnabledText && FieldConfig2.length()>12) lookupServiceUrl = FieldConfig2;
    // Ampersands are escaped for XHTML; with an already escaped URL this escapes them again.
    if (Policy.renderLinksCompliant && lookupServiceUrl != null) lookupServiceUrl = lookupServiceUrl.replace("&", "&amp;"); // XHTML compliant output
  }

  /**
   * Enhance html I/O.
   * @return Link or value.
   */
  @Override
  public String renderItemShow() {
    if (linkEnabledText && c.flagNoLinks==false) {
      return ElementContent.getFieldLinkLookup(lookupServiceUrl, getFieldValue());
    } else {
      return getFieldValue();
    }
  }

  /**
   * Render edit HTML target
   * @return Elements.
   */
  @Override
  public String renderItemEdit() {
    // Single quotes are escaped because the value is placed in a quoted attribute.
    return ElementInput.htmlInput(getFieldName(), getFieldValue().replaceAll("'","&#39;"), guiStandardContentWidth, maxContentLength);
  }

  /**
   * Render an input field for a search query.
   * @param i item index
   * @return HTML input field.
   */
  @Override
  public String renderItemSearchField(int i) {
    return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "");
  }


  /**
   * Render text
   * @return text cropped to Policy.standardTextCropLength
   */
  @Override
  public String renderItemList() {
    return getFieldValueCropped();
  }

  /**
   * Crop long text values.
   * @return Value cropped.
   */
  static String dataCropMarker = "&hellip;";
  protected String getFieldValueCropped() {
    // Cropped text keeps the full value in the tooltip; in no-links mode nothing is cropped.
    if (!c.flagNoLinks && FieldValue.length()>Policy.standardTextCropLength) {
      return "<span title='"+FieldValue.replace("'", "&#39;")+"'>" + FieldValue.substring(0, Policy.standardTextCropLength) + dataCropMarker + "</span>";
    } else {
      return FieldValue;
    }
  }

  /**
   * Validate the value.
   * Overwriting methods simply calls the super class.
   * @param newValue Input string value.
   * @return Ok or not.
   */
  @Override
  protected boolean validateValue(String newValue) {
    return super.validateValue(newValue);
  }

  /**
   * Translate a Save/Submit string request to the field value.
   * For text fields, this method trims the value.
   * @param newValue Http Request value to translate.
   * @return Format value to update.
   */
  @Override
  public String translateInputValue(String newValue) {
    return newValue == null ? newValue : newValue.trim();
  }

  /**
   * Update value in the data model.
   * A text fields cleans parameter values for injection of javascript.
   * @param newValue Http Request value to translate.
   * @return Ok or not.
   */
  @Override
  public boolean updateValue(String newValue) {
    // Angle brackets are escaped before the base class translates and validates the value.
    newValue = cleanString(newValue);
    return super.updateValue(newValue); // Translate and validate
  }

  /**
   * Escape "&lt;" and "&gt;" characters in a text value.
   * @param newValue Value to clean.
   * @return Cleaned value.
   */
  public String cleanString(String newValue) {
    if (!Parser.isEmpty(newValue)) {
      newValue = newValue.replace("<","&lt;");
      newValue = newValue.replace(">","&gt;");
    }
    return newValue;
  }

  /**
   * Text starting with.
   * @param s    Current security context.
   * @param conn Connection.
   * @param l Language.
   * @param SagID Definiton ID.
   * @return QuickSearchList with items for a categorized quick search list.
   */
  @Override
  public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID) {
    QuickSearchList qs = new QuickSearchList(this);
    qs.addItemsDefault(l);
    // The category list is the distinct first characters of non-null values, filtered to records
    // the user may see.
    Definition d = ServerRessources.getCache(true).getDefinition(SagID, conn);
    String sql =
      "SELECT DISTINCT LEFT(" + FieldName + ",1) " +
      "FROM " + d.getDbTableName() + " WHERE " + FieldName + " IS NOT NULL "+
      s.getAllowedRecordsSQL(d, conn) +
      " ORDER BY 1";
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while(rs.next()) qs.addItemsStartsWith(rs.getString(1));
    } catch (Exception e) {}
    return qs;
  }


}
