/*
 * Placeholder control-chart widget that always renders a fixed warning label pointing users to the
 * SQL query widget.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public class WidgetControlChart extends Widget {


	public WidgetControlChart() {
	}

	@Override
	public String renderInner(Command c, Security s) {
		return "<p class='label label-warning'>Experimental feature: Please use 'SQL query' for now.</p>";
	}



}
