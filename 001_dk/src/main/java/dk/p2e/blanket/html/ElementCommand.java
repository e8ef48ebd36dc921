/*
 * Builds HTML anchors, buttons and hidden inputs, plus bare query strings, for the actions of the
 * forms application. Item and list URLs start with a paramSagStart variant. The fragment constants
 * and the param helpers each begin with PARAMSEPERATOR, so they can be appended after that start
 * in any order. The public get* methods join these fragments and hand the URL to a wrapLink*
 * helper, which chooses the anchor's class, id, target or script handler. The separator, and every
 * fragment built from it, is fixed when the class loads. The Raw and Unencoded variants use a bare
 * ampersand for URLs that are not placed in HTML markup.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.DefinitionTemplate;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;

import java.util.Vector;

/**
 * Generate HTML link elements for the different actions in the system
 */

public class ElementCommand {
	/**
	 * Chosen once when the class loads: "&amp;" when Policy.renderLinksCompliant is set, otherwise
	 * a bare "&". Static fields initialise in textual order, so this field must stay above every
	 * fragment built from it. Changing the policy later leaves all of these strings unchanged.
	 */
	public static String PARAMSEPERATOR=Policy.renderLinksCompliant ? "&amp;" : "&";
	/**
	 * Each COMMAND_ fragment is "separator + COMMAND name + = + command value". It is meant to
	 * follow a paramSagStart query start, because it carries no leading "?" and cannot start a
	 * query string by itself.
	 */
	public static String COMMAND_SHOW=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_SHOW;
	public static String COMMAND_EDIT=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_EDIT;
	public static String COMMAND_SAVE=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_SAVE;
	public static String COMMAND_NEW=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_NEW;
	public static String COMMAND_SYNC=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_SYNC;
	public static String COMMAND_LIST=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LIST;
	public static String COMMAND_HEAT=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_HEAT;
	public static String COMMAND_CALM=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_CALM;
	public static String COMMAND_STAT=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAT;
	public static String COMMAND_STAF=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAF;
	public static String COMMAND_STAV=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAV;
	public static String COMMAND_STAA=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAA;
	public static String COMMAND_STAS=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAS;
	public static String COMMAND_STAP=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAP;
	public static String COMMAND_STAR=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAR;
	public static String COMMAND_STAC=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_STAC;
	public static String COMMAND_XTAB=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_XTAB;
	public static String COMMAND_DIST=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_DIST;
	public static String COMMAND_TIME=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_TIME;
	public static String COMMAND_TIFF=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_TIFF;
	public static String COMMAND_OPEN=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_OPEN;
	public static String COMMAND_SUMS=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_SUMS;
	public static String COMMAND_GANT=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_GANT;
	public static String COMMAND_MAPS=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_MAPS;
	public static String COMMAND_TASK=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_TASK;
	public static String COMMAND_FILE=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_FILE;
	public static String COMMAND_NAME=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_NAME;
	public static String COMMAND_MAIL=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_MAIL;
	public static String COMMAND_EXPORT=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_EXPORT;
	/**
	 * These five log fragments take their values from the COMMAND_LOG_ constants of HttpNames, not
	 * from constants with the same suffix.
	 */
	public static String COMMAND_ACCESS=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LOG_ACCESS;
	public static String COMMAND_MEASURE=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LOG_MEASURE;
	public static String COMMAND_STATUS=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LOG_STATUS;
	public static String COMMAND_REVISION=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LOG_REVISION;
	public static String COMMAND_TIMELINE=PARAMSEPERATOR+HttpNames.COMMAND+"="+HttpNames.COMMAND_LOG_TIMELINE;
	/**
	 * The three search fragments set the same LIST_SEARCH parameter and differ only in its value:
	 * normal, advanced or field selector.
	 */
	public static String SEARCH=PARAMSEPERATOR+HttpNames.LIST_SEARCH+"="+HttpNames.LIST_SEARCH_NORMAL;
	public static String SEARCHADVANCED=PARAMSEPERATOR+HttpNames.LIST_SEARCH+"="+HttpNames.LIST_SEARCH_ADVANCED;
	public static String FIELDSELECTOR=PARAMSEPERATOR+HttpNames.LIST_SEARCH+"="+HttpNames.LIST_SEARCH_FIELDSEELCT;
	/**
	 * Each of the following flags sets one parameter to a fixed value. Query reset, options view,
	 * all fields and hidden links use 1. The archived listing uses true or false.
	 */
	public static String SEARCHCLEAR=PARAMSEPERATOR+HttpNames.QUERY_NEW+"=1";
	public static String OPTIONS=PARAMSEPERATOR+HttpNames.LIST_VIEWEDIT+"=1";
	public static String SHOWALL=PARAMSEPERATOR+HttpNames.LIST_ALLFIELDS+"=1";
	public static String HIDELINKS=PARAMSEPERATOR+HttpNames.HIDELINKS+"=1";
	public static String HIDDENON=PARAMSEPERATOR+HttpNames.LIST_ARCHIVED+"=true";
	public static String HIDDENOFF=PARAMSEPERATOR+HttpNames.LIST_ARCHIVED+"=false";
	/**
	 * Combines the edit command with STEP_WANTED=0. The stepped overload of
	 * getDataEditQuestionaireLink replaces the "0" characters in this text to pick another step.
	 */
	public static String QUESTIONAIRE=COMMAND_EDIT+PARAMSEPERATOR+HttpNames.STEP_WANTED+"=0";
	/**
	 * Each FORMAT_ fragment sets the FORMAT parameter once, and is appended to a show or list URL
	 * to choose its output format.
	 */
	public static String FORMAT_DOCUMENT=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_DOCUMENT;
	public static String FORMAT_DOCUMENT_OO=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_DOCUMENT_OO;
	public static String FORMAT_SPREADSHEET=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_SPREADSHEET;
	public static String FORMAT_SPREADSHEET_OO=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_SPREADSHEET_OO;
	public static String FORMAT_XMLDATA=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_XMLDATA;
	public static String FORMAT_XMLRAW=PARAMSEPERATOR+HttpNames.FORMAT+"="+HttpNames.FORMAT_XMLRAW;
	/**
	 * Parameter: SagID
	 * @param SagID
	 * @return the resulting query string start
	 */
	public static String paramSagStart(int SagID) {
		// Starts a query string with "?" and the SagID parameter. When links are compliant,
		// paramSagStart(7)+COMMAND_LIST gives "?" + REF_SAGID + "=7&amp;" + COMMAND + "=" +
		// COMMAND_LIST.
		return "?"+HttpNames.REF_SAGID+"="+SagID;
	}
	/**
	 * Parameter: SagID and DataID
	 * @param SagID
	 * @param DataID
	 * @return the resulting parameter pair string joined with PARAMSEPERATOR
	 */
	public static String paramSagStart(int SagID,int DataID) {
		// Item-level start. The pair is joined with PARAMSEPERATOR, so it follows the compliance
		// setting like the fragments appended after it.
		return "?"+HttpNames.REF_SAGID+"="+SagID+PARAMSEPERATOR+HttpNames.REF_DATAID+"="+DataID;
	}
	/**
	 * Parameter: SagID and DataID (ampersand is not transformed to HTML for external interfaces)
	 * @param SagID
	 * @param DataID
	 * @return the resulting parameter pair string joined with a plain ampersand
	 */
	public static String paramSagStartUnencoded(int SagID,int DataID) {
		// Same pair as paramSagStart(SagID,DataID), but always joined with a bare "&". Redirect
		// and script callers use it, where an "&amp;" entity would stay literal in the URL.
		return "?"+HttpNames.REF_SAGID+"="+SagID+"&"+HttpNames.REF_DATAID+"="+DataID;
	}
	/**
	 * Parameter: FileID
	 * @param FileID
	 * @return the resulting query string start
	 */
	private static String paramFileStart(String FileID) {
		// Starts a download query with the file id. FileID is concatenated exactly as given.
		return "?"+HttpNames.REF_FILEID+"="+FileID;
	}
	/**
	 * Parameter: FieldName and Value
	 * @param param
	 * @param value
	 * @return the resulting parameter pair string prefixed with PARAMSEPERATOR
	 */
	public static String param(String param,String value) {
		// The result always has a leading separator, so it can be appended to any query already
		// started. Neither name nor value is escaped.
		return PARAMSEPERATOR+param+"="+value;
	}

	/**
	 * Parameter: FieldName and int Value
	 * @param param
	 * @param value
	 * @return the resulting parameter pair string prefixed with PARAMSEPERATOR
	 */
	public static String param(String param,int value) {
		return PARAMSEPERATOR+param+"="+value;
	}

	/**
	 * Hidden inputs that tell the posted form which item it belongs to. COMMAND is always set to
	 * COMMAND_SEND. The parent reference is emitted only when createParentDataID is above zero, so
	 * 0 or a negative value adds no field.
	 */
	public static String getFormReferences(Command c) {
		String fieldParentDataID="";
		if (c.createParentDataID>0) {fieldParentDataID=ElementInput.htmlHidden(HttpNames.REF_PARENTDATAID,c.createParentDataID);}
		return
				ElementInput.htmlHidden(HttpNames.REF_SAGID,c.SagID)+
				ElementInput.htmlHidden(HttpNames.REF_DATAID,c.DataID)+
				ElementInput.htmlHidden(HttpNames.COMMAND,HttpNames.COMMAND_SEND)+
				fieldParentDataID;
	}

