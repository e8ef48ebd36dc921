/*
 * Links the current record to any number of records of the form named in FieldConfig1, through a
 * relation table of DataID and ParentDataID pairs. Showing hands off to a related-subform list.
 * Editing adds an autocomplete input; each submitted value toggles one pair, and the SQL for it is
 * queued in update and returned by getSqlUpdateDatabaseRecords. getRelationTablename also sets
 * parentRelationForward, which callers read right after calling it. Creating or updating the field
 * definition ensures the relation table exists.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.view.FormViewListSubformRelated;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Many-to-many relationship with search lookupValue and creating related record
 */
public class FieldManyToMany extends FieldSubformList implements InterfaceAutocomplete, InterfaceFetchValues {

  public FieldManyToMany() {
    isValueVirtual = false;
    isValueUpdateField = false;
    isValueUpdateTable = true;
    isValueSelect = false;
    isTypeReference = true; // display String handled with lookupValue
    isInLists = false;
    isGroupable = false;
  }

  @Override
  public void initialize(Command c, Security s) {
    super.initialize(c, s);
  }
  
  //subform
  Boolean parentRelationForward = null;
  /**
   * Orders the two form system names so that both sides of a relation share one table, with the
   * name that sorts later placed first. Example: local order and remote item give DATA_PREFIX +
   * order + RELATION_MIDFIX + item with parentRelationForward true. Seen from the item side, the
   * same name results with false. Equal names take the false branch.
   */
  String getRelationTablename() {
    String remote = this.FieldConfig1;
    String local = c.getDefinition(c.SagID).FORMSYSTEMNAME;
    if (local.compareTo(remote) > 0) {
      parentRelationForward = true;
      return DbNames.DATA_PREFIX + local + DbNames.RELATION_MIDFIX + remote;
    } else {
      parentRelationForward = false;
      return DbNames.DATA_PREFIX + remote + DbNames.RELATION_MIDFIX + local;
    }
  }

  @Override
  public String renderItemShow() {
    // Only show subform list if access
    if (s.displaySolutions.allow(subformSagID)) {
      Systemout.printsql("Subform output start");
      Command subCommand = CommandFactory.getListCommand(c, subformSagID);
      subCommand.flagInclude = true;
      subCommand.flagNoLinks = c.flagNoLinks;
      subCommand.setLimit("" + Policy.subformLinesDefault);
      if (hasSortOrder) {
        subCommand.setSortOrder(this.sortOrder, this.sortOrderDescending);
      }
      String relationTable = getRelationTablename();
      // This is read only after getRelationTablename has run, because unboxing the initial null
      // would throw NullPointerException.
      boolean isForward = parentRelationForward;
      FormViewListSubformRelated subForm = new FormViewListSubformRelated(subCommand, s);
      String table = subForm.showSubformList(relationTable, c.DataID, isForward).toString();
      Systemout.printsql("Subform output end");
      return table;
    } else {
      return c.language.ErrorPermissionDenied;
    }
  }

  @Override
  public String renderItemEdit() {
    // The remote form's id tells the AJAX connector which form to search. The input starts empty,
    // so each submit adds or removes one relation through updateValue.
    int ParentSagID = c.getDefinition(FieldConfig1).FORMID;
    // search functionality
    c.requireScriptAjaxLookup = true;
    return renderItemShow()
            + ElementInput.htmlInput(getFieldName(), "", 50, true)
            + ScriptElements.buildAjaxConnector(getFieldName(), FieldSubformMaster.class.getName(), ParentSagID, true)
            + "";
  }

  // Special update routine
  Vector update = new Vector();

  /**
   * Empty input changes nothing. Any other value is either a remote DataID or a Resume text; if
   * parsing gives 0, the text is looked up through translateInputValue.
   */
  @Override
  public boolean updateValue(String newValue) {
    // Empty input is ignored
    if (Parser.isEmpty(newValue)){
      return true;
    }
    int localDataID = c.DataID;
    int remoteDataID = Parser.getInteger(newValue);
    if (remoteDataID == 0) {
      remoteDataID = Parser.getInteger(translateInputValue(newValue));
    }

    // Building sql in java because the name of the relation table is determined at runtime
    String tableName = getRelationTablename();
    String sql = null;
    // Forward means the local record goes in DataID and the remote one in ParentDataID. Example:
    // local 7, remote 42 and forward give DataID=7 AND ParentDataID=42; otherwise the two columns
    // swap.
    String firstId = parentRelationForward ? "DataID" : "ParentDataID";
    String secondId = parentRelationForward ? "ParentDataID" : "DataID";
    String where = firstId + "=" + localDataID + " AND " + secondId + "=" + remoteDataID;
    int exists = DbConnection.dLookupInt("Count(*)", tableName, where, c.getConnection());
    // Toogles between creating and deleting record in relation table
    if (exists == 0) {
      // The existence check reads the stored table. A pair absent there is inserted with an empty
      // Resume, and a pair already present is deleted.
      sql = "INSERT INTO " + tableName + " (Resume," + firstId + "," + secondId + ") VALUES ('',"+c.DataID+"," + remoteDataID + ")";
    } else {
      sql = "DELETE FROM " + tableName + " WHERE " + where;
    }
    update.add(sql);
    needsDatabaseUpdate = true;
    return true;
  }


  @Override
  public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
    // Returns the queued statements in the order updateValue added them.
    return update;
  }

  @Override
  public String translateInputValue(String newValue) {
    // Finds the remote record whose Resume equals the text, passing the text as a bound parameter.
    // The DataID found is then parsed by updateValue.
    return DbConnection.dLookupSafe("DataID", DbNames.DATA_PREFIX + this.FieldConfig1, "Resume = ?", newValue, c.getConnection());
  }

  @Override
  public String getAutoCompleteQuery(String param, boolean isParamNumber, int subtype, Connection conn, Security user) {
    // subtype is a form id resolved through the definition cache. The query lists Resume values
    // that contain the text, followed by the user's allowed-records restriction.
    Definition table = ServerRessources.getCache(true).getDefinition(subtype, conn);
    String lookupTablename = table.FORMSYSTEMNAME;
    // escape the search text before placing it inside the string literal
    String safeParam = param == null ? null : param.replace("\\", "\\\\").replace("'", "''");
    return "SELECT Resume FROM " + DbNames.DATA_PREFIX + lookupTablename + " WHERE Resume LIKE '%" + safeParam + "%'" + user.getAllowedRecordsSQL(table, conn);
  }

  @Override
  public String fetchValue(String name) throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean hasLoadError() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  // Checking/Create related tables
  private void createRelatedTable(Connection conn) throws SQLException {
    String m2mTable = null;
    try {
      m2mTable = getRelationTablename();
      DbStructure.executeCreateTableManyToManyRelation(m2mTable, c.getConnection());
    } catch (SQLException ex) {
      // Any failure is rethrown with a message naming the relation table and this form's table.
      throw new SQLException(m2mTable + " for " + c.tablename + " not created");
    }
  }

  @Override
  public String executeFieldDefinitionCreate() throws SQLException {
    // Definition create and definition update both run the same table check.
    createRelatedTable(c.getConnection());
    return "Created field " + this.FieldName;
  }

  @Override
  public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
    createRelatedTable(c.getConnection());
    return "Updated field " + this.FieldName;
  }

}
