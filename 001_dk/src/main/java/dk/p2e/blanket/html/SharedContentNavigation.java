/*
 * Renders the tab bar around shared content and the matching toolbar buttons, driven only by
 * static Policy flags and IDs. getHeader opens a jQuery UI tab container and its tab list, and
 * getFooter closes the container, so a page must emit both or neither; both return an empty string
 * when shared navigation is off, which keeps the markup balanced. Each shared area, tasks, hours
 * and people, goes through getLink, either as a tab or as a button.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;

public class SharedContentNavigation {
	static String item   = "ui-state-default ui-corner-top";
	static String active = item + " ui-tabs-active ui-state-active";
	public static String getHeader(Command command, Security s) {
		if(!Policy.sharedNavigation) {
			return "";
		}

		// A SagID of 0 marks the data view, so the data tab is active only then.
		String style = command.SagID == 0 ? active : item;
		StringBuilder str = new StringBuilder("<!-- main context header -->");
		str.append("<div class=\"ui-tabs tsMainContext\">");
		str.append("<ul class=\"ui-tabs-nav ui-helper-reset ui-helper-clearfix ui-widget-header ui-corner-all\">");
		if(Policy.sharedData) {
			str.append("<li class=\"").append(style).append("\"><a href=\"\">").append(command.language.menuContentData).append("</a></li>");						
		}
		if(Policy.sharedTasks) { str.append(getLinkTasks(command,false)); }
		if(Policy.sharedHours) { str.append(getLinkHours(command,false)); }
		if(Policy.sharedPeople) { str.append(getLinkPeople(command,false)); }
		str.append("</ul>");
		return str.toString();
	}
	
	public static String getFooter(Command command, Security s) {
		if(!Policy.sharedNavigation) {
			return "";
		}
		
		StringBuilder str = new StringBuilder("<!-- main context footer -->");
		str.append("</div>");		
		return str.toString();		
	}
	
	public static String getLink(Command command, int SagID, String id, String icon, String text, boolean isButton) {
		if(isButton) {
			return "<a class=\"menuItem btn btn-default menuPlus\" id=\""+id+"\" href=\"?command=list&SagID="+SagID+"\">"+icon+"</a>";
		} else {
			// A tab is active when its SagID equals the current command's, for example
			// Policy.sharedHoursID 7 while command.SagID is 7.
			String style = SagID == command.SagID ? active : item;
			return "<li class=\""+style+"\"><a href=\"?command=list&SagID="+SagID+"\">"+text+"</a></li>";
		}		
	}
	
	public static String getLinkTasks(Command command, boolean isButton) {
		return getLink(command, Policy.sharedTasksID, ElementId.menuContentTask, command.style.MenuSharedTasks, command.language.menuContentTask, isButton);
	}
	public static String getLinkHours(Command command, boolean isButton) {
		return getLink(command, Policy.sharedHoursID, ElementId.menuContentHours, command.style.MenuSharedHours, command.language.menuContentHours, isButton);
	}
	public static String getLinkPeople(Command command, boolean isButton) {
		return getLink(command, Policy.sharedPeopleID, ElementId.menuContentPeople, command.style.MenuSharedPeople, command.language.menuContentPeople, isButton);
	}
	
	public static String getButtons(Command command) {
		StringBuilder s = new StringBuilder("");
		// Unlike the header tabs, a button also needs a positive ID, so an area enabled with ID 0
		// gets a tab but no button.
		if(Policy.sharedTasks && Policy.sharedTasksID > 0) { s.append(getLinkTasks(command,true)); }
		if(Policy.sharedHours && Policy.sharedHoursID > 0) { s.append(getLinkHours(command,true)); }
		if(Policy.sharedPeople && Policy.sharedPeopleID > 0) { s.append(getLinkPeople(command,true)); }
		return s.toString();
	}
	
}
