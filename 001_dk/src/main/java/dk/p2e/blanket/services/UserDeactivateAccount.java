package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;

public class UserDeactivateAccount extends Service {
	/**
	 * Deactivates inactive users and reports how many were deactivated
	 */
	public void execute() {
		try {
			int daysBeforeDeactivation = Policy.serviceDeactivateUsersAfterDays;
			
			// ----- bruger ikke logget ind efter/inden for? -- deaktivér bruger -----
			if ( daysBeforeDeactivation > 0 ) {
				 // Counting rows with IsActive=0 before and after the update gives the number of
				 // users deactivated.
				 ServiceTableCounter counter = new ServiceTableCounter( DbNames.USER, "IsActive=0", conn );
				 DbConnection.executePreparedUpdate(
						NamedQuery.updateDeactivateInactiveUser,
						daysBeforeDeactivation,
						conn 
					);
				message = counter.getMessage();	
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}	
}
