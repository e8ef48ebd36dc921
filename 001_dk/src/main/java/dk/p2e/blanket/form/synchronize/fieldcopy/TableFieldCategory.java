package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableFieldCategory extends Table {
	public TableFieldCategory() {
		tablename = DbNames.FORMFELTKATEGORI;
		primaryKey = "CategoryID";
		// The list is read from a field set before this constructor body runs.
		attributesToSynchronize = attributesToSynchronize2;
	}
	
	/**
	 * Includes UUID for matching existing categories on refresh.
	 */
	String[] attributesToSynchronize2 = {
		"UUID",
		"IntervalStartValue",
		"Category",
		"CategoryColor",
		"CategoryImage"  
				};
}
