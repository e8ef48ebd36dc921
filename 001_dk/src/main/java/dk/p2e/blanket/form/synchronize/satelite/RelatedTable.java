/*
 * Holds a side table's name together with its column names. The names are read through DESCRIBE
 * when the object is built, and the list is null if that read failed.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import java.sql.Connection;
import java.util.ArrayList;

public class RelatedTable
{
  private String                table;
  private ArrayList<String>     fieldNames;

  public RelatedTable(String table, Connection conn)
  {
    this.table      = table;
    this.fieldNames = SateliteHelper.getTableFieldNames(conn, table);
  }

  public String getTable()
  {
    return table;
  }

  public ArrayList<String> getFieldNames()
  {
    return fieldNames;
  }
}