	/**
	 * Parameter: Command
	 * @param c
	 * @return get single item URL
	 */
	private static String getShowSingle(Command c) {
		// URL that shows the current item. The export, print and codeunit form-button methods
		// build on it.
		return paramSagStart(c.SagID,c.DataID)+COMMAND_SHOW;
	}
	private static String getSaveOutput(Command c,int FeltID) {
		// Export URL for one field's output. generateFile appends the template id.
		return paramSagStart(c.SagID,c.DataID)+COMMAND_EXPORT+param(HttpNames.REF_SAVEFELTID,FeltID);
	}
	public static String getMeasureTimeParameter(int SagID,int DataID,long UserID) {
		// Unencoded query for recording time spent. The token comes from
		// AeSimpleMD5.SecurityTokenTimespent over the same UserID, SagID and DataID that appear as
		// plain parameters in the query.
		return paramSagStartUnencoded(SagID,DataID)+"&"+HttpNames.REF_USERID+"="+UserID+"&"+HttpNames.SECURITYTOKEN+"="+AeSimpleMD5.SecurityTokenTimespent(UserID,SagID,DataID);
	}
	private static String getCreateSingle(int SagID) {
		// New-item URL for a form: SagID plus the NEW command, with no DataID.
		return paramSagStart(SagID)+COMMAND_NEW;
	}
	private static String getSyncList(int SagID) {
		// Sync URL for a form: SagID plus the SYNC command.
		return paramSagStart(SagID)+COMMAND_SYNC;
	}
	public static String getShowList(Command c) {
		return getShowList(c.SagID);
	}
	public static String getShowListAny(Command c) {
		// Unlike getShowList, this keeps the command the current request carries
		// (c.getHttpCommand()). Search, options and column-selector links built on it therefore
		// stay on the current view type.
		return paramSagStart(c.SagID)+PARAMSEPERATOR+HttpNames.COMMAND+"="+c.getHttpCommand();
	}
	public static String getShowList(int SagID) {
		return paramSagStart(SagID)+COMMAND_LIST;
	}
	public static String getShowListRAW(int SagID) {
		// Same list URL as getShowList(int), but joined with a bare "&" whatever the compliance
		// setting.
		return paramSagStart(SagID)+"&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_LIST;
	}
	private static String wrapStyle(String value,String styleName) {
		// Wraps text in a span with the given class. The pager uses it for entries that are not
		// links.
		return "<span class='"+styleName+"'>"+value+"</span>";
	}
	private static String wrapLink(String name,String link) {
		return "<a href='"+link+"'>"+name+"</a>";
	}
	private static String wrapLinkTitle(String name,String link,String tooltip) {
		return "<a href='"+link+"' title='"+tooltip+"'>"+name+"</a>";
	}
	private static String wrapLink(String name,String link,String ID) {
		return "<a href='"+link+"' id='"+ID+"'>"+name+"</a>";
	}
	public static String wrapLinkStyle(String name,String link,String styleClass) {
		return "<a href='"+link+"' class='"+styleClass+"'>"+name+"</a>";
	}
	public static String wrapLinkStylePopup(String name,String link,String styleClass) {
		return "<a href='"+link+"' class='"+styleClass+"' target='_blank'>"+name+"</a>";
	}
	private static String wrapLinkStyle(String name,String link,String styleClass,String ID) {
		return "<a href='"+link+"' class='"+styleClass+"' id='"+ID+"'>"+name+"</a>";
	}
	private static String wrapLinkPopup(String name,String link,boolean targetBlank,String ID) {
		// With targetBlank the link goes through wrapLinkMenuPopup, with the menu class and the
		// given ID. Otherwise a plain wrapLink is returned, and ID is not used.
		if (targetBlank) {return wrapLinkMenuPopup(name,link,ID);} else {return 	wrapLink(name,link);}
	}
	private static String wrapLinkPopup(String name,String link,boolean targetBlank) {
		// Both branches use the button-like class. targetBlank only decides whether
		// target='_blank' is added.
		String style="clickRecord btn btn-default";
		if (targetBlank) {return wrapLinkStylePopup(name,link,style);} else {return wrapLinkStyle(name,link,style);}
	}
	public static String wrapLinkMenu(String name,String link,String ID) {
		return wrapLinkStyle(name,link,StyleNames.MENU_ITEM,ID);
	}
	public static String wrapLinkMenuPlus(String name,String link,String ID) {
		return wrapLinkStyle(name,link,StyleNames.MENU_ITEM_PLUS,ID);
	}
	private static String wrapLinkMenuPopup(String name,String link,String ID) {
		// When renderLinksCompliant is set, the popup gets an empty href and opens the URL through
		// window.open in onclick. Otherwise it uses target='_blank'. The Plus variant and the
		// variant without an id follow the same rule.
		if (Policy.renderLinksCompliant) {
			return linkWithWindowOpen(name,link,ID);
		} else {
			return "<a href='"+link+"' class='"+StyleNames.MENU_ITEM+"' target='_blank' id='"+ID+"'>"+name+"</a>";
		}
	}
	private static String wrapLinkMenuPopupPlus(String name,String link,String ID) {
		if (Policy.renderLinksCompliant) {
			return linkWithWindowOpenPlus(name,link,ID);
		} else {
			return "<a href='"+link+"' class='"+StyleNames.MENU_ITEM_PLUS+"' target='_blank' id='"+ID+"'>"+name+"</a>";
		}
	}
	private static String wrapLinkMenuPopup(String name,String link) {
		if (Policy.renderLinksCompliant) {
			return linkWithWindowOpen(name,link);
		} else {
			return "<a href='"+link+"' class='"+StyleNames.MENU_ITEM+"' target='_blank'>"+name+"</a>";
		}
	}
	private static String wrapLinkMenuScriptFunction(String name,String code,String ID) {
		// Script-only anchor. href is '#', and onclick runs the code and then returns false, so
		// the browser does not jump to '#'. The code sits inside a double-quoted attribute, so it
		// must not contain double quotes.
		return "<a href='#' class='"+StyleNames.MENU_ITEM+"' onclick=\"javascript:"+code+";return false;\" class='"+StyleNames.MENU_ITEM+"' id='"+ID+"' >"+name+"</a>";
	}
	private static String wrapLinkMenuPersonal(String name,String link,String ID) {
		// Personal-area links open in the inline window section "Personal". The Plus variant
		// differs only in its class.
		return wrapLinkInlineWindow (name,link,ID,StyleNames.MENU_ITEM,"Personal");
	}
	private static String wrapLinkMenuPersonalPlus(String name,String link,String ID) {
		return wrapLinkInlineWindow (name,link,ID,StyleNames.MENU_ITEM_PLUS,"Personal");
	}
	private static String wrapLinkInlineWindow(String name,String link,String ID,String className,String section) {
		// href keeps the real link, so the anchor still navigates when scripts are off. onclick
		// opens the link with openWindowUrl(section, link) and returns false to cancel normal
		// navigation. Both values sit in single-quoted JS strings, so fileSecureDownloadLink
		// passes its section title through escapeJsString first.
		return "<a href='"+link+"' class='"+className+"' onclick=\"javascript:openWindowUrl('"+section+"','"+link+"');return false;\" id='"+ID+"' >"+name+"</a>";
	}
	private static String wrapLinkAjaxWindow(String name, String link, String ID, String section) {
		// Same pattern as wrapLinkInlineWindow, but calls loadWindowUrl and always uses the menu
		// class.
		return "<a href='"+link+"' class='"+StyleNames.MENU_ITEM+"' onclick=\"javascript:loadWindowUrl('"+section+"','"+link+"');return false;\" id='"+ID+"' >"+name+"</a>";
	}
	private static String linkWithWindowOpen(String name,String link,String ID) {
		// The empty href means navigation happens only through window.open in the onclick handler.
		// The return false keeps the current page from reloading.
		return "<a href='' class='"+StyleNames.MENU_ITEM+"' onclick=\"javascript:window.open('"+link+"');return false;\" id='"+ID+"' >"+name+"</a>";
	}
	private static String linkWithWindowOpenPlus(String name,String link,String ID) {
		return "<a href='' class='"+StyleNames.MENU_ITEM_PLUS+"' onclick=\"javascript:window.open('"+link+"');return false;\" id='"+ID+"' >"+name+"</a>";
	}
	private static String linkWithWindowOpen(String name,String link) {
		return "<a href='' class='"+StyleNames.MENU_ITEM+"' onclick=\"javascript:window.open('"+link+"');return false;\">"+name+"</a>";
	}
	public static String getMenuSeperator(Command c) {
		// Separator text comes from the command's style, followed by a space so menu items do not
		// run together.
		return "<span class='"+StyleNames.MENU_ITEM+"'>"+c.style.MenuSeperator+"</span> ";
	}
	public static String getLogout(Command c) {
		// Logout goes to the login servlet with LOGOUT=1, without any SagID context.
		return wrapLinkMenu(c.style.MenuLogout,HttpNames.SERVLET_LOGIN+"?"+HttpNames.LOGOUT+"=1",ElementId.menuLogout);
	}
	public static String getFlowAnalyser(int UserID,Command c) {
		// The time is read once, so all three analyser links carry the same TIMESTAMP and
		// SECURITYTEST values.
		long time=System.currentTimeMillis();
		// Without olapUseSingleSignon the params are empty, and the links are the bare OLAP
		// servlet URLs. With it, UserID, the timestamp and an AeSimpleMD5.SecurityOLAP token over
		// user, time and Policy.ssoCryptoTokenSecret are appended.
		String params=(!Policy.olapUseSingleSignon) ? "" :
			(param(HttpNames.REF_USERID,UserID)+
			param(HttpNames.TIMESTAMP,""+time)+
			param(HttpNames.SECURITYTEST,AeSimpleMD5.SecurityOLAP(UserID, time, Policy.ssoCryptoTokenSecret)));
		// Three Plus popup menu links share the same params, and each is followed by a space.
		return wrapLinkMenuPopupPlus(c.style.MenuOlapActivity,Policy.olapEngineFolderURL+HttpNames.SERVLET_OLAP_ACTIVITY+params,ElementId.menuAnalyserActivity)+" "+
		wrapLinkMenuPopupPlus(c.style.MenuOlapFlowtotal,Policy.olapEngineFolderURL+HttpNames.SERVLET_OLAP_FLOWTOTAL+params,ElementId.menuAnalyserFlowtotal)+" "+
		wrapLinkMenuPopupPlus(c.style.MenuOlapFlowsteps,Policy.olapEngineFolderURL+HttpNames.SERVLET_OLAP_FLOWSTEPS+params,ElementId.menuAnalyserFlowsteps)+(" ");
	}
	public static String getSolutionAggregateView(Command c) {
		return wrapLinkMenu(c.style.MenuAllTables,getShowList(1),ElementId.menuAllItems);
	}
	public static String getMasterLinkSimple(Command c,Security s) {
		// When Policy.mainRedirect is on, the main-menu link goes to Policy.mainRedirectUrl
		// instead of the main servlet.
		String url=(Policy.mainRedirect) ? Policy.mainRedirectUrl : HttpNames.SERVLET_MAIN;
		return wrapLinkMenu(c.style.MenuMasterList,url,ElementId.menuMainMenu);
	}
	public static String getMasterLink(Command c,Security s) {
		// The extra index link (COMMAND_INDEX) is added when the dashboard is the main page, when
		// main redirects, or when the Security object reports a custom main page. Otherwise only
		// the simple master link is returned.
		if (Policy.dashboardMain || Policy.mainRedirect || s.hasCustomMain()) {
			return getMasterLinkSimple(c,s)+wrapLinkMenu(c.style.MenuMasterListIndex,"?"+HttpNames.COMMAND+"="+HttpNames.COMMAND_INDEX,ElementId.menuMainMenuIndex);
		} else {
			return getMasterLinkSimple(c,s);
		}
	}
	public static String getListSelectors(Command c,boolean allowTask,boolean allowFile,boolean allowName,boolean allowMail) {
		// Returns "" at once when no list type is allowed. The non-short-circuit & on booleans
		// evaluates all four flags but gives the same result as &&.
		if (!allowTask & !allowFile & !allowName & !allowMail) {return "";}
		StringBuilder items=new StringBuilder();
		// skip the list that the current command already shows
		if (allowFile && c.COMMAND!=Command.COMMAND_FILE) {items.append(getFileList(c));}
		// Output order is always files, names, tasks, then mails, whatever order the flags are
		// passed in.
		if (allowName && c.COMMAND!=Command.COMMAND_NAME) {items.append(getNameList(c));}
		if (allowTask && c.COMMAND!=Command.COMMAND_TASK) {items.append(getTaskList(c));}
		if (allowMail && c.COMMAND!=Command.COMMAND_MAIL) {items.append(getMailList(c));}
		return items.toString();
	}
	public static String getListLink(Command c,int SagID) {
		return wrapLinkMenu(c.style.MenuShowList,getShowList(SagID),ElementId.menuShowList);
	}
	public static String getListLinkPopup(Command c,int SagID) {
		return wrapLinkMenuPopup(c.style.MenuShowList,getShowList(SagID),ElementId.menuShowList);
	}
	public static String getListLinkPopupDescrete(Command c,int SagID) {
		// Plain anchor with no class or id that always uses target='_blank', whatever the
		// renderLinksCompliant setting.
		return "<a href='"+(getShowList(SagID))+"' target='_blank'>"+c.style.MenuShowList+"</a>";
	}
	public static String getTaskList(Command c) {
		// The linked task, file, name and mail lists all use the Plus menu class and the current
		// SagID, and differ only in their command fragment.
		return wrapLinkMenuPlus(c.style.MenuLinkedTasks,paramSagStart(c.SagID)+COMMAND_TASK,ElementId.menuTaskList);
	}
	public static String getFileList(Command c) {
		return wrapLinkMenuPlus(c.style.MenuLinkedFiles,paramSagStart(c.SagID)+COMMAND_FILE,ElementId.menuFileList);
	}
	public static String getNameList(Command c) {
		return wrapLinkMenuPlus(c.style.MenuLinkedNames,paramSagStart(c.SagID)+COMMAND_NAME,ElementId.menuNameList);
	}
	public static String getMailList(Command c) {
		return wrapLinkMenuPlus(c.style.MenuLinkedMails,paramSagStart(c.SagID)+COMMAND_MAIL,ElementId.menuMailList);
	}
	public static String getListLink(String icon,int SagID,String tip) {
		return wrapLinkTitle(icon,getShowList(SagID),tip);
	}
	public static String getSyncLink(Command c,int SagID) {
		// Sync link with no class and no id.
		return wrapLink(c.style.MenuSynchronizeList,getSyncList(SagID));
	}
	public static String getCreateLink(Command c,int SagID) {
		return wrapLinkMenu(c.style.ButtonCreate,getCreateSingle(SagID),ElementId.menuCreateItem);
	}
	public static String getCreateLinkPopup(Command c,int SagID) {
		return wrapLinkMenuPopup(c.style.ButtonCreate,getCreateSingle(SagID),ElementId.menuCreateItem);
	}
	public static String getCreateLinkMany(Command c,int SagID) {
		// Plain anchor with no id. getCreateLink, by contrast, always sets
		// ElementId.menuCreateItem.
		return wrapLink(c.style.ButtonCreate,getCreateSingle(SagID));
	}
	public static String getAccessLogLink(Command c,int SagID,int DataID) {
		// Log links open as Plus popups for the given SagID and DataID, each with its own LOG
		// command.
		return wrapLinkMenuPopupPlus(c.style.MenuItemAccessLog,paramSagStart(SagID,DataID)+COMMAND_ACCESS,ElementId.menuAccessLog);
	}
	public static String getRevisionLogLink(Command c,int SagID,int DataID) {
		return wrapLinkMenuPopupPlus(c.style.MenuItemRevisionLog,paramSagStart(SagID,DataID)+COMMAND_REVISION,ElementId.menuRevisionLog);
	}
	public static String getRevisionLogLink(String revisionNumber,Command c) {
		// Uses the given revision number as the link text, and points at the revision log of the
		// current item.
		return wrapLinkMenuPopupPlus(revisionNumber,paramSagStart(c.SagID,c.DataID)+COMMAND_REVISION,ElementId.menuRevisionLog);
	}
	public static String getTimelineLogLink(Command c,int SagID,int DataID) {
		return wrapLinkMenuPopupPlus(c.style.MenuItemTimelineLog,paramSagStart(SagID,DataID)+COMMAND_TIMELINE,ElementId.menuTimelineLog);
	}
	public static String getMeasureLogLink(Command c,int SagID,int DataID) {
		return wrapLinkMenuPopupPlus(c.style.MenuItemMeasureLog,paramSagStart(SagID,DataID)+COMMAND_MEASURE,ElementId.menuMeasureLog);
	}
	public static String getStatusLogLink(Command c,int SagID,int DataID) {
		return wrapLinkMenuPopupPlus(c.style.MenuItemStatusLog,paramSagStart(SagID,DataID)+COMMAND_STATUS,ElementId.menuStatusLog);
	}
	public static String getNotificationWarning(Command c,int UserID) {
		// Emits the alert only when the policy enables it and UserOnlineList reports a
		// notification for this user, and returns "" otherwise. The output starts with the
		// separator text, so it can follow other menu items directly.
		if (Policy.userOnlineAlertOnNewNotification && UserOnlineList.getNotificationForUser(UserID)) {
			return c.style.MenuSeperator+wrapLinkMenuPersonal(c.style.MenuNotificationAlert,HttpNames.SERVLET_EXTERNAL_NOTIFIY,ElementId.menuNewNotification);
		} else {
			return "";
		}
	}
	public static String  getAreaUserProfile(Command c) {
		// Personal-area links append the current SagID and DataID, as a query start, to their
		// servlet path.
		return wrapLinkMenuPersonal(c.style.MenuProfile,HttpNames.SERVLET_EXTERNAL_PROFILE+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaProfile);
	}
	public static String getAreaUserNotify(Command c) {
		return wrapLinkMenuPersonalPlus(c.style.MenuNotificationList,HttpNames.SERVLET_EXTERNAL_NOTIFIY+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaNotifications);
	}
	public static String getAreaUserNotepad(Command c) {
		return wrapLinkMenuPersonalPlus(c.style.MenuNotepad,HttpNames.SERVLET_EXTERNAL_VIEWS+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaNotepad);
	}
	public static String getAreaUserFlagList(Command c) {
		return wrapLinkMenuPersonal(c.style.MenuFlag,HttpNames.SERVLET_EXTERNAL_FLAGLIST+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaFlags);
	}
	public static String getAreaUserFlagItem(Command c) {
		return wrapLinkMenuPersonal(c.style.MenuFlagAdd,HttpNames.SERVLET_EXTERNAL_FLAGITEM+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaAddFlag);
	}
	public static String getAreaUserMessageList(Command c) {
		return wrapLinkMenuPersonalPlus(c.style.MessageList,HttpNames.SERVLET_EXTERNAL_MESSAGELIST+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaMessageList);
	}
	public static String getAreaUserMessageItem(Command c) {
		return wrapLinkMenuPersonalPlus(c.style.MessageItem,HttpNames.SERVLET_EXTERNAL_MESSAGEITEM+paramSagStart(c.SagID,c.DataID),ElementId.menuAreaMessageItem);
	}
	public static String getFlowDiagram(Command c) {
		// Flow-diagram popup for the whole form. Only SagID is passed.
		return wrapLinkMenuPopupPlus(c.style.MenuFlowdiagram,HttpNames.SERVLET_EXTERNAL_DIAGRAM+paramSagStart(c.SagID),ElementId.menuFlowDiagram);
	}
	public static String getFlowDiagramInput(Command c) {
		String link=HttpNames.SERVLET_EXTERNAL_DIAGRAM+paramSagStart(c.SagID);
		// Uses the input-addon class instead of a menu class, and always opens in a new window.
		return "<a href='"+link+"' class='"+StyleNames.FORM_INPUT_ADDON+"' target='_blank' id='"+ElementId.menuFlowDiagram+"'>"+c.style.MenuFlowdiagram+"</a>";
	}
	public static String getFormDesigner(Command c) {
		return wrapLinkMenuPopup(c.style.MenuDesigner,HttpNames.SERVLET_EXTERNAL_DESIGNER,ElementId.menuDesigner);
	}
	public static String getAdminService(Command c) {
		return wrapLinkMenuPopupPlus(c.style.MenuServices,HttpNames.SERVLET_SERVICE,ElementId.menuServices);
	}
	public static String getUserCloning(Command c) {
		// The cloning URL is used exactly as it appears in Policy.
		return wrapLinkMenu(c.style.MenuUserClone,Policy.serviceUserCloningURL,ElementId.menuUserCloning);
	}
	public static String getMenuShowHidden(Command c) {
		// MENU_SHOW_HIDDEN is added as a bare parameter name with no "=value".
		return wrapLinkMenuPlus(c.style.HiddenModeOn,HttpNames.SERVLET_MAIN+"?"+HttpNames.MENU_SHOW_HIDDEN,ElementId.menuShowHidden);
	}
	public static String getDashboardUrl(int dashboardId) {
		// Dashboard URL. The command comes first, and DASHBOARDID is appended through param.
		return "?"+HttpNames.COMMAND+"="+HttpNames.COMMAND_BOARD+param(HttpNames.DASHBOARDID,dashboardId);
	}
	public static String getExportLinkWord(Command c) {
		// By default the item is exported as a document through the show command.
		String link=getShowSingle(c)+FORMAT_DOCUMENT;
		try {
			// When the definition has an item export template, the link switches to the export
			// command with the default template id. Any exception from getDefinition or its fields
			// is ignored, and the default link is kept.
			if (c.getDefinition().hasItemExportTemplate) {
				link=paramSagStart(c.SagID,c.DataID)+COMMAND_EXPORT+PARAMSEPERATOR+HttpNames.TEMPLATEID+"="+c.getDefinition().defaultItemExportTemplateID;
			}
		}
		catch (Exception e) {
		}
		return wrapLinkMenuPlus(c.style.MenuExportWord,link,ElementId.menuExportWord);
	}
	public static String getExportLinkWordOO(Command c) {
		String link=getShowSingle(c)+FORMAT_DOCUMENT_OO;
		// The OO variant uses a literal id string instead of an ElementId constant.
		return wrapLinkMenu(c.style.MenuExportWord,link,"menuExportWordOO");
	}
	public static String getExportLinkExcel(Command c,boolean isAdmin) {
		// When neither the show-all-fields nor the show-all-records policy applies, a direct
		// spreadsheet link is returned. Otherwise the user first picks the export in a dialog.
		if (!Policy.doListShowAllFields && !Policy.doListShowAllRecords) {
			String link=getShowList(c)+FORMAT_SPREADSHEET;
			return wrapLinkMenu(c.style.MenuExportExcel,link,ElementId.menuExportXL);
		} else {
			// Changes the command: it sets requireScriptWindowHelper before emitting a call to
			// openWindowContent.
			c.requireScriptWindowHelper=true;
			// The dialog HTML from ElementDialog.csvExportSelection is placed inside a
			// single-quoted JS string, which itself sits in a double-quoted onclick attribute.
			String script="openWindowContent('Choose export','"+ElementDialog.csvExportSelection(c,isAdmin)+"')";
			return "<a href=\"\" id=\"menuExportXL\" class='"+StyleNames.MENU_ITEM+"' onclick=\"javascript:"+script+";"+"return false;\">"+c.style.MenuExportExcel+"</a>";
		}
	}
	public static String getImportLinkCSV(Command c) {
		// The import window URL carries only SagID and opens through openWindowUrl. The empty href
		// and the return false keep the page from navigating.
		String script="openWindowUrl('Import CSV data','"+HttpNames.SERVLET_FILEIMPORT+"?"+HttpNames.REF_SAGID+"="+c.SagID+"')";
		return "<a href=\"\" id=\"menuImportCSV\" class='"+StyleNames.MENU_ITEM_PLUS+"' onclick=\"javascript:"+script+";"+"return false;\">"+c.style.MenuImportCSV+"</a>";
	}
	public static String getExportLinkExcelOO(Command c) {
		String link=getShowList(c)+FORMAT_SPREADSHEET_OO;
		// The label comes from the language texts, not from style.
		return wrapLinkMenu(c.language.ButtonSpreadsheetExport,link,"menuExportXLOO");
	}
	public static String getExportXml(Command c) {
	    // XML export of the current item, built on the show URL.
	    String link=getShowSingle(c)+FORMAT_XMLDATA;
	    return wrapLinkMenuPlus(c.style.MenuExportXML,link,ElementId.menuExportXML);
	}
	public static String getExportXmlRaw(Command c) {
		String link=getShowSingle(c)+FORMAT_XMLRAW;
		return wrapLinkMenuPlus(c.style.MenuExportXML,link,"menuExportXMLRAW");
	}
	public static String getExportPrintList(Command c) {
		// The print views are the same list or item URL with HIDELINKS=1 added.
		String link=getShowList(c)+HIDELINKS;
		return wrapLinkMenuPlus(c.style.MenuViewPrint,link,ElementId.menuExportPrint);
	}
	public static String getExportPrintItem(Command c) {
		String link=getShowSingle(c)+HIDELINKS;
		return wrapLinkMenuPlus(c.style.MenuViewPrint,link,ElementId.menuExportPrint);
	}
	public static String getCreateFromParentLink(String name,int SagID,String ParentFieldName,int ParentDataID,boolean isQuestionaireMode) {
		// targetBlank is always true here, so the link takes the wrapLinkMenuPopup path with the
		// sub-item id.
		return wrapLinkPopup(name,getCreateFromParentURL(SagID, ParentFieldName, ParentDataID, isQuestionaireMode),true,ElementId.menuCreateSubItem);
	}
	public static String getCreateFromParentButton(String name,int SagID,String ParentFieldName,int ParentDataID,boolean isQuestionaireMode) {
		return wrapCodeunitButton (name,getCreateFromParentURL(SagID, ParentFieldName, ParentDataID, isQuestionaireMode),"_blank");
	}
	private static String getCreateFromParentURL(int SagID,String ParentFieldName,int ParentDataID,boolean isQuestionaireMode) {
		// Builds the prefilled field name DATA_PREFIX + ParentFieldName + NEW_POSTFIX and sets it
		// to the parent DataID, so parent 345 gives "=345". SUBFORM_SESSION=1 is always added.
		// Questionnaire mode also adds STEP_WANTED=1, and other modes add nothing.
		String parentFieldName=HttpNames.DATA_PREFIX+ParentFieldName+HttpNames.NEW_POSTFIX;
		String stepNumber=isQuestionaireMode ? param(HttpNames.STEP_WANTED,"1") : "";
		return getCreateSingle(SagID)+param(parentFieldName,ParentDataID)+param(HttpNames.SUBFORM_SESSION,1)+stepNumber;
	}
	public static String getCreateFromSharedParentLink(String name,int SagID,String ParentFieldName,int ParentSagID,int ParentDataID) {
		return wrapLinkPopup(name,getCreateFromSharedParentURL(SagID, ParentFieldName, ParentSagID, ParentDataID),true,ElementId.menuCreateSubItem);
	}
	public static String getCreateFromSharedParentButton(String name,int SagID,String ParentFieldName,int ParentSagID,int ParentDataID) {
		return wrapCodeunitButton (name,getCreateFromSharedParentURL(SagID, ParentFieldName, ParentSagID, ParentDataID),"_blank");
	}
	private static String getCreateFromSharedParentURL(int SagID,String ParentFieldName,int ParentSagID,int ParentDataID) {
		String parentFieldName=HttpNames.DATA_PREFIX+ParentFieldName+HttpNames.NEW_POSTFIX;
		// The shared-parent value packs both ids into "SagID@DataID", so ParentSagID 12 with
		// ParentDataID 345 gives "12@345". No step parameter is added here.
		String parentReference=ParentSagID+"@"+ParentDataID;
		return getCreateSingle(SagID)+param(parentFieldName,parentReference)+param(HttpNames.SUBFORM_SESSION,1);
	}
	public static String getDataEditRAW(int SagID,int DataID) {
		// Edit query with bare ampersands, for callers that do not put it in HTML.
		return paramSagStartUnencoded(SagID,DataID)+"&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_EDIT;
	}
	public static String getDataEditLink(String name,int SagID,int DataID) {
		return wrapLink(name,paramSagStart(SagID,DataID)+COMMAND_EDIT,ElementId.menuItemEdit);
	}
	public static String getDataEditLinkMenu(String name,int SagID,int DataID) {
		return wrapLinkMenu(name,paramSagStart(SagID,DataID)+COMMAND_EDIT,ElementId.menuItemEdit);
	}
	public static String getDataEditQuestionaireLink(String name,int SagID,int DataID) {
		return wrapLinkMenu(name,paramSagStart(SagID,DataID)+QUESTIONAIRE,ElementId.menuItemFill);
	}
	public static String getDataEditQuestionaireLink(String name,int SagID,int DataID,int stepNumber) {
		// Replaces every "0" character in QUESTIONAIRE with stepNumber. For example, 3 turns the
		// trailing "=0" into "=3".
		return wrapLink(name,paramSagStart(SagID,DataID)+QUESTIONAIRE.replace("0",""+stepNumber),ElementId.menuItemFill);
	}
	public static String getDataEditRedirect(int SagID,long DataID) {
		// DataID is narrowed to int to fit paramSagStartUnencoded. The result starts with the main
		// servlet path and uses bare ampersands.
		return HttpNames.SERVLET_MAIN+paramSagStartUnencoded(SagID,(int)DataID)+"&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_EDIT;
	}
	public static String getDataShowLink(String name,int SagID,int DataID) {
		return wrapLink(name,paramSagStart(SagID,DataID)+COMMAND_SHOW,ElementId.menuItemShow);
	}
	public static String getDataShowLinkCanonical(Command c) {
		// Absolute show URL, built by putting ServletURL.getServerMainUrl() in front of the
		// relative query.
		return ServletURL.getServerMainUrl()+paramSagStart(c.SagID,c.DataID)+COMMAND_SHOW;
	}
	public static String getDataShowLinkMenu(String name,int SagID,int DataID) {
		return wrapLinkMenuPlus(name,paramSagStart(SagID,DataID)+COMMAND_SHOW,ElementId.menuItemShow);
	}
	public static String getDataShowLinkStyle(String name,int SagID,int DataID,String style) {
		return wrapLinkStyle(name,paramSagStart(SagID,DataID)+COMMAND_SHOW,style);
	}
	public static String getDataShowRedirect(int SagID,long DataID) {
		// Same narrowing as getDataEditRedirect, but relative, with no servlet path.
		return paramSagStartUnencoded(SagID,(int)DataID)+"&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_SHOW;
	}
	/**
	 * Built once at class load, after PARAMSEPERATOR, which precedes it in the file. The value is
	 * the separator plus SUBFORM_SESSION=1.
	 */
	static String flagSubform=param(HttpNames.SUBFORM_SESSION,1);
	public static String getDataEditLinkList(String name,int SagID,int DataID,boolean popupLink) {
		// Only popup edit links carry the subform flag. getDataShowLinkList never adds it.
		String addonParams=popupLink ? flagSubform : "";
		return wrapLinkPopup(name,paramSagStart(SagID,DataID)+COMMAND_EDIT+addonParams,popupLink);
	}
	public static String getDataShowLinkList(String name,int SagID,int DataID,boolean popupLink) {
		return wrapLinkPopup(name,paramSagStart(SagID,DataID)+COMMAND_SHOW,popupLink);
	}
	public static String getDataEditLinkListPopupStepping(String name,int SagID,int DataID) {
		// Always a popup. It carries the subform flag and starts the edit at STEP_WANTED=1.
		return wrapLinkPopup(name,paramSagStart(SagID,DataID)+COMMAND_EDIT+flagSubform+param(HttpNames.STEP_WANTED,"1"),true);
	}
	public static String getClientValueCopy(Command c) {
		// Copy and paste run client script functions, passing the localized alert text as a
		// single-quoted JS argument.
		return wrapLinkMenuScriptFunction(c.style.MenuItemCopy,"tsFormValueCopy('"+c.language.AlertValueCopied+"')",ElementId.menuItemCopy);
	}
	public static String getClientValuePaste(Command c) {
		return wrapLinkMenuScriptFunction(c.style.MenuItemPaste,"tsFormValuePaste('"+c.language.AlertValuePasted+"')",ElementId.menuItemPaste);
	}
	public static String getDeletePresentRecord(Command c) {
		// The delete script gets the confirmation text and the definition's DeletedStatusID.
		// getDefinition is called here without the try used in getExportLinkWord.
		return wrapLinkMenuScriptFunction(c.style.MenuItemDelete,"tsFormDeleteRecord('"+c.language.DeleteConfirm+"',"+c.getDefinition().DeletedStatusID+")",ElementId.menuItemDelete);
	}
	public static String getSearchLink(Command c) {
		// All three search links share the base from getShowListAny and differ only in the
		// fragment appended.
		String link=getShowListAny(c);
		return
			wrapLinkMenu(c.style.ButtonSearch,link+SEARCH,ElementId.menuWindowSearch)+
			wrapLinkMenu(c.style.ButtonSearchAdvanced,link+SEARCHADVANCED,ElementId.menuWindowSearchAdvanced)+
			wrapLinkMenu(c.style.MenuSearchClear,link+SEARCHCLEAR,ElementId.menuSearchClear);
	}
	public static String getColumnSelector(Command c,String cssClass) {
		return wrapLinkStyle(c.style.ButtonFieldSelector,getShowListAny(c)+FIELDSELECTOR,cssClass);
	}
	public static String getOptionsLink(Command c) {
		return wrapLinkMenu(c.style.ButtonView,getShowListAny(c)+OPTIONS,ElementId.menuWindowViews);
	}
	public static String getListWithParameters(Command c,String paramlist) {
		return getShowListAny(c)+paramlist;
	}
	public static String getHiddenModeLink(Command c) {
		// Toggles the mode. In hidden mode the icon is the Off icon and the link sets
		// LIST_ARCHIVED=false. Otherwise the link shows the On icon and sets true.
		String icon=c.listHiddenMode ? c.style.HiddenModeOff : c.style.HiddenModeOn;
		String show=c.listHiddenMode ? HIDDENOFF : HIDDENON;
		return wrapLinkMenuPlus(icon,getShowList(c)+show,ElementId.menuToggleHiddenMode);
	}
	public static String getStatisticsLink(Command c) {
		// Marks the command as needing the window helper script, because the link below calls
		// openWindowContent.
		c.requireScriptWindowHelper = true;
		StringBuilder options=new StringBuilder();
		// Clicking copies the hidden div's innerHTML into openWindowContent. The menu markup is
		// therefore emitted once, hidden, and shown on demand.
		String script="openWindowContent('"+c.language.Statistics+"',document.getElementById('"+(ElementId.statisticsList)+"').innerHTML);return false;";
		options.append("<a class='"+(StyleNames.MENU_ITEM_PLUS)+"' id='"+(ElementId.menuStatisticTest)+"' href='' onclick=\""+script+"\">"+c.style.MenuStatTests+"</a>");
		// Generate the menu
		options.append("<div id='"+(ElementId.statisticsList)+"' class='"+StyleNames.MENU_POPUP+"' style='display: none;'>");
		options.append(getStatisticsLine(c.SagID,COMMAND_STAV,c.language.HeaderStatVars));
		options.append(getStatisticsLine(c.SagID,COMMAND_STAC,c.language.HeaderStatCategory));
		options.append(getStatisticsLine(c.SagID,COMMAND_STAT,c.language.HeaderStatTest));
		options.append(getStatisticsLine(c.SagID,COMMAND_DIST,c.language.HeaderDistribution));
		options.append(getStatisticsLine(c.SagID,COMMAND_STAF,c.language.HeaderStatFischer));
		options.append(getStatisticsLine(c.SagID,COMMAND_STAA,c.language.HeaderStatAnova));
		options.append(getStatisticsLine(c.SagID,COMMAND_STAS,c.language.HeaderStatXY));
		// With Policy.useGoogleChart the run-chart entry is offered, and otherwise the Pareto
		// entry. The menu always holds nine entries.
		if (Policy.useGoogleChart) {
			options.append(getStatisticsLine(c.SagID,COMMAND_STAR,c.language.HeaderStatRunchart));
		} else {
			options.append(getStatisticsLine(c.SagID,COMMAND_STAP,c.language.HeaderStatPareto));
		}
		options.append(getStatisticsLine(c.SagID,COMMAND_TIFF,c.language.HeaderStatPeriod));
		options.append("</div> ");				   // end popup menu
		return options.toString();
	}
	private static String getStatisticsLine(int SagID,String command,String title) {
		// The command fragment already starts with a separator, so it follows the SagID value
		// directly.
		return "<p><a href='?"+HttpNames.REF_SAGID+"="+SagID+command+"'>"+title+"</a></p>";
	}
	public static String getSpacialMapLink(Command c) {
		return wrapLinkMenuPlus(c.style.MenuSpatialMap,paramSagStart(c.SagID)+COMMAND_MAPS,ElementId.menuSpatialMap);
	}
	public static String getHeatmapLink(Command c) {
		return wrapLinkMenuPlus(c.style.MenuHeatmap,paramSagStart(c.SagID)+COMMAND_HEAT,ElementId.menuHeatmap);
	}
	public static String getGanttChartLink(Command c) {
		return wrapLinkMenuPlus(c.style.MenuGantChart,paramSagStart(c.SagID)+COMMAND_GANT,ElementId.menuGanttChart);
	}
	public static String getCalendarLink(Command c) {
		return wrapLinkMenuPlus(c.style.FieldCalendar,paramSagStart(c.SagID)+COMMAND_CALM,ElementId.menuCalendar);
	}
	public static String getCalendarQuicksearchLink(String title,int SagID,String field) {
		// Calendar view restricted to one field through CALENDAR_FIELD, with the calendar menu id.
		String url=paramSagStart(SagID)+COMMAND_CALM+param(HttpNames.CALENDAR_FIELD,field);
		return wrapLink(title,url,ElementId.menuCalendar);
	}
	public static String getXtabulateLink(Command c) {
		// Pivot, run-chart and status-history links append their command fragment to the list URL
		// for c.SagID.
		return wrapLinkMenuPlus(c.style.MenuStatPivot,getShowList(c)+COMMAND_XTAB,ElementId.menuCrossTabulate);
	}
	public static String getRunchartLink(Command c) {
		return wrapLinkMenuPlus(c.style.SearchGroupByColumnDot,getShowList(c)+COMMAND_TIME,ElementId.menuRunCharts);
	}
	public static String getStatusHistoryLink(Command c) {
		return wrapLinkMenuPlus(c.style.MenuStatusHistory,getShowList(c)+COMMAND_OPEN,ElementId.menuStatusHistory);
	}
	public static String getDeleteParameter(int SagID,int nr,Command c) {
		// Removes query condition number nr from the current list through QUERY_DELETE. The
		// trailing space separates consecutive remove links.
		return wrapLink(c.style.ButtonSearchRemove,getShowList(c)+param(HttpNames.QUERY_DELETE,nr))+" ";
	}
	public static String getShowAllFields(Command c) {
		return wrapLink(c.style.MenuViewAllFields,getShowList(c)+SHOWALL);
	}
	public static String getGroupByColumn(Command c,String fieldName,boolean isGroupable) {
		// Non-groupable columns get "". Groupable ones get a bar-format sums link.
		if (isGroupable) {
			return groupByValue(c.SagID,fieldName,"bar",c.style.ChartBarRows,ElementId.menuStatisticsBar);
		} else {
			return "";
		}
	}
	public static String groupByValue(int SagID,String fieldName,String format,String icon,String cssClass) {
		// The group-by link uses the SUMS command with the field and the format, for example "bar"
		// from getGroupByColumn. cssClass becomes the class attribute, icon the link text, and a
		// space follows the anchor.
		String src=paramSagStart(SagID)+param(HttpNames.COMMAND,HttpNames.COMMAND_SUMS)+param(HttpNames.QUERY_GROUPBY,fieldName)+param(HttpNames.QUERY_GROUPBY_FORMAT,format);
		return "<a href='"+src+"' class='"+cssClass+"'>"+icon+"</a> ";
	}
	public static String sortLink(int SagID,String FieldName,String DisplayName) {
		// Sort link on the list with SORT_AZ=FieldName, using the default FIELD_SORT class. The
		// overload below takes the class from the caller.
		return wrapLinkStyle(DisplayName,getShowList(SagID)+param(HttpNames.SORT_AZ,FieldName),StyleNames.FIELD_SORT);
	}
	public static String sortLink(int SagID,String FieldName,String DisplayName,String cssClass) {
		return wrapLinkStyle(DisplayName,getShowList(SagID)+param(HttpNames.SORT_AZ,FieldName),cssClass);
	}
	public static String groupLink(int SagID,String FieldName,String DisplayName,String cssClass) {
		// Group link on the list with GROUP_AZ=FieldName and the caller's class.
		return wrapLinkStyle(DisplayName,getShowList(SagID)+param(HttpNames.GROUP_AZ,FieldName),cssClass);
	}
	public static String filterLink(int SagID,int FeltID,String icon,String title) {
		// The quick-filter URL uses bare "&" because it goes into a JS string.
		// loadWindowUrlInPlace also receives the anchor itself (this).
		String url=HttpNames.SERVLET_QUICKFILTER+"?"+HttpNames.REF_SAGID+"="+SagID+"&"+HttpNames.REF_FELTID+"="+FeltID;
		String js="loadWindowUrlInPlace('"+title+"','"+url+"',this);";
		return "<a href='' class='"+StyleNames.FIELD_FILTER+"' onclick=\"javascript:"+js+"return false;\">"+icon+"</a>";
	}
	public static String pageSize(int SagID,int pageSize) {
		// The link text is the page size itself, for example 50, and a space follows.
		return wrapLinkStyle(""+pageSize,getShowList(SagID)+param(HttpNames.PAGE_SIZE,pageSize),StyleNames.PAGER_SIZE)+" ";
	}
	public static String pageSelected(int pageNumber) {
		// The current page is shown as a styled span, not a link.
		return wrapStyle(""+pageNumber,StyleNames.PAGER_SELECTED);
	}
	public static String pageLink(int SagID,int pageNumber) {
		// Pages are numbered from 1 on screen, but PAGE_OFFSET is zero-based. Page 3 gives
		// PAGE_OFFSET=2, and page 1 gives 0.
		return wrapLinkStyle(""+pageNumber,getShowList(SagID)+param(HttpNames.PAGE_OFFSET,pageNumber-1),StyleNames.PAGER_LINK)+" ";
	}
	public static String pageLink(int SagID,int pageNumber,String icon) {
		return wrapLinkStyle(icon,getShowList(SagID)+param(HttpNames.PAGE_OFFSET,pageNumber-1),StyleNames.PAGER_LINK)+" ";
	}
	public static String pageLinkDisabled(String icon) {
		// A disabled pager entry is a span with the icon, followed by a space.
		return wrapStyle(icon,StyleNames.PAGER_LINK_DISABLED)+" ";
	}
	public static String generateFile(Command c,int FeltID,int TemplateID) {
		// Combines the style icon and the language text as the label. The menu id is empty.
		return wrapLinkMenu(c.style.FieldFileGenerate+" "+c.language.GenerateDocumentText,getSaveOutput(c,FeltID)+param(HttpNames.TEMPLATEID,TemplateID),"");
	}
	public static String fileSecureDownloadLink(int SagID,int DataID,int FieldID,String FileID,String filnavn) {
		// Passing version 0 means no version-history link is added.
		return fileSecureDownloadLink(SagID, DataID, FieldID, FileID, filnavn, 0);
	}
	
