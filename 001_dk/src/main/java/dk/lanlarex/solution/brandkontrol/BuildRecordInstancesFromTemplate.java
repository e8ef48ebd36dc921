/*
 * Runs the scheduled instance builder on demand with the page's command and user, then reports how
 * many lines it created.
 */
package dk.lanlarex.solution.brandkontrol;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;

import java.util.Hashtable;

public class BuildRecordInstancesFromTemplate extends CodeunitPagecontent {

	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		ScheduledRelatedRecordBuilder s = new ScheduledRelatedRecordBuilder(c, user);
		
		try {
			s.executeInner();
			return ElementContent.wrapFormInstruction("Der blev oprettet " + s.recordsCreated + " nye linjer");
		} catch (Exception e) {
			e.printStackTrace();
			// lastSql holds the template select once it has been built, so showing it next to the
			// error helps trace a failing run.
			return ElementContent.wrapErrorMessage(e.getMessage()) + "<p>" + s.lastSql + "</p>";
		} 
	}

}
