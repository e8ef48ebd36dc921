package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.Element;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each system have separate tables for each form.
 * This field will find all forms having a parent-reference field and list all records referencing the current record.
 */
public class FieldGenericSubform extends Field {

  @Override
  public void initialize(Command c, Security s) {
    super.initialize(c, s);
  }
  // field type of the parent-reference fields to look for
  static int fieldTypeParentID = 201;
  // field that references the root-record we show the records for
  String fieldParentReference = "CUSTOMER";
  // field we use for getting the name of a property-record.
  String fieldDescriptionText = "Resume";
  // date field shown and used for ordering
  String fieldImportantDate = "CreatedAt";

  @Override
  public String renderItemShow() {
    // Find all forms implementing a field of type fieldTypeParentID and have the same addressing scheme (CONFIGURATION)
    String solutionsWithParentReferencesSql =
       "SELECT SagID "
     + " FROM " + DbNames.FORMFELT
     + " WHERE FeltTypeID=" + fieldTypeParentID
     + " AND Configuration = '" + c.sagnavn + "'"
     + " AND FeltSystemNavn = '" + fieldParentReference + "'";
    // Extracting useful information from each property-record
    String fieldList =
      // Primary key values for navigation
       "DataID, StatusID"
      // description field
      + ", " + fieldDescriptionText
      // info field
      + ", " + fieldImportantDate;

    // creating buttons for creation of new propery-records
    StringBuilder createItemButtons = new StringBuilder();
    // creating sql that combines all records from all found formtypes
    StringBuilder unionSql = new StringBuilder();
    // allocate query-result from database
    ResultSet rs = null;

    // Each returned SagID is a form that has a parent-reference field named fieldParentReference
    // in the same configuration.
    try {
      // execute query for finding parent-reference fields
      rs = c.getConnection().createStatement().executeQuery(solutionsWithParentReferencesSql);
      // for each found parent-reference field
      while (rs.next()) {
        // get sagid
        int SagID = rs.getInt("SagID");

        // create a sql-query for extracting the needed information from the next property-record
        String table = DbNames.DATA_PREFIX + c.getDefinition(SagID).FORMSYSTEMNAME;
        // Every part must return the same columns in the same order because they are joined by
        // UNION. For forms 12 and 15 this gives "SELECT 12 as SagID, DataID, StatusID, Resume,
        // CreatedAt FROM ... WHERE CUSTOMER=<DataID> UNION SELECT 15 ...". The constant SagID
        // tells which form each row came from.
        unionSql
          // insert sagid as a constant  for reference to table in next query..
          .append("SELECT " + SagID + " as SagID")
          // insert the needed fields
          .append(", " + fieldList)
          // limit the information to records referencing this root-record
          .append(" FROM " + table + " WHERE " + fieldParentReference + "=" + c.DataID);

        //build list of links to create a new property-record in that property-type
        createItemButtons.append(ElementCommand.getCreateLink(c, SagID));

        // Glue all these partial queries together to 1 query with UNION-clause (only if there are more than 1 query)
        if (rs.isLast() == false) {
          // The separator goes only between parts, so the last SELECT is not followed by UNION.
          unionSql.append(" UNION\n");
        }
      }
    } catch (SQLException ex) {
      // The error is logged and not rethrown; whatever was built so far is still used below.
      Logger.getLogger(FieldGenericSubform.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      DbClose.close(rs);
    }

    // Only rows whose status has StatusMasterID 1 or 2 are listed, sorted by date across all
    // forms. With no matching forms the inner query is empty, the query fails, the error is logged
    // and only the header row is returned.
    String outerUnionSql = "SELECT allTables.*, " + DbNames.FORMSTATUS + ".Status"
            + " FROM (" + unionSql.toString() + ") AS allTables"
            + " JOIN " + DbNames.FORMSTATUS + " ON " + DbNames.FORMSTATUS + ".StatusID = allTables.StatusID "
            + " WHERE " + DbNames.FORMSTATUS + ".StatusMasterID IN (1,2) "
            + " ORDER BY " + fieldImportantDate;

    StringBuilder table = new StringBuilder();
    table
            .append("<tr>")
            .append("<th>").append("").append("</th>")
            .append("<th>").append("Type").append("</th>")
            .append("<th>").append("Title").append("</th>")
            .append("<th>").append("Date").append("</th>")
            .append("<th>").append("Status").append("</th>")
            .append("</tr>");
    ResultSet rs2 = null;
    try {
      rs2 = c.getConnection().createStatement().executeQuery(outerUnionSql);
      while (rs2.next()) {
        int SagID = rs2.getInt("SagID");
        int DataID = rs2.getInt("DataID");
        // "&gt;" is the link text shown in the first column.
        String link = ElementCommand.getDataEditLink("&gt;", SagID, DataID);
        String type = c.getDefinition(SagID).FORMNAME;
        // The description text is escaped before it is placed in the cell.
        String text = escapeHtml(rs2.getString(fieldDescriptionText));
        String date = rs2.getString(fieldImportantDate);
        String flow = rs2.getString("Status");

         table.append("<tr>")
                 .append("<td>").append(link).append("</td>")
                 .append("<td>").append(type).append("</td>")
                 .append("<td>").append(text).append("</td>")
                 .append("<td>").append(date).append("</td>")
                 .append("<td>").append(flow).append("</td>")
                 .append("</tr>");
      }
    } catch (SQLException ex) {
      Logger.getLogger(FieldGenericSubform.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      DbClose.close(rs2);
    }
    // glue the table-rows together to a html-table, and append the create-buttons
    return Element.wrapTable(table.toString()) + createItemButtons;
  }

  // escape text for safe inclusion in html
  private static String escapeHtml(String s) {
    // Null stays null; appended to the row it shows as the text "null".
    if (s == null) {
      return null;
    }
    // Length is only the starting capacity; every escaped character makes the result longer.
    StringBuilder sb = new StringBuilder(s.length());
    for (char ch : s.toCharArray()) {
      // Covers text and quoted attribute values, e.g. "a<b" becomes "a&lt;b".
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

} //  class FieldGenericSubform
