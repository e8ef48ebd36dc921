/*
 * Describes the field choice table, keyed by ChoiceID and linked to fields through FeltID, with
 * the columns that synchronization copies.
 */
package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableFieldChoice extends Table {
	public TableFieldChoice() {
		tablename = DbNames.FORMFELTCHOICE;
		primaryKey = "ChoiceID";
		attributesToSynchronize = attributeNames;
	}
	
	String[] attributeNames = {
		"UUID",
		"Choice",
		"Response",
		"StyleColor",
		"StyleImage",
		"ScoreValue",
		"SortOrder"
		};

}
