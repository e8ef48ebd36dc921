/*
 * Builds the HTML fragments, as strings and string builders, that make up the server-rendered
 * pages: stylesheet link tags, the document shell, the page root, list and form tables, message
 * boxes, page-selector tabs, field add-on links and a set of start/end markup pairs. The pieces
 * open and close matching tags, so callers must nest them: wrapPageHeader, then wrapPageStart,
 * then the content, then wrapPageEnd and wrapPageFooter. Static Policy flags choose between markup
 * variants at call time. Most methods insert their arguments into the markup as given; the field
 * link helpers and wrapShortnedText pass values through HTML escaping first.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.Style;

import org.apache.commons.lang.StringEscapeUtils;

//Column Headers, Data, etc
public class ElementContent extends Element {

	//Stylesheets
	static public String cssBasic=getStylesheetHeaderLink("theme/basic.css")+"\n";
	/**
	 * Each stylesheet field holds a complete link tag that is built once when the class is
	 * initialized. Each ends with a newline so several can be concatenated into the styleCode
	 * passed to wrapPageHeader. The fields are public and non-final, so reassigning one changes
	 * every later page head.
	 */
	static public String cssJQuery=getStylesheetHeaderLink("theme/jquery-ui-1.10.4.custom.min.css")+"\n";
	static public String cssUpload=getStylesheetHeaderLink("theme/jquery-upload-progress.css")+"\n";
	static public String cssPrintL=getStylesheetHeaderLink("theme/printlist.css")+"\n";
	static public String cssFontA=getStylesheetHeaderLink("theme/font-awesome.min.css")+"\n";
	static public String bootstrap = getStylesheetHeaderLink("theme/bootstrap.min.css")+"\n";
	static public String bootstrapLanlaRex = getStylesheetHeaderLink("theme/bootstrapLanlaRex.css")+"\n";
	static public String passcode = getStylesheetHeaderLink("theme/passcodeScreen.css")+"\n";

	public static String getStyleImportBasic(){return cssBasic;}
	public static String getStyleBootstrap()
	{
		// The Bootstrap base sheet is emitted before the site sheet, so under normal CSS cascading
		// the site rules override base rules of equal specificity.
		return bootstrap+bootstrapLanlaRex;
	}
	public static String getStyleImportJQuery(){return cssJQuery;}
	public static String getStyleImportFontAwesome(){return cssFontA;}
	public static String getStyleImportUploadProgress(){return cssUpload;}
	public static String getStylePrintList(){return cssPrintL;}
	public static String getStylePasscode(){return passcode;}

	//Content Markup
	public static String getContentStart(){return "\n\n<div class='mainContent'><!-- page content starts here -->\n\n";}
	/**
	 * Closes the div opened by getContentStart, so the two must always be used as a pair.
	 */
	public static String getContentEnd(){return "\n\n</div><!-- page content ends here -->\n\n";}


	//Wrappers
	public static String wrapTableGrid(String lines) { return wrapTable(lines, StyleNames.TABLE_LIST); }
	/**
	 * Uses outerClass as both the id and the class of the outer div, around the table produced by
	 * the single-argument variant.
	 */
	public static String wrapTableGrid(String lines, String outerClass) { return "<div id='"+outerClass+"' class='"+outerClass+"'>"+wrapTableGrid(lines)+"</div>"; }
	/**
	 * Modifies the caller's builder in place and returns that same builder. The header is inserted
	 * at index 0, which shifts the whole existing content, and the closing tags are appended at
	 * the end.
	 */
	public static StringBuilder wrapTableGridMk2(StringBuilder s, String outerClass) { StringBuilder header = new StringBuilder(); header.append("<div id='"+outerClass+"' class='"+outerClass+"'><table id='"+StyleNames.TABLE_LIST+"' "+"class='"+StyleNames.TABLE_LIST+"'>\n");
    s.insert(0, header); s.append("</table>\n</div>"); return s; }

    /**
     * Opens the same outer div and table as wrapTableGridMk2. Rows can then be appended directly,
     * and wrapTableGridMk2_footer closes the markup, without the insert at index 0.
     */
    public static StringBuilder getTableGridMk2_header(String outerClass) { StringBuilder header = new StringBuilder();
    header.append("<div id='"+outerClass+"' class='"+outerClass+"'><table id='"+StyleNames.TABLE_LIST+"' "+"class='"+StyleNames.TABLE_LIST+"'>\n");
    return header; }
    public static StringBuilder wrapTableGridMk2_footer() { StringBuilder footer = new StringBuilder();
    footer.append("</table>\n</div>"); return footer; }

    /**
     * Unlike the String overload, stylename becomes only the class of the outer div and gets no
     * id. A new builder is returned, and the lines argument is left unchanged.
     */
    public static StringBuilder wrapTableGrid(StringBuilder lines, String stylename)
    {
        StringBuilder s = new StringBuilder();
        s.append("<div class='"+stylename+"'>").append("<table id='"+StyleNames.TABLE_LIST+"' "+"class='"+StyleNames.TABLE_LIST+"'>\n").append(lines).append("</table>\n</div>");
        return s;
    }

	public static StringBuilder wrapPageStart(Security user, Command command)
	{
		StringBuilder result = new StringBuilder();

		// The class attribute combines the page class, the user's styling classes and the
		// command's classes, so CSS can vary per user and per command. The returned builder leaves
		// the div open; wrapPageEnd closes it.
		result.append("\n<div id='"+ElementId.pageRoot+"' class='"+StyleNames.PAGE+user.getStylingClasses()+" "+command.getStylingClasses()+"'>\n<!--PAGE START-->\n");

		return result;
	}
	public static String wrapPageEnd() { return "\n<!--PAGE END-->\n</div>\n"; }
	public static String wrapPageHeader(String pageName, String styleCode)
	{
		// Policy.renderLinksCompliant selects the strict HTML 4.01 doctype; otherwise the
		// transitional doctype is used.
		String browserInfo = (Policy.renderLinksCompliant) ? "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" : "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n";

		StringBuilder result = new StringBuilder(1000);
		result.append(browserInfo);
		// pageName goes into the title unescaped, and styleCode is inserted as raw head markup.
		// The result leaves body open for wrapPageFooter to close.
		result.append("<html>\n<head>\n<title>"); result.append(pageName); result.append("</title>\n"); result.append(styleCode); result.append("\n</head>\n<body>\n");
		return result.toString();

	}
	/**
	 * Closes body and html, so it must be the last fragment of a page started with wrapPageHeader.
	 */
	public static String wrapPageFooter(String pageNote) { return "\n<p class='"+StyleNames.FOOTERNOTES+"'>"+pageNote+"</p>\n</body>\n</html>"; 	}

    public static String getHelpMenu( Command c)
    {
        // The link runs helpTableShow() in the browser. The trailing space separates it from the
        // next menu item.
        return linkScriptMenu("menuItemMenuHelp", c.style.MenuHelp,"helpTableShow();")+" ";
    }

	public static String wrapErrorMessage(String errorText) 	{ return "<div class='"+StyleNames.LIST_ERROR+"'>"+errorText+"</div>";}
	public static String wrapWarningMessage(String infoText) 	{ return "<div class='"+StyleNames.SYSTEM_WARNING+"'>"+infoText+"</div>";}
	public static String wrapSystemMessage(String infoText) 	{ return "<div class='"+StyleNames.SYSTEM_MESSAGE+"'>"+infoText+"</div>";}
	public static String wrapCodeunitButtonMenu(String content)  { return "<div class='"+ StyleNames.CODEUNIT_BUTTON_MENU+"'>"+content+"</div>"; }
	/**
	 * Produces markup identical to wrapCodeunitButtonMenu, using the same CSS class.
	 */
	public static String wrapCodeunitSection(String content) 	{ return "<div class='"+ StyleNames.CODEUNIT_BUTTON_MENU+"'>"+content+"</div>"; }

	//Table Master
	public static String wrapTableMasterRow(String name, StringBuilder c) {	return "<tr id='"+name+"'>"+c.toString()+"</tr>\n"; }
	/**
	 * Reads MASTER_CELL_start and MASTER_CELL_end at call time, so any reassignment of those
	 * fields affects every cell.
	 */
	public static String wrapTableMasterCell(String c){ return MASTER_CELL_start+c+MASTER_CELL_end;	}
	public static String wrapTableMasterLinkList(String c) { return "<div class='"+StyleNames.TABLE_MASTER_VIEWLINK_LIST+"'>"+c+"</div>"; }
	/**
	 * The bullet is placed inside the anchor before the title, so it is clickable too. Neither url
	 * nor title is escaped.
	 */
	public static String wrapTableMasterLinkItem(String url, String title, String bullet)
	{ return "<div class='"+StyleNames.TABLE_MASTER_VIEWLINK+"'><a href='"+url+"'>"+bullet+title+"</a></div>";}

	public static String wrapTableHeader(String c) { return "<h3 class='"+StyleNames.TABLE_LIST_HEADER+"'>"+c+"</h3>"; }
	public static String wrapTableHeader(String c, String s) { return wrapTableHeader(c + Policy.headerSeperator + s); }
	/**
	 * When Policy.doListShowLinkHeader is set, the first part becomes a link to the list command.
	 * For example, SagID 42 gives href main?command=list&SagID=42, followed by
	 * Policy.headerSeperator and s.
	 */
	public static String wrapTableHeader(int SagID, String c, String s) { if (Policy.doListShowLinkHeader) c = "<a id='tableListHeaderLink' href='main?command=list&SagID=" + SagID +"'>" + c +"</a>"; return wrapTableHeader(c + Policy.headerSeperator + s); }

	public static String wrapTableSearchHeaderBody(String s) { return "<tbody class='"+StyleNames.TABLE_SEARCH_HEADER+"'>"+s+"</tbody>"; }

	/**
	 * The parameter and field-selector cells are always written.
	 */
	public static String wrapTableSearchLine(String c, String c0, String c1, String c2, String c3, boolean fieldSelectorOnly)
	{	StringBuilder result = new StringBuilder(256);
		result.append("	<tr><td class='"+StyleNames.TABLE_SEARCH_PARAMETER+"'>"+c+"</td><td class='"+StyleNames.TABLE_SEARCH_PARAMETER+"'>"+c0+"</td>");

		// With fieldSelectorOnly the row has only two cells, matching the colspan of 2 in
		// wrapTableSearchFooter2. Otherwise the operator cell and two value cells complete the
		// five columns spanned by wrapTableSearchFooter.
		if (!fieldSelectorOnly)	{
		result.append("</td><td class='"+StyleNames.TABLE_SEARCH_OPERATOR+"'>"+c1+"</td>");
		result.append("<td class='"+StyleNames.TABLE_SEARCH_VALUE+"'>"+c2+"</td>");
		result.append("<td class='"+StyleNames.TABLE_SEARCH_VALUE+"'>"+c3+"</td>");
		}
		result.append("</tr>\n");
		return result.toString();	}

	/**
	 * All four controls share one right-aligned cell spanning five columns, in the fixed order
	 * newQuery, addOR, addAND, submit.
	 */
	public static String wrapTableSearchFooter(String newQuery, String addOR, String addAND,  String submit)
	{	StringBuilder result = new StringBuilder(256);
		result.append("	<tr class='"+StyleNames.TABLE_SEARCH_FOOTER+"'><td colspan='5' class='alignRight'>");
		result.append(newQuery);
		result.append(addOR);
		result.append(addAND);
		result.append(submit);
		result.append("</td></tr>\n");
		return result.toString();	}

	public static String wrapTableSearchFooter2(String submit)
	{	StringBuilder result = new StringBuilder(64);
		result.append("	<tr class='"+StyleNames.TABLE_SEARCH_FOOTER+"'><td colspan='2' class='alignRight'>");
		result.append(submit);
		result.append("</td></tr>\n");
		return result.toString();	}

	public static String wrapSearchOption(String id, String title) 	{	return "<span>"+ElementInput.htmlCheckboxNamed(id, id, title, false) +"</span>"; }

	//Layout Wrappers
	public static String wrapFormCellHeader(String content)  	{ return "	<th class='"+StyleNames.TABLE_FIELD_HEADER+"'>"+content+"</th>\n"; }
	public static String wrapFormCellValue(String content)  	{ return "	<td class='"+StyleNames.TABLE_FIELD_VALUE+"'>"+content+"</td>\n"; }
	public static String wrapFormTemplateLine(String header, String value) {	return "<tr><td class='"+StyleNames.TABLE_FORM_HEADER+"'>"+header+"</td><td class='"+StyleNames.TABLE_FORM_VALUE+"'>"+value+"</td></tr>"; }
    public static String wrapFormInstruction(String content) 	{	return "\n<div class='"+StyleNames.FORM_INSTRUCTION+"'>"+content+"</div>\n";	}

	//Layout Utils
    public static String wrapSharedHeaderContent(String content) 	{	return "\n<div class='"+StyleNames.SHARED_HEADER_CONTENT+"'>"+content+"</div>\n";	}
	public static String wrapSharedHeaderMessageList(String content)  	{	return "\n<div class='"+StyleNames.SHARED_HEADER_MESSAGE_LIST+"'>"+content+"</div>\n";	}
	public static String wrapFormUpdateErrorAlert(int NumberOfErrors, StringBuilder errorMessages)
	{return "\n<script type='text/javascript'>window.alert('There were "+NumberOfErrors+" validation errors:"+errorMessages.toString().replace("'", "\\'")+"')</script>"; }

	public static String wrapFormUpdateErrorLine(String errorText)
	{
		// The Java literal is the two characters backslash and n, which JavaScript turns into a
		// newline inside the alert string.
		String lineShift="\\n";
		return lineShift+errorText;
	}
	public static String wrapFormMessageError(String errorText) 	{	return "<br/>"+"<span class='"+StyleNames.FORM_ERROR+"'>"+errorText+"</span>";	}
	/**
	 * The span id is fieldName + "_ERROR", so client script can find the message that belongs to a
	 * given field.
	 */
	public static String wrapFormMessageError(String fieldName,String errorText) 	{	return "<span id='"+fieldName+"_ERROR' class='"+StyleNames.FORM_ERROR+"'><p>"+errorText+"</p></span>";	}

	public static String wrapFormMessageHelp(String helpText) { return "<span class='"+StyleNames.FORM_HELP+"'>"+helpText+"</span>"; }

	/**
	 * Spacer image placed in the left and right cells of every page tab built by
	 * wrapPageSelectorElement.
	 */
	public static String empty = "<img class='tablePageSelectorEmpty' src='clear.gif'>";

    public static String wrapPageSelector(String content)
    {
        // Policy.pageselectorTableLayout chooses between a table row and a paragraph. The same
        // flag decides whether wrapPageSelectorElement emits td or span elements, so content
        // always matches the container. A filler element follows the tabs.
        String pageNav=(Policy.pageselectorTableLayout)
            ? "<table class='"+ StyleNames.SELECTOR+"'><tr>"+content+"<td class='"+ StyleNames.SELECTOR_FILLING+"'>&nbsp;</td></tr></table>\n"
            : "<p class='"+StyleNames.SELECTOR+"'>"+content+ "<span class='"+StyleNames.SELECTOR_FILLING+"'>&nbsp;</span></p>\n";
        // The initializePageselectorStyles() call runs inline, directly after the tabs exist in
        // the document.
        return new StringBuilder().append("<div class='").append(StyleNames.FORM_PAGESELECTOR).append("'>\n")
        		.append(pageNav).append("<script type='text/javascript'>initializePageselectorStyles();</script>")
        		.append("</div>\n\n").toString();
    }

    /**
     * Page 3 gives the ids PageSelector_3Left, PageSelector_3 and PageSelector_3Right, and a click
     * runs ShowPage('3'). Page -1 gives PageSelector_Left, PageSelector_ and PageSelector_Right,
     * and ShowPage('').
     */
    public static String wrapPageSelectorElement(int pageID, String pageName)
    {	String xpageID=(pageID==-1) ? "" : ""+pageID; //-1 gives an empty page id
        String link=linkScriptPagetab(pageName,"ShowPage('"+xpageID+"');");

        if (Policy.pageselectorTableLayout)
        {
            return new StringBuilder()
                .append("<td class='").append(StyleNames.SELECTOR_ELEMENT_L).append("' id='PageSelector_").append(xpageID).append("Left'>").append(empty).append("</td>")
                .append("<td class='").append(StyleNames.SELECTOR_ELEMENT_M).append("' id='PageSelector_").append(xpageID).append("'>")     .append(link) .append("</td>")
                .append("<td class='").append(StyleNames.SELECTOR_ELEMENT_R).append("' id='PageSelector_").append(xpageID).append("Right'>").append(empty).append("</td>\n")
                .toString();
        } else {
            return new StringBuilder()
                .append("<span class='").append(StyleNames.SELECTOR_ELEMENT_L).append("' id='PageSelector_").append(xpageID).append("Left'>").append(empty).append("</span>")
                .append("<span class='").append(StyleNames.SELECTOR_ELEMENT_M).append("' id='PageSelector_").append(xpageID).append("'>")     .append(link) .append("</span>")
                .append("<span class='").append(StyleNames.SELECTOR_ELEMENT_R).append("' id='PageSelector_").append(xpageID).append("Right'>").append(empty).append("</span>\n")
                .toString();
        }

    }

	public static String wrapLoggedInAs(String userDisplayName, Command c)
	{
		String logout = c.style.MenuLogout + "<span>"+ c.language.menuLogout + "</span>";
		String profile = c.style.MenuProfile + "<span>"+ c.language.menuAreaProfile + "</span>";

		String styling="btn btn-default";

		// The display name is inserted unescaped. It is followed by the user area links in a fixed
		// order and a logout button styled with Bootstrap classes, which calls the login servlet
		// with the logout parameter set to 1.
		return
				new StringBuilder().
						append("<div class='tsLoggedIn'>").
						append("<span>").append(userDisplayName).append("</span> ").
						append("<div>").
						append(ElementCommand.getAreaUserProfile(c)).
						append(ElementCommand.getAreaUserNotepad(c)).
						append(ElementCommand.getAreaUserFlagList(c)).
						append(ElementCommand.getAreaUserNotify(c)).
						append(ElementCommand.getAreaUserMessageList(c)).
				append(ElementCommand.wrapLinkStyle(logout, HttpNames.SERVLET_LOGIN+"?"+HttpNames.LOGOUT+"=1", styling)).
						append("</div>").
						append("</div>").
						toString();
	}

	public static String wrapShortnedText(String displayName)
	{
		// The text is escaped before it is cut to Policy.standardWidthHeader characters. If the
		// escaped text is shorter than that width, substring throws
		// StringIndexOutOfBoundsException. The full escaped text is kept as the tooltip, and an
		// ellipsis is always appended.
		String stripped=org.apache.commons.lang.StringEscapeUtils.escapeHtml(displayName);
		String shortned=stripped.substring(0,Policy.standardWidthHeader);
		return "<span title='"+stripped+"'>"+shortned+"&hellip;</span>";
	}

	public static String wrapNumberRange(String value, boolean isCritical) {
		// Critical values get the high-number style, and all other values get the normal one.
		String style= isCritical ? StyleNames.FIELD_NUMBER_HIGH : StyleNames.FIELD_NUMBER_NORM;
		return "<span class='"+style+"'>"+value+"</span>";
	}


	public static String wrapTableFiles(String lines) 	{	return wrapTable(lines,StyleNames.TABLE_FILES);}
	public static String wrapTableFilesLine(String[] str, String fieldName, String FileID)
	{
		// The row id is fieldName_FileID, so script can address one file row. Each array entry
		// becomes one cell; an empty array gives a row with no cells.
		StringBuilder result = new StringBuilder("<tr id='"+fieldName+"_"+FileID+"'>\n");
		for (int i=0; i<str.length; i++) { result.append("	<td>"+str[i]+"</td>\n"); }
		result.append("</tr>\n");
		return result.toString();
	}
	public static String wrapTablePictureCell(String str, String fieldName, String FileID)
	{
		// Uses the same fieldName_FileID id scheme as the file table rows.
		return "<td id='"+fieldName+"_"+FileID+"'>"+str+"</td>\n";
	}

	//PopUp Form Components
	public static String getFieldTimePicker(String fieldName, Style s, Language l)
	{
    	return ScriptElements.buildTimePicker(fieldName, l);
	}

    public static String getFieldCalendarAndTimePicker(String fieldName, Style s, Language l)
    {
    	return ScriptElements.buildDatePickerUIandTimePicker(fieldName, l);
    }

	public static String getFieldCalendar(String fieldName, Style s, Language l)
	{
		// Policy.useScriptulous selects the icon link that calls displayDatePicker. Otherwise the
		// date picker UI built by ScriptElements is used.
		if (Policy.useScriptulous)
	    	return linkScript(s.FieldCalendar, "displayDatePicker('"+fieldName+"');");
	    else
	    	return ScriptElements.buildDatePickerUI(fieldName, l);
	}

	public static String getFieldLinkLookupTest(String lookupUrl, String fieldName, Style s)
	{
		// The lookup URL is joined with the input's value when the link is clicked, not when the
		// page is rendered.
		return linkScript(s.FieldLinkLookupTest, "window.open('" +lookupUrl+"' + document.getElementById('"+fieldName+"').value);",StyleNames.FORM_INPUT_ADDON);
	}

	public static String getFieldPhoneCall(String fieldName, String fieldValue, Style s)
	{
		// The tel: target uses the escaped field value. The onclick handler receives the unescaped
		// field name.
		return "<a class='"+StyleNames.FORM_INPUT_ADDON+"' onclick=\"clickFieldPhone(this,'"+fieldName+"');\" href=\"tel:"+escapeAttribute(fieldValue)+"\">"+s.FieldPhoneCall+"</a>";
	}

	public static String getFieldSendEmail(String fieldName,String fieldValue, Style s)
	{
		return "<a class='"+StyleNames.FORM_INPUT_ADDON+"' onclick=\"clickFieldEmail(this,'"+fieldName+"');\" href=\"mailto:"+escapeAttribute(fieldValue)+"\">"+s.FieldMailDownload+"</a>";
	}

	public static String getFieldLinkUrlTest(String fieldName, Style s)
	{
		return linkScript(s.FieldLinkUrlTest, "clickFieldUrl(this,'"+fieldName+"');",StyleNames.FORM_INPUT_ADDON);
	}

	public static String getFieldLinkUrl(String fieldValue)
	{
		String urlTitle=fieldValue;
		if (urlTitle.indexOf("/",10)>10)
		{	urlTitle=urlTitle.substring(0,urlTitle.indexOf("/",10));		}
		if (urlTitle.startsWith("http://"))
		{	urlTitle=urlTitle.replace("http://","");		}
		// The href passes through linkTarget, while the shortened title is only escaped.
		return "<a href='"+linkTarget(fieldValue)+"' target='_blank' class='"+StyleNames.FIELD_LINK_USE+"' "+">"+escapeAttribute(urlTitle)+"</a>";
	}

	private static String escapeAttribute(String value)
	{
		if (value==null) return null;
		// escapeHtml leaves apostrophes unchanged, so they are replaced with &#39;, because the
		// attributes built here use single quotes. A null value returns null, which concatenation
		// then renders as "null".
		return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

	private static String linkTarget(String href)
	{
		if (href==null) return null;
		// Whitespace and control characters are removed and the result is lowercased before the
		// scheme check. Values such as " JavaScript:x" or "java\tscript:x" are therefore still
		// recognized and replaced by "#". Other values are escaped with their original spacing
		// kept.
		String scheme=href.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase();
		if (scheme.startsWith("javascript:") || scheme.startsWith("vbscript:")) return "#";
		return escapeAttribute(href);
	}

	public static String getFieldLinkMailto(String fieldValue, String additional)
	{
		// The address and the additional suffix, for example a query part, are escaped together
		// for the href. Only the address is shown as the link text.
		return "<a href='mailto:"+escapeAttribute(fieldValue+additional)+"' class='"+StyleNames.FIELD_LINK_USE+"'>"+escapeAttribute(fieldValue)+"</a>";
	}

	public static String getFieldLinkLookup(String url, String fieldValue)
	{
		// A null value produces no link at all.
		if (fieldValue==null) return "";
		// The scheme check applies to url + fieldValue as one string, so the prefix in url decides
		// which scheme is found.
		return "<a href='"+linkTarget(url+fieldValue)+"' target='_blank' class='"+StyleNames.FIELD_LINK_USE+"'"+">"+escapeAttribute(fieldValue)+"</a>";
	}

	public static String getTableLineOption(int lineNr, Style s, String lineId, String tableId, boolean isExisting)
	{
		// The delete button is added only when isExisting is true. The up and down buttons are
		// always present, and all three pass lineId and tableId to their script functions.
		String delete = (isExisting) ? linkScript(s.TableLineDelete,"deleteLine('"+lineId+"','"+tableId+"');",StyleNames.BUTTON_SUBTABLE) : "";
		return "<div class='btn-group'>" +
				linkScript(s.TableLineUp,"moveLineUp('"+lineId+"','"+tableId+"');",StyleNames.BUTTON_SUBTABLE) +
				linkScript(s.TableLineDown,"moveLineDown('"+lineId+"','"+tableId+"');",StyleNames.BUTTON_SUBTABLE) +
				delete+"</div>";
	}

	public static String getTableLineOption(Style s, String lineId, String tableId)
	{
		// Adds a single button that calls copyNewLine with the given line and table ids.
		return linkScript(s.TableLineNew,"copyNewLine('"+lineId+"','"+tableId+"');",StyleNames.BUTTON_SUBTABLE);
	}

	public static String getTestSessionMarkup(String s)
	{
		StringBuilder testmarkup = new StringBuilder();

		// The script block is always emitted, even when both flags are off and it is empty.
		testmarkup.append("<script  type='text/javascript'>");
		if (Policy.testSessionBackground) testmarkup.append("document.body.background = 'testbackground.gif'; ");
		if (Policy.testSessionTitleChange) testmarkup.append("document.title = 'TEST ' + document.title; ");
		testmarkup.append("</script>");
		// The test-session text s is written unescaped in small red font.
		if (Policy.testSessionInlineText) testmarkup.append("<font color=red><small>"+s+"</small></font><br/>");

		return testmarkup.toString();
	}

	public static String wrapInputAddon(String s)
	{
		// Uses the Bootstrap input-group-addon class.
		return "<div class='input-group-addon'>"+s+"</div>";
	}

	/**
	 * These start/end pairs are meant to be concatenated around content. Like the stylesheet
	 * fields, they are public and non-final, so reassigning one changes every later use.
	 */
	public static String MASTER_DESCRIPTION_start = "<p class='"+StyleNames.TABLE_MASTER_DESCRIPTION           +"'>";
	public static String MASTER_DESCRIPTION_end = "</p>";
	public static String MASTER_CELL_start = "<td valign='top'>";
	public static String MASTER_CELL_end = "</td>";
	public static String PAGER_BLOCK_start= "\n<p id='"+StyleNames.PAGER_BLOCK+"' class='"+StyleNames.PAGER_BLOCK+"'>\n";
	public static String PAGER_BLOCK_end= "\n</p>\n\n";
	public static String USERS_ONLINE_start= "\n<p id='"+StyleNames.USERS_ONLINE+"' class='"+StyleNames.USERS_ONLINE+"'>";
	public static String USERS_ONLINE_end= "</p>\n";
	public static String LIST_PARAM_start= "\n<div id='"+StyleNames.LIST_PARAM+"' class='"+StyleNames.LIST_PARAM+"'>\n";
	public static String LIST_PARAM_end= "</div>\n\n";
	/**
	 * The sort and name labels also carry Bootstrap label classes, info for the sort and warning
	 * for the name.
	 */
	public static String LIST_PARAM_SORT_start="<div class='"+StyleNames.LIST_PARAM_SORT+" label label-info'>";
	public static String LIST_PARAM_SORT_end="</div>\n";
	public static String LIST_PARAM_NAME_start="<div class='"+StyleNames.LIST_PARAM_NAME+" label label-warning'>";
	public static String LIST_PARAM_NAME_end="</div>\n";
	/**
	 * The menu toolbar div gets MENU_LIST as its id and MENU_TOOLBAR as its class.
	 */
	public static String MENU_start="\n\n<div class='"+StyleNames.MENU_TOOLBAR+"' id='"+StyleNames.MENU_LIST+"'>";
	public static String MENU_end="</div>\n\n";

}