	public static String fileSecureDownloadLink(int SagID, int DataID, int FieldID, String FileID, String filnavn, int version) {
 		// The token is computed from FileID, SagID, DataID and FieldID, the same four values
 		// placed as parameters in the URL.
 		String security=AeSimpleMD5.SecurityToken(FileID,SagID,DataID,FieldID);
		String url=HttpNames.SERVLET_DOWNLOAD+paramFileStart(FileID)+param(HttpNames.REF_SAGID,SagID)+param(HttpNames.REF_DATAID,DataID)+param(HttpNames.REF_FIELDID,FieldID)+param(HttpNames.SECURITYTOKEN,security);
		String versionLink = "";
		// Adds the history link only when version is above 1. Version 3 renders " [3]", linking to
		// the same URL plus DOWNLOAD_VERSION=1 in an inline window, while 0 or 1 renders nothing.
		if (version > 1) {
			String urlVersion = url+PARAMSEPERATOR+HttpNames.DOWNLOAD_VERSION+"=1";
			// The window title goes through escapeJsString because wrapLinkInlineWindow puts it in
			// a single-quoted JS string inside a double-quoted attribute. "V"+FileID becomes the
			// element id.
			versionLink = " ["+ wrapLinkInlineWindow("" + version, urlVersion, "V" + FileID, StyleNames.FIELD_FILEVERSION, escapeJsString(filnavn + " version history"))+ "]";
		}
		// The file name is HTML-escaped because it is the visible link text.
		return wrapLinkStyle(escapeHtml(filnavn), url, StyleNames.FIELD_FILEDOWNLOAD)+versionLink;
	}
	private static String escapeHtml(String value) {
		// A null argument becomes the text "null" through String.valueOf. Five characters are
		// replaced by entities, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
		String s=String.valueOf(value);
		StringBuilder out=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++) {
			char ch=s.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	private static String escapeJsString(String value) {
		String s=String.valueOf(value);
		StringBuilder out=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++) {
			char ch=s.charAt(i);
			// Afterwards none of the listed characters remain, so the text cannot close the
			// single-quoted JS string or the double-quoted attribute around it.
			if (ch=='\\' || ch=='\'' || ch=='"' || ch=='<' || ch=='>' || ch=='&' || ch<0x20) {
				out.append(String.format("\\u%04x",(int)ch));
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
	public static String fileSecurePictureLink(int SagID,int DataID, int FieldID, String FileID, String filnavn) {
		String security=AeSimpleMD5.SecurityToken(FileID,SagID,DataID,FieldID);
		String url=HttpNames.SERVLET_DOWNLOAD+paramFileStart(FileID)+param(HttpNames.REF_SAGID,SagID)+param(HttpNames.REF_DATAID,DataID)+param(HttpNames.REF_FIELDID,FieldID)+param(HttpNames.SECURITYTOKEN,security);
		// The img src adds DOWNLOAD_THUMB=1, while the anchor points to the full file. Both alt
		// and title are HTML-escaped.
		String pic="<img alt='"+escapeHtml(filnavn)+"' title='"+escapeHtml(filnavn)+"' src='"+url+param(HttpNames.DOWNLOAD_THUMB,1)+"'/>";
		return wrapLinkStyle(pic,url,StyleNames.FIELD_THUMBNAIL);
	}
	public static String fileSecureEmailLink(int SagID, int DataID, int FieldID, String FileID, String filnavn) {
		String security=AeSimpleMD5.SecurityToken(FileID,SagID,DataID,FieldID);
		String url=HttpNames.SERVLET_DOWNLOAD+paramFileStart(FileID)+param(HttpNames.REF_SAGID,SagID)+param(HttpNames.REF_DATAID,DataID)+param(HttpNames.REF_FIELDID,FieldID)+param(HttpNames.SECURITYTOKEN,security);
		// Same URL as the download link, with DOWNLOAD_EMAIL=1 added to the anchor.
		return wrapLinkStyle(escapeHtml(filnavn),url+param(HttpNames.DOWNLOAD_EMAIL,1),StyleNames.FIELD_FILEDOWNLOAD);
	}
	public static String fileDeleteLink(String fieldName,String FileID,String iconFileDelete,boolean isRow) {
	    String deleteItem="";
	    // A null icon yields "", so no delete control is shown. Otherwise deleteFile gets the
	    // field name, the file id and isRow as an unquoted boolean literal.
	    if (iconFileDelete!=null) {
	        deleteItem=
	        "<a onclick=\"javascript:deleteFile('"+fieldName+"','"+FileID+"',"+isRow+");return false;\">"+iconFileDelete+"</a>";
	    }
	    return deleteItem;
	}
	public static String fileUploadLink(Command c,int UserID,int FieldID,String uploadSignalFieldName) {
		// Plain upload passes no scaling options and turns camera capture off.
		return fileUploadLink(c,UserID,FieldID,uploadSignalFieldName,null,false);
	}
	public static String fileUploadPictureLink(Command c,int UserID,int FieldID,String uploadSignalFieldName) {
		// Picture upload takes camera capture from Policy.quirksIOSCameraSupport.
		return fileUploadLink(c,UserID,FieldID,uploadSignalFieldName,null,Policy.quirksIOSCameraSupport);
	}
	public static String fileUploadLinkWithClientResize(Command c,int UserID,int FieldID,String uploadSignalFieldName) {
		StringBuilder resize = new StringBuilder();
		// Each option starts with ", " because this text is spliced into the fileupload options
		// object after its last property, progressall.
		resize.append(", disableImageResize: ").append(Policy.uploadClientScalingExclude);
		resize.append(", imageMaxWidth: ").append(Policy.uploadPictureSizeMaximum);
		resize.append(", imageMaxHeight: ").append(Policy.uploadPictureSizeMaximum);
		return fileUploadLink(c, UserID, FieldID, uploadSignalFieldName, resize.toString(), Policy.quirksIOSCameraSupport);
	}
	public static String fileUploadLink(Command c, int UserID, int FieldID, String uploadSignalFieldName,
			String scalingOptions, boolean iosCameraSupport) {
		// The jQuery path returns markup plus an inline script. Otherwise control falls through to
		// the servlet-based variant below.
		if (Policy.doUploadViaJquery) {
			String inputOptions = (iosCameraSupport) ? " capture='camera' accept='image/*'" : " multiple";
			StringBuilder s = new StringBuilder();
			s.append("");
			// Element ids end with FieldID, so several upload fields can share a page. The script
			// below refers to the same ids.
			String files="files"+FieldID;
			String progress="progress"+FieldID;
			String datafile="datafile"+FieldID;
			s.append(""+
				"    <span class=\"btn btn-default fileinput-button\">\n"+
				"        <span class='tsDropFiles' id='"+datafile+"Drop'>"+c.language.FieldFileUploadDrag+"</span>\n"+
				"        <span  class='tsDropFilesOr'>&nbsp;"+c.language.FieldFileUploadAlt+"&nbsp;</span>\n"+
				"        <input id=\""+datafile+"\" type=\"file\" name=\""+datafile+"\" title=\"upload\" "+inputOptions+">\n"+
				"    </span>\n"+
				"    <!-- The global progress bar -->\n"+
				"    <div id=\""+progress+"\" class=\"progress\">\n"+
				"        <div class=\"progress-bar progress-bar-success\"></div>\n"+
				"    </div>\n"+
				"    <!-- The container for the uploaded files -->\n"+
				"    <div id=\""+files+"\" class=\"files\"></div>");
			// On DOM ready the script binds the plugin to the file input. The upload URL uses bare
			// "&" inside the JS string. On completion it appends one line per file and sets the
			// signal field to '1'. Progress is loaded/total*100 truncated, so 50 of 200 bytes
			// gives 25%.
			s.append(""+
				"<script>\n"+
				"$(function () {\n"+
				"    'use strict';\n"+
				"    var url = 'upload?SagID="+c.SagID+"&DataID="+c.DataID+"&FieldID="+FieldID+"';\n"+
				"    $('#"+datafile+"').fileupload({\n"+
				"        url: url,\n"+
				"        dataType: 'html',\n"+
				"        dropZone: $('#"+datafile+"Drop'),\n"+
				"        done: function (e, data) {\n"+
				"            $.each(data.files, function (index, file) {\n"+
				"                $('<p/>').text('"+c.language.FieldFileUploadAdded+" ' + file.name).appendTo('#"+files+"');\n"+
				"            });\n"+
				"            $('#"+uploadSignalFieldName+"').val('1');"+
				"        },\n"+
				"        progressall: function (e, data) {\n"+
				"            var progress = parseInt(data.loaded / data.total * 100, 10);\n"+
				"            $('#"+progress+" .progress-bar').css(\n"+
				"                'width',\n"+
				"                progress + '%'\n"+
				"            );\n"+
				"        }\n");
				// Scaling options are inserted before the options object closes. null adds
				// nothing.
				if (scalingOptions != null) {s.append(scalingOptions);}
			// When $.support.fileInput is false, the input is disabled and its parent gets the
			// 'disabled' class.
			s.append(""+
				"    }).prop('disabled', !$.support.fileInput)\n"+
				"        .parent().addClass($.support.fileInput ? undefined : 'disabled');\n"+
				"});\n"+
				"</script>");
			return s.toString();
		}

		// The label combines the style icon with the language text, passed on as iconFileUpload.
		String iconFileUpload=c.style.FieldFileGenerate+" "+c.language.FieldFileUpload;
	    return fileUploadLink(HttpNames.SERVLET_UPLOAD,UserID,c.SagID,c.DataID,FieldID,iconFileUpload,uploadSignalFieldName);
	}
	public static String fileUploadLink(String servlet,int UserID,int SagID,int DataID, int FieldID, String iconFileUpload, String uploadSignalFieldName) {
	    // The URL carries SagID and DataID from paramSagStart, then SagID again and FieldID
	    // through param.
	    String url=servlet+paramSagStart(SagID,DataID)+param(HttpNames.REF_SAGID,SagID)+param(HttpNames.REF_FIELDID,FieldID);
		// Emits a progress placeholder and a start placeholder keyed by FieldID. It then writes a
		// script that declares the global variable prefixUploadUrl+FieldID before calling
		// uploadInitialize(FieldID, signal field).
		return ""
		+ "<div id='"+ElementId.prefixProgressBar+FieldID+"'></div>"
		+ "<div id='"+ElementId.prefixStartUpload+FieldID+"'></div>"
		+ "<script type='text/javascript'>var "+ElementId.prefixUploadUrl+FieldID+" = '" + url
		+ "'; uploadInitialize(" + FieldID +",'"+uploadSignalFieldName+"');</script>";
	}
	public static String exportSecureLink(int ExportType,int SagID, int DataID, int FieldID, int ItemID,String icon) {
		// The token covers ItemID, SagID, DataID and FieldID. All parameters after the first are
		// joined with PARAMSEPERATOR, and the anchor has no class.
		String securityToken=AeSimpleMD5.SecurityToken(ItemID,SagID,DataID,FieldID);
		StringBuilder url = new StringBuilder();
		url.append(HttpNames.SERVLET_CARD);
		url.append("?");
		url.append(HttpNames.EXPORT_TYPE+"="+ExportType);
		url.append(PARAMSEPERATOR);
		url.append(HttpNames.REF_SAGID+"="+SagID);
		url.append(PARAMSEPERATOR);
		url.append(HttpNames.REF_DATAID+"="+DataID);
		url.append(PARAMSEPERATOR);
		url.append(HttpNames.REF_FIELDID+"="+FieldID);
		url.append(PARAMSEPERATOR);
		url.append(HttpNames.REF_ITEMID+"="+ItemID);
		url.append(PARAMSEPERATOR);
		url.append(HttpNames.SECURITYTOKEN+"="+securityToken);
		return "<a href='"+url+"'>"+icon+"</a>";
	}
	public static String trackbackItemLink(int SagID,int DataID) {
		// Absolute item URL with bare ampersands, for use outside HTML markup.
		return ServletURL.getServerMainUrl()+"?"+HttpNames.REF_SAGID+"="+SagID+"&"+HttpNames.REF_DATAID+"="+DataID+"&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_SHOW;
	}
	public static String listOfTemplates(String button,int SagID,int DataID,Vector<DefinitionTemplate> templateList) {
		StringBuilder options=new StringBuilder();
		// Uses the same hidden-popup pattern as getStatisticsLink. The button copies the hidden
		// div into openWindowContent.
		String script="openWindowContent('Templates',document.getElementById('"+(ElementId.formTemplateList)+"').innerHTML);return false;";
		options.append("<a class='"+(StyleNames.MENU_ITEM)+"' id='"+(ElementId.menuExportTemplate)+"' href='' onclick=\""+script+"\">"+button+"</a>");
		options.append("<div id='"+(ElementId.formTemplateList)+"' class='"+StyleNames.MENU_POPUP+"' style='display: none;'>");
		// Loop through templates
		for (int i=0;i<templateList.size();i++) {
			DefinitionTemplate dt=templateList.get(i);
			// Office-binary templates link to the export command, and all others to show. Each
			// entry targets 'main' with bare ampersands and an icon named after dt.format.
			String command=dt.isOfficeBinary() ? HttpNames.COMMAND_EXPORT : HttpNames.COMMAND_SHOW;
			options.append("<p><a href='main?"+HttpNames.REF_SAGID+"="+SagID+
					"&"+HttpNames.REF_DATAID+"="+DataID+
					"&"+HttpNames.TEMPLATEID+"="+dt.id+
					"&"+HttpNames.COMMAND+"="+command+
					"'>");
			options.append("<img src='icons/extensions/"+(dt.format)+".png'> ");
			options.append(dt.title);
			options.append("</a></p>");
		}
		options.append("</div> ");
		return options.toString();
	}

	public static String getCodeunitListButton(Command c,String name,String subCommand) {
		// A list-level codeunit sends subCommand=1 along with the list URL. The overload below
		// sends a caller-supplied value.
		String link=getShowList(c)+PARAMSEPERATOR+subCommand+"=1";
		return wrapCodeunitButton (name, link);
	}
	public static String getCodeunitListButton(Command c,String name,String subCommand,String subParameterValue) {
		String link=getShowList(c)+PARAMSEPERATOR+subCommand+"="+subParameterValue;
		return wrapCodeunitButton (name, link);
	}
	public static String getCodeunitFormButton(Command c,String name,String subCommand) {
		// A form-level codeunit sends its parameter along with the current item's show URL.
		String link=getShowSingle(c)+PARAMSEPERATOR+subCommand+"=1";
		return wrapCodeunitButton (name, link);
	}
	public static String getCodeunitFormButton(Command c,String name,String subParameterName,String subParameterValue) {
		String link=getShowSingle(c)+PARAMSEPERATOR+subParameterName+"="+subParameterValue;
		return wrapCodeunitButton (name, link);
	}
    public static String getCodeunitFormButtonFreeform(Command c,String name,String parameters) {
        // No separator is added when parameters already start with "&". So "x=1" gets
        // PARAMSEPERATOR in front, while "&x=1" or "&amp;x=1" is used as given.
        String seperator=parameters.startsWith("&") ? "" : PARAMSEPERATOR;
        String link=paramSagStart(c.SagID,c.DataID)+seperator+parameters;
        return wrapCodeunitButton (name, link);
    }
	public static String wrapCodeunitButton(String name,String link) {
		// The name is wrapped in a span inside the codeunit-styled anchor.
		return "<a href='"+link+"' class='"+StyleNames.CODEUNIT_BUTTON+"'><span>"+name+"</span></a>";
	}
	public static String wrapCodeunitButtonScript(String nameDisplay,String nameSystem,String code) {
		// The code sits inside a single-quoted onclick attribute, so it must not contain single
		// quotes. nameSystem becomes the element id.
		return "<a href='' id='"+nameSystem+"' onclick='javascript:"+code+"' class='"+StyleNames.CODEUNIT_BUTTON+"'><span>"+nameDisplay+"</span></a>";
	}
	public static String wrapCodeunitButton(String name,String link,String target) {
		return "<a href='"+link+"' class='"+StyleNames.CODEUNIT_BUTTON+"' target='"+target+"'><span>"+name+"</span></a>";
	}
	/**
	 * Names and values pair by index: "XL sheet" goes with "xls", and "Document" with "rtf".
	 */
	static String[] formatNames={"XL sheet","Document"};
	static String[] formatValue={"xls","rtf"};
	/**
	 * Rendered once at class load. Every getFormatSelector call returns this same string.
	 */
	static String formatSelector=ElementInput.renderSelectBox(HttpNames.FORMAT,"",formatNames,formatValue,true);
	public static String getFormatSelector() {return formatSelector;}
	public static String wrapUsercardLink(int UserID, String name, String fieldName) {
		// The user card URL carries only UserID. fieldName is used as the element id, and the
		// window title is fixed to "User information".
		String url=HttpNames.SERVLET_EXTERNAL_USERCARD+"?UserID="+UserID;
		return wrapLinkAjaxWindow(name,url, fieldName,"User information");
	}
	public static String wrapRevisionLink(int SagID,int DataID,int RevisionNr) {
		// The link text is the revision number itself.
		String url=paramSagStart(SagID,DataID)+PARAMSEPERATOR+COMMAND_REVISION+PARAMSEPERATOR+HttpNames.REVISION+"="+RevisionNr;
		return wrapLink(""+RevisionNr,url);
	}
	public static String getStatisticsVariableAll(int SagID,String variable) {
		// The "all" variant passes nonZero=false, and the "values" variant below passes true.
		// Neither groups.
		return getStatisticsVariable(SagID,variable,"Statistics (all)",null,false);
	}
	public static String getStatisticsVariableValues(int SagID,String variable) {
		return getStatisticsVariable(SagID,variable,"Statistics (nonzero)",null,true);
	}
	public static String getStatisticsVariable(int SagID,String variable,String title,String groupBy,boolean nonZero) {
		// nonZero maps to STATISTIC_FIXZERO 1 or 0. A null groupBy leaves out the group parameter.
		int nz=nonZero ? 1 : 0;
		String group="";
		// The group parameter is joined with a bare "&", while the other parameters use
		// PARAMSEPERATOR.
		if (groupBy!=null) {group="&"+HttpNames.STATISTIC_GROUP1+"="+groupBy;}
		return "<a href='?"+HttpNames.REF_SAGID+"="+SagID+
				PARAMSEPERATOR+HttpNames.STATISTIC_PARAM+"="+variable+group+
				PARAMSEPERATOR+HttpNames.STATISTIC_FIXZERO+"="+nz+
				PARAMSEPERATOR+COMMAND_STAV+"'>"+title+"</a>";
	}
	public static String getInternalSaikuLink() {
        StringBuilder sLink=new StringBuilder("saiku/index.html");
        // When Parser.isEmpty reports no configured webapp, the path becomes "/" + applicationName
        // + "Saiku".
        String saikuAppPath=Parser.isEmpty(Policy.olapSaikuSettingWebapp)?"/"+Policy.applicationName+"Saiku":Policy.olapSaikuSettingWebapp;
        sLink.append("?TOMCAT_WEBAPP="+saikuAppPath);
        // BASE_URL is added only when a server URL is configured.
        if (!Parser.isEmpty(Policy.olapSaikuSettingServerUrl)){
            sLink.append("&BASE_URL="+Policy.olapSaikuSettingServerUrl);
        }

        // An image-only link with the menu class, opening in a new window.
        return "<a href='"+sLink.toString()+"' class='"+StyleNames.MENU_ITEM+"' id='"+ElementId.menuSaikuOlap+"' target='_blank'><img src='saiku/favicon.ico'></a>";
	}
}
