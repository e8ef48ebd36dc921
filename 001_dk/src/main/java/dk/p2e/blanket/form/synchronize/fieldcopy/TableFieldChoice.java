package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbNames;

public class TableFieldChoice extends Table {
	public TableFieldChoice() {
		tablename = DbNames.FORMFELTCHOICE;
		primaryKey = "ChoiceID";
		// The choice columns are set here because field initializers run before the constructor
		// body.
		attributesToSynchronize = attributesToSynchronize2;
	}
	
	/**
	 * Includes UUID for matching existing choices on refresh.
	 */
	String[] attributesToSynchronize2 = {
		"UUID",
		"Choice",
		"Response",
		"StyleColor",
		"StyleImage",
		"ScoreValue",
		"SortOrder"
		};

}
