/*
 * Describes the field category table, keyed by CategoryID and linked to fields through FeltID,
 * with the columns that synchronization copies.
 */
package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableFieldCategory extends Table {
	public TableFieldCategory() {
		tablename = DbNames.FORMFELTKATEGORI;
		primaryKey = "CategoryID";
		attributesToSynchronize = attributeNames;
	}
	
	String[] attributeNames = {
		"UUID",
		"IntervalStartValue",
		"Category",
		"CategoryColor",
		"CategoryImage"  
				};
}
