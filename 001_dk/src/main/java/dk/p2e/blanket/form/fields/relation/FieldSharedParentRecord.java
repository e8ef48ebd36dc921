/*
 * Points a record at a parent record in any form by storing two columns, FieldName_SagID and
 * FieldName_DataID. Reads join the shared-id table under the alias FieldName_lookup and select one
 * string, SagID@DataID@Resume, which setFieldValue splits into refSagID, refDataID and FieldValue.
 * Create forms post the pair back in a hidden input; updateValue parses it and getUpdateSQL writes
 * both columns. Definition changes run the base routine once per column.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.SQLException;

public class FieldSharedParentRecord extends Field {

  Security s;

  public FieldSharedParentRecord() {
    isValueVirtual = false;
    isTypeReference = true; // display String handled with lookup
    isSearchable = true;
    isValueSelect = true;
  }

  @Override
  public void initialize(Command c, Security s) {
    super.initialize(c, s);
    this.s = s;
  }

  // Variables for Item-record
  int refSagID = 0;
  /**
   * Zero in either id means there is no parent record, and rendering then shows nothing.
   */
  int refDataID = 0;

  // transferring solutionID and dataID as part of string
  public static final String postfixSagID = "_SagID";
  public static final String postfixDataID = "_DataID";
  public static final String paramSeperator = "@";

  @Override
  public String renderItemShow() {
    // This local builder hides the Security field s for the rest of the method.
    StringBuilder s = new StringBuilder();
    // Show lookupValue if parent-record exists
    if (refSagID > 0 && refDataID > 0) {
      s.append(c.getDefinition(refSagID).getDisplayName(c.getLanguageID()));
      s.append(": ");
      s.append(ElementCommand.getDataEditLink(this.FieldValue, refSagID, refDataID));
      return s.toString();
    } else {
      return "";
    }
  }

  @Override
  public String renderItemEdit() {
    if (c.itemCreate) {
      // Lookup record if lookupValue does not exists
      if (Parser.isEmpty(FieldValue)) {
        // On create, the Resume text is fetched from the parent form's data table when no value is
        // set yet, so the link has a label.
        this.FieldValue = DbConnection.dLookup("Resume",DbNames.DATA_PREFIX+c.getDefinition(refSagID).FORMSYSTEMNAME,"DataID=" + refDataID,c.getConnection());
      }
      // The hidden input carries a value such as 12@345, the format that updateValue expects.
      return renderItemShow() +
              ElementInput.htmlHidden(HttpNames.DATA_PREFIX + FieldName, refSagID + paramSeperator + refDataID);
    } else {
      return renderItemShow();
    }
  }

  @Override
  public String renderItemList() {
    // Without links only the plain value is shown
    if (c.flagNoLinks) {
      return this.FieldValue;
    } else {
      return renderItemShow();
    }
  }

  /**
   * Example: FieldName Parent gives the columns Parent_SagID and Parent_DataID and the join alias
   * Parent_lookup.
   */
  String getFieldNameSolution() {
    return FieldName + postfixSagID;
  }

  String getFieldNameRecord() {
    return FieldName + postfixDataID;
  }

  String getLookupTable() {
    return FieldName + "_lookup";
  }

  @Override
  public String getSelectSQL(String tablename) {
    String shareTable = getLookupTable();
    // Example: SagID 12, DataID 345 and Resume Acme yield 12@345@Acme under the field's own name.
    return "CONCAT("
            + shareTable + ".SagID" + ",'" + paramSeperator + "',"
            + shareTable + ".DataID" + ",'" + paramSeperator + "',"
            + shareTable + ".Resume"
            + ") AS " + FieldName;
  }

  @Override
  public String getJoinSQL(String tablename) {
    String shareTable = getLookupTable();
    // LEFT JOIN keeps records that have no parent. A match needs both the form id column and the
    // record id column.
    return " LEFT JOIN " + DbNames.SHAREID + " as " + shareTable
            + " ON "
            + shareTable + ".SagID =" + tablename + "." + getFieldNameSolution()
            + " AND " + shareTable + ".DataID = " + tablename + "." + getFieldNameRecord();
  }

  @Override
  public String getFieldDefinitionSQL(String tablename) {
    return super.getFieldDefinitionSQL(tablename) + postfixSagID;
  }

  @Override
  public String getSortingSQL() {
    String shareTable = getLookupTable();
    return shareTable + ".Resume";
  }

  @Override
  public void setFieldValue(String value) {
    // A value with fewer than three parts leaves the previous values untouched, and so does an
    // empty value.
    if (Parser.isEmpty(value) == false) {
      String[] parts = value.split(paramSeperator);
      if (parts.length > 2) {
        refSagID = Parser.getInteger(parts[0]);
        refDataID = Parser.getInteger(parts[1]);
        FieldValue = parts[2];
      }
    }
  }

  @Override
  public String getItemValue(int nr) {
    // Each row starts without a parent record
    refSagID = 0;
    refDataID = 0;
    FieldValue = "";
    setFieldValue(super.getItemValue(nr));
    return FieldValue;
  }

  @Override
  public String renderItemSearchField(int i) {
    // Search form of Parent-Child records
    String sql = "SELECT DISTINCT form.SagID, form.SagNavn FROM form"
            + " JOIN " + c.tablename + " ON form.SagID = " + c.tablename + "." + getFieldNameSolution() + " "
            + "";
    return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", sql, c.getConnection(), true, true);
  }

  @Override
  public boolean updateValue(String newValue) {
    // Value must be of the form SagID@DataID[@Resume], otherwise an exception is thrown
    String[] parts = newValue.split(paramSeperator);
    refSagID = Parser.getInteger(parts[0]);
    refDataID = Parser.getInteger(parts[1]);
    // Only a positive pair marks the field for saving; for example, 0@0 is accepted but not
    // written. A third part is ignored.
    if (refSagID > 0 && refDataID > 0) {
      this.needsDatabaseUpdate = true;
    }
    return true;
  }

  @Override
  public String getUpdateSQL(String tablename) {
    return getFieldNameSolution() + "=" + refSagID + ", " + getFieldNameRecord() + "=" + refDataID;
  }

  @Override
  public String executeFieldDefinitionCreateTableValue() throws SQLException {
    // FieldName is switched to each column name so the base routine creates both columns. The
    // finally block restores it even when a call throws, because other methods derive column and
    // alias names from it.
    String oldName = FieldName;
    StringBuilder s = new StringBuilder();
    try {
      FieldName = oldName + postfixSagID;
      s.append(super.executeFieldDefinitionCreateTableValue());
      FieldName = oldName + postfixDataID;
      s.append(super.executeFieldDefinitionCreateTableValue());
    } finally {
      FieldName = oldName;
    }
    return s.toString();
  }

  @Override
  public String executeFieldDefinitionUpdateTableValue(String fieldDefinition) throws SQLException {
    // Uses the same renaming as creation, applying the one definition text to both columns.
    String oldName = FieldName;
    StringBuilder s = new StringBuilder();
    try {
      FieldName = oldName + postfixSagID;
      s.append(super.executeFieldDefinitionUpdateTableValue(fieldDefinition));
      FieldName = oldName + postfixDataID;
      s.append(super.executeFieldDefinitionUpdateTableValue(fieldDefinition));
    } finally {
      FieldName = oldName;
    }
    return s.toString();
  }
}
