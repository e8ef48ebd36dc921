/*
 * Renders a table section split into an always-shown body and a hidden body, plus a link that
 * reveals the hidden body through jQuery and then hides itself. The ids depend on the name prefix,
 * so each instance on a page needs a distinct prefix.
 */
package dk.p2e.blanket.html;

public class ElementListMore {

	String namePrefix = "";
	public ElementListMore(String name) {
		namePrefix = name;
	}
	public String getTableBodyHeaderShow() {
		return "<tbody class='tsMoreShow'>";
	}
	public String getTableBodyHeaderHide() {
		return "<tbody class='tsMoreHide' id='ts"+namePrefix+"Hidden'>";
	}
	public String getTableBodyFooter() {
		return "</tbody>";
	}
	public String getLinkToggle(String label) {
		return "<a href='' onclick=\"javascript:$('#ts"+namePrefix+"Hidden').show();$('#ts"+namePrefix+"Toggle').hide();return false;\" id='ts"+namePrefix+"Toggle'" +
				" class='tsMoreToggle'><span>"+label+"</span></a>";
	}
}
