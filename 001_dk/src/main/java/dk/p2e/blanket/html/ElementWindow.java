/*
 * Produces the HTML for dialog windows. Fixed-id constants give an empty window for scripts to
 * fill. wrapWindow and wrapWindowHeader build a draggable window with fixed ids. createWindow
 * chooses, by Policy.guiDialogAdvanced, between a jQuery dialog and a draggable HTML table whose
 * ids come from the window name.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;

public class ElementWindow {

	/**
	 * Its title cell and the content row below stay empty; their fixed ids let client script fill
	 * them later.
	 */
	public final static String windowHeaderRow = "<tr id='WindowHeader' class='"+StyleNames.WINDOW_HEADER+"'>"
				+"<th id='WindowTitle'></th>"
				+"<th align='right'>"
					+"<a href='' onclick='javascript:closeWindow();return false;'><img src='icons/menu/cross.png' alt='close'/></a>"
				+"</th>"
				+"</tr>";
	

	public final static String windowContentRow = 
		"<tr>" 
		+"<td colspan='2' style='padding:0px;' id='WindowContent' class='"+StyleNames.WINDOW_CONTENT+"'>"
		+"</td>"
		+"</tr>";	
		

	/**
	 * Starts with display none and uses the fixed id Window, so only one such window can be
	 * addressed per page.
	 */
	public final static String windowInsertionCode = 
			"<div id='Window' style='position:relative; display: none;'><table class='window'>"
		+ElementWindow.windowHeaderRow
		+ElementWindow.windowContentRow
		+"</table>"
		+"</div>";
	
	/**
	 * The drag script looks up WindowHeader2, which only wrapWindowHeader produces, so the header
	 * argument should come from it or the drag handle is missing.
	 */
	public static String wrapWindow(String style,String header, String lines ) {
		String content = wrapWindowContent(lines,style);
		return "\n"+"<div id='Window2' style='position:relative;'>"
			+"<table class='"+StyleNames.WINDOW+"'>"
			+"\n"+header+content
			+"</table>"
			+"</div>"
			+"\n"
			+"<script type='text/javascript'>"
			+"Drag.init(document.getElementById('WindowHeader2'),document.getElementById('Window2'));"
			+"</script>"
			+"\n";
	}
	
	/**
	 * The close link hides Window2 rather than removing it, so its markup stays in the page.
	 */
	public static String wrapWindowHeader(String windowText,Command c) {
		String closeWindow = ElementContent.linkScript(c.style.ButtonCloseWindow,
			"document.getElementById('Window2').style.display = 'none';");
		return "\t<tr id='WindowHeader2' class='"+StyleNames.WINDOW_HEADER+"'>"
			+"<th>"+windowText+"</th>" +
			"<th align='right'>"+closeWindow+"</th>" +
			"</tr>"+
			"\n";
	}
	
	private static String wrapWindowContent(String content, String style) {
		return "<tr><td id='WindowContent2' colspan='2' style='padding:0px;'><table class='"+style+"'>"+content+"</table></td></tr>";
	}
	
	
	/**
	 * The anchor's empty href is paired with an onclick built by ScriptElements for the named
	 * window.
	 */
	public static String createButton(String windowName, String buttonContent) {
		return "<a href='' "+ScriptElements.onClickButtonAtPosition(windowName)+">"+buttonContent+"</a>";
	}

	/**
	 * Both branches take the same arguments, so callers need not know which style is active.
	 */
	public static String createWindow(String windowName, String windowHeader, String windowContent, Command command, boolean isHidden) {
		if( Policy.guiDialogAdvanced )
			return createWindowJquery(windowName,windowHeader,windowContent,command,isHidden);
		else
			return createWindowHtml(windowName,windowHeader,windowContent,command,isHidden);
	}
		
	public static String createWindowJquery(String windowName, String windowHeader, String windowContent, Command command, boolean isHidden) {
		//make sure the data definitions include the required files (ajax windows).
		ScriptElements.requireAjaxWindow(command);
		// A hidden jQuery window gets inline display none and no createJqueryDialog call, so it
		// stays plain markup until script opens it.
		String hide = isHidden ? " style='display:none;'" : "";
		String display = isHidden ? "" 
			: "<script type='text/javascript'>createJqueryDialog('"+windowName+"');"
				+"</script>"
				+"\n";
		return "\n"
			+"<div id='"+windowName+"' title='"+windowHeader+"'"+hide+">"
			+"\n"
			+windowContent
			+"</div>"
			+"\n" + display;
	}

	public static String createWindowHtml(String windowName, String windowHeader, String windowContent, Command command, boolean isHidden) {
		//make sure the data definitions include the required files (ajax windows).
		ScriptElements.requireAjaxWindow(command);
		String closeWindow = ElementContent.linkScript(command.style.ButtonCloseWindow,
					"document.getElementById('"+windowName+"').style.display = 'none';");
		// A hidden HTML window is hidden twice: by inline style and again by script that runs
		// after Drag.init.
		String hide = isHidden ? " display:none;" : "";
		String hide2 = isHidden ? "document.getElementById('"+windowName+"').style.display = 'none';" : "";
		// Header and content ids are windowName plus "Header" or "Content", e.g. "search" gives
		// "searchHeader", which Drag.init then uses as the handle.
		return "\n"
			+"<div id='"+windowName+"' style='position:relative;"+hide+"'>"
			+"\t<table class='"+StyleNames.WINDOW+"'>"
			+"\n"
			+"\t\t<tr id='"+windowName+"Header' class='"+StyleNames.WINDOW_HEADER+"'>"
				+"<th>"+windowHeader+"</th>"
				+"<th align='right'>"+closeWindow+"</th>"
				+"</tr>"
			+"\n"
			+"\t\t<tr>"
				+"<td id='"+windowName+"Content' colspan='2' style='padding:0px;'>"+windowContent+"</td>"
				+"</tr>"
			+"\n"
			+"</table>"
			+"\n"
			+"</div>"
			+"\n"
			+"<script type='text/javascript'>"
			+"Drag.init(document.getElementById('"+windowName+"Header'),document.getElementById('"+windowName+"'));"
			+hide2
			+"</script>"
			+"\n";
	}

}
