/*
 * Renders a one-cell link tile whose icon is a Font Awesome class, an image URL or a single
 * letter, followed by the widget title.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public class WidgetButton extends Widget {
	String icon;
	String link;
	
	public WidgetButton(String icon, String link) {
		this.icon = icon;
		this.link = link;
		layoutWidth = 1;
		layoutHeight = 1;
	}

	@Override
	public String renderInner(Command c, Security s) {
		
		// The icon field is overwritten with markup. On later renders it matches none of these
		// tests, so the same markup is reused unchanged.
		if(icon.startsWith("fa-")) {
			icon = "<i class='fa "+icon+"'></i>";
		} else if (icon.startsWith("http")) {
			icon = "<img src='"+icon+"'>";
		} else if (icon.length() == 1) {
			icon = "<span class='tsLetterIcon'>"+icon+"</span>";
		}
				
		return "<a href='"+link+"'>" + icon + "<span>" + getTitle() + "</span></a>";
	}

}
