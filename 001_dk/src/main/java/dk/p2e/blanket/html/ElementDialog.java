/*
 * Builds HTML fragments that let a user pick a spreadsheet export of a list. One form is a GET
 * form of checkboxes sent to the main servlet. The other is four fixed links built from the
 * current list URL. Both results come back with single quotes written as \' so they can sit inside
 * a single-quoted string literal.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;

public class ElementDialog {
	
	// --------------------------------------------------------
	//
	// export selection
	//
	// --------------------------------------------------------
	
	public static String csvExportSelection(Command c, boolean isAdmin) {
		StringBuilder options = new StringBuilder();
		// The hidden fields fix the command to a list, the case id and the spreadsheet format.
		// Browsers omit unchecked boxes, so each checkbox sends its name with value 1 only when
		// ticked.
		options.append("<form method='GET' action='"+HttpNames.SERVLET_MAIN+"'>")
			.append("<p class='"+StyleNames.WINDOW_EXPORT+"'>")
			.append(getHiddenValue(HttpNames.COMMAND,HttpNames.COMMAND_LIST))
			.append(getHiddenValue(HttpNames.REF_SAGID,""+c.SagID))
			.append(getHiddenValue(HttpNames.FORMAT,HttpNames.FORMAT_SPREADSHEET))
			.append(getCheckboxOption(HttpNames.LIST_ALLRECORDS,c.language.ExportAllRecords))
			.append(getCheckboxOption(HttpNames.LIST_ALLFIELDS,c.language.ExportAllFields))
			.append(getCheckboxOption(HttpNames.LIST_GETPARENTS,c.language.ExportParentData))
			.append(getCheckboxOption(HttpNames.LIST_GETCHILDREN,c.language.ExportChildrenData))
			.append(getCheckboxOption(HttpNames.LIST_SYSFORMAT,c.language.ExportSysFormat));
		
		options.append("<input type='submit' value='").append(c.language.Export).append("' />")
			.append("</p>")
			.append("</form>");
		// Escapes every quote in the finished markup, including quotes inside the language texts.
		return options.toString().replace("'", "\\'");
	}
	
	public static String getHiddenValue(String name, String value) {
		return "<input type='hidden' "+" name='"+name+"' value='"+value+"'/>";
	}
	
	public static String getCheckboxOption(String name,String text) {
		return "<span class='option'><input type='checkbox' name='"+name+"' value='1'/> "+text+"</span>"+" ";
	}
	
	/**
	 * Each link adds flags to the same base URL: "Everything" becomes base + separator +
	 * allfields=1 + separator + allrecords=1.
	 */
	public static String csvExportSelectionLink(Command c) {
		String baseurl = ElementCommand.getShowList(c)+ElementCommand.FORMAT_SPREADSHEET;
		String allfields = ElementCommand.PARAMSEPERATOR+HttpNames.LIST_ALLFIELDS+"=1";
		String allrecords = ElementCommand.PARAMSEPERATOR+HttpNames.LIST_ALLRECORDS+"=1";
		StringBuilder options = new StringBuilder();
		
		options.append(csvExportLink(" Current display ",baseurl));
		options.append(csvExportLink(" ALL columns ",baseurl+allfields));
		options.append(csvExportLink(" ALL records ",baseurl+allrecords));
		options.append(csvExportLink(" Everything ",baseurl+allfields+allrecords));
		
		return options.toString();
	}
	
	private static String csvExportLink(String name, String url) {
		// The href quotes are written already escaped, which matches the escaping
		// csvExportSelection applies at its end.
		return "<p><a href=\\'"+url+"\\'>"+name+"</a></p>";
	}
}
