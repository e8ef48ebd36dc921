package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/** Base class for form event codeunits. */
public abstract class CodeunitFormevents extends CodeunitConfigured {

  /**
   * Serialization id; the class does not declare Serializable itself.
   */
  private static final long serialVersionUID = 1000L;
  public FieldCollection fields;

  /**
   * Sets up the base fields first, then the field collection for form events.
   */
  public final void initialize(Command c, Security s, FieldCollection fields, Hashtable parameters) {

    super.initialize(c, s, parameters);
    this.fields = fields;
  }

  /** Append this at the top of the list page. */
  public String appendListPageHead() {

    return "";
  }

  /** Append this at the bottom of the list page. */
  public String appendListPageFoot() {

    return "";
  }

  /** Append this at the top of the item page. */
  public String appendItemPageHead() {

    return "";
  }

  /** Append this at the bottom of the item page. */
  public String appendItemPageFoot() {

    return "";
  }

  /** This event has no intended purpose */
  public void beforeSelectList() throws Exception {

  }

  /** This event has no intended purpose */
  public void beforeRenderList() throws Exception {

  }

  /** This event has no intended purpose */
  public void beforeSelectItem() throws Exception {

  }

  /** This event has no intended purpose */
  public void beforeChangeItem() throws Exception {

  }

  /** This event should be used to validate data. */
  public void beforeUpdateItem() throws Exception {

  }

  /** This event has no intended purpose */
  public void beforeRenderItem() throws Exception {

  }

  /** This event should be used to do side effects based on new data changed in database. */
  public void afterUpdateItem() throws Exception {

  }

  public boolean afterUpdateRedirectActive() {

    return redirectActive;
  }

  public String afterUpdateRedirectContent() {

    return redirectContent;
  }

  protected boolean redirectActive = false;
  protected String redirectContent = "";

  /**
   * Redirects after the update; the subform session flag is appended only when the form was not
   * already a subform, and the subform flag is then cleared.
   */
  protected void setRedirect(String content) {

    c.flagRedirect = true;
    // Example: content "page?x=1" outside a subform gives "page?x=1&" plus SUBFORM_SESSION plus
    // "=1".
    String sub = c.flagSubform ? "" : "&" + HttpNames.SUBFORM_SESSION + "=1";
    c.flagSubform = false;

    redirectActive = true;
    redirectContent = content + sub;
  }

  public boolean listFilterActive() {

    return false;
  }

  public void listFilterHandler(StringBuilder where) {

  }

  public boolean itemFilterActive() {

    return false;
  }

  public void itemFilterHandler(StringBuilder where) {

  }

  /** Get value of item field with name 'name'. */
  @Override
  public String getItemFieldValue(String name) {

    try {
      return c.fields.getElementByFieldName(name).getFieldValue();
    } catch (Exception e) {
      return null;
    }
  }

  /** Get int value of item field with name 'name'. */
  public int getItemFieldValueInteger(String name) {

    // Any failure, such as an unknown field, gives 0.
    try {
      return Parser.getInteger(c.fields.getElementByFieldName(name).getFieldValue());
    } catch (Exception e) {
      return 0;
    }
  }

  /** Is the item in the given status? */
  public boolean isItemInStatus(int StatusID) throws Exception {

    // 0 counts as no status, so a missing or non-numeric StatusID throws instead of comparing
    // false.
    int itemStatus = getItemFieldValueInteger("StatusID");

    if (itemStatus == 0) {
      throw new Exception("Status not set");
    }
    return itemStatus == StatusID;
  }

  /** Is the item in the given status? */
  public boolean isItemInStatus(String StatusName) throws Exception {

    // Looks the name up for the current SagID and throws if it is unknown.
    Status status = c.cache.getStatusFromName(c.SagID, StatusName, c.getConnection());

    if (status == null) {
      throw new Exception("Status '" + StatusName + "' not found");
    }

    return isItemInStatus(status.getStatusID());
  }

  /** Set the status on the current data item. */
  public void setItemStatus(int newStatusID) {

    // Changes only the in-memory field value; nothing is saved here.
    c.fields.getElementByFieldName("StatusID").updateValue("" + newStatusID);
  }

  /** Set the status on the current data item by the name of the next status. */
  public void setItemStatus(String newStatusName) throws Exception {

    // The name is resolved among the next statuses of the current item, not all statuses.
    Status status = c.getStatusNextByName(newStatusName);
    if (status == null) { throw new Exception("Status '" + newStatusName + "' not found"); }

    setItemStatus(status.getStatusID());
  }
}
