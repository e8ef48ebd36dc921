/*
 * Sets connection details, turns off the connection pool, then prints the source-solution selector
 * HTML for id 8 with each option on its own line.
 */
package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

public class xInterfaceTester {

	public static void main(String[] args) {
	    DbConnection.setConnectionInformation(1, "localhost", "synctest", "exampledb", "dbuser", "password-placeholder");

		// no pool connection
		Policy.connectionPoolActive = false;
		
		System.out.println (
				SynchronizeWizardInterface.getSourceSolutionSelector(8).replace("<option", "\n<option")
			);
	}
}
