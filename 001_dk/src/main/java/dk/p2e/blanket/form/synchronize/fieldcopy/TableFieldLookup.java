/*
 * Configures the Table base for the field lookup table: its name, its key column and the columns
 * to synchronize.
 */
package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableFieldLookup extends Table
{
  public TableFieldLookup()
  {
    tablename = DbNames.FORMFELTLOOKUP;
    primaryKey = "LookupID";
    // Field initializers run before this constructor body, so attributeNames is already filled
    // when it is assigned here.
    attributesToSynchronize = attributeNames;
  }
  
  String [] attributeNames =
  {
    "UUID",
    "Value",
    "ValueAlias",
    "ValueI18N",
    "SortOrder",
  };
}
