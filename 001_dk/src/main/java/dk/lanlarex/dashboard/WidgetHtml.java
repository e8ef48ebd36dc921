/*
 * Outputs the title header followed by the stored HTML string exactly as given, without escaping.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public class WidgetHtml extends Widget {

	String html;
	
	public WidgetHtml(String html) {
		this.html = html;
	}
	
	@Override
	public String renderInner(Command c, Security s) {
		return getTitleHeader()+html;
	}

}
