/*
 * Builds the HTML menu bars for item pages, list pages, the main page and simple pages, each
 * returned as one string. Each public builder except the stripped list menu first returns an empty
 * string when the Command's no-links or no-menus flag is set. Otherwise it marks the scripts it
 * needs on the shared Command, writes the optional logged-in line, then emits div blocks: opened
 * by blockStart, separated by blockNext and closed by blockEnd. Which links go into those blocks
 * depends on Security roles, Definition flags and Policy switches. The result is wrapped by
 * wrapMenu, and most builders append ElementWindow.windowInsertionCode; anonymous users get
 * stripped item and list variants.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;

/**
 *
 * Bottom menu of item layout and top line list menu of list
 */
public class MenuBuilder {

    /**
     * Sets three script flags on the shared Command so the page asks for the window helper,
     * draggable item and tooltip scripts; each builder calls it before writing any markup.
     */
    private static void requireScripts(Command c) {
    	c.requireScriptWindowHelper = true;
    	c.requireScriptDragableItem = true;
    	c.requireScriptTooltip = true;
    }

    /**
     * Opens a menu block; every builder writes it once after the logged-in line so the first group
     * of links has an open div.
     */
    static final String blockStart = "<div class='" + StyleNames.MENU_BLOCK + "'>";

    static final String blockEnd = "</div>";

    /**
     * Closes the current block and opens the next, so a run of blockStart, any number of
     * blockNext, then blockEnd leaves the divs balanced.
     */
    static final String blockNext = "</div>" + blockStart;

	/**
	 * Bottom menu on item pages
	 */
	public static String getItemMenu(Command c, Security s) {
		// No menu if no links
		if (c.flagNoLinks || c.flagNoMenus || s.isImpersonation()) return "";

		// Users not logged in
		if (s.isAnonoumous()) return getItemMenuStripped(c,s).toString();

		// Reached only by logged-in, non-impersonating users, because impersonation returns "" and
		// anonymous users return the stripped menu above.
		requireScripts(c);

		StringBuilder menu = new StringBuilder(4000);

		// Logged in user, and edit rights
		addLoggedIn(s, c, menu);
		// The logged-in line was written before blockStart, so it sits outside every block but
		// still inside the wrapper that wrapMenu adds.
		menu.append(blockStart);
		Definition def = c.getDefinition(c.SagID);

		// Included pages skip the master, list and bookmark links together with their separator,
		// so the first block then starts with the show/edit button.
		if (!c.flagInclude) {
			menu.append(ElementCommand.getMasterLink(c, s));
			menu.append(ElementCommand.getListLink(c, c.SagID));
			menu.append(addBookmarkLinks(c, s));
			menu.append(blockNext);
		}

		// The button always offers the other mode: while editing (itemEdit true) it links to the
		// read-only view, otherwise to the edit form.
		if (c.itemEdit)
			menu.append(ElementCommand.getDataShowLinkMenu(c.style.ButtonShow, c.SagID, c.DataID));
		else
			menu.append(ElementCommand.getDataEditLinkMenu(c.style.ButtonEdit, c.SagID, c.DataID));

		if (def.QUESTIONAIRE)
			menu.append(ElementCommand.getDataEditQuestionaireLink(c.style.ButtonQuestionaire, c.SagID, c.DataID));

		menu.append(blockNext);

		// Export item layout
		menu.append(ElementCommand.getExportPrintItem(c));
		// With DOTEMPLATELIST set, the template chooser replaces the Word export. An empty
		// template list then adds neither, so 0 templates leaves just the print and raw XML links.
		if (def.DOTEMPLATELIST) {
			int TemplateCount = def.templateList.size();
			if (TemplateCount > 0)
				menu.append(ElementCommand.listOfTemplates(c.style.MenuExportWord, c.SagID, c.DataID, def.templateList));
		} else {
			menu.append(ElementCommand.getExportLinkWord(c));
		}
		menu.append(ElementCommand.getExportXmlRaw(c));

		// Copy paste functions
		if (c.itemEdit) {
			if (Policy.doItemMenuCopyPaste) {
				menu.append(blockNext);
				menu.append(ElementCommand.getClientValueCopy(c));
				menu.append(ElementCommand.getClientValuePaste(c));
			}
			// Delete appears only in edit mode, only when the policy allows it, and only when the
			// definition has a DeletedStatusID above 0.
			if (Policy.doItemMenuDelete && c.getDefinition().DeletedStatusID > 0) {
				menu.append(blockNext);
				menu.append(ElementCommand.getDeletePresentRecord(c));
			}
		}

		// Logging on item
		if ((s.isAnalyst() || def.DOLOGDISPLAYALL) && (def.DOSTATUSLOG || def.DOACCESSLOG || def.DOMEASURETIME || def.DOREVISION)) {
			// The log block needs an analyst or DOLOGDISPLAYALL, plus at least one log flag.
			// Example: an analyst with only DOACCESSLOG gets the timeline and access log links.
			// Once the block is open, hasStatusActions alone also adds the status log link.
			menu.append(blockNext);
			menu.append(ElementCommand.getTimelineLogLink(c, c.SagID, c.DataID));
			if (def.DOACCESSLOG)
				menu.append(ElementCommand.getAccessLogLink(c, c.SagID, c.DataID));
			if (def.DOSTATUSLOG || def.hasStatusActions)
				menu.append(ElementCommand.getStatusLogLink(c, c.SagID, c.DataID));
			if (def.DOMEASURETIME)
				menu.append(ElementCommand.getMeasureLogLink(c, c.SagID, c.DataID));
			if (def.DOREVISION)
				menu.append(ElementCommand.getRevisionLogLink(c, c.SagID, c.DataID));
		}

		// User area items
		menu.append(blockNext);
		menu.append(ElementCommand.getAreaUserFlagItem(c));
		menu.append(ElementCommand.getAreaUserMessageItem(c));

		// Translation menu (if any)
		if (def.DOTRANSLATION) {
			menu.append(blockNext);
			menu.append(def.getLanguageBar(c));
		}

		// Personal settings and functions
		if (Policy.doPersonalLinksOnItems) {
			// addPersonalMenu includes addMenuFunctions, so either branch yields the help menu;
			// only the personal area and layout selector differ.
			addPersonalMenu(c, menu);
		} else {
			addMenuFunctions(c, menu);
		}

		// Notifications and logout
		menu.append(blockNext);
		menu.append(ElementCommand.getNotificationWarning(c, s.getUserID()));

		// Even with OWASP compliance on, addLogoutMenu writes nothing while the logged-in username
		// line is enabled.
		if (Policy.owaspCompliance)
			addLogoutMenu(c, menu);

		menu.append(blockEnd);
		// The burger buttons go after blockEnd, outside every block but inside the wrapper.
		appendBurgerButton(c, menu);

		return wrapMenu(menu) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Anonymous variant of the item menu: no master link, bookmarks, edit, copy/paste, logs or
	 * notifications. Word export is always added here, and the template chooser may follow it.
	 */
	private static String getItemMenuStripped(Command c, Security s) {
		requireScripts(c);
		StringBuilder menu = new StringBuilder(4000);

		// Logged in user, and edit rights
		addLoggedIn(s, c, menu);
		menu.append(blockStart);
		Definition def = c.getDefinition(c.SagID);

		// The list link comes before the first separator, so the show link and exports share the
		// second block.
		menu.append(ElementCommand.getListLink(c, c.SagID));
		menu.append(blockNext);
		menu.append(ElementCommand.getDataShowLink(c.style.ButtonShow, c.SagID, c.DataID));

		menu.append(ElementCommand.getExportPrintItem(c));
		menu.append(ElementCommand.getExportLinkWord(c));

		if (def.DOTEMPLATELIST) {
			int TemplateCount = def.templateList.size();
			if (TemplateCount > 0)
				menu.append(ElementCommand.listOfTemplates("<img src='icons/status/cog.png'>", c.SagID, c.DataID, def.templateList));
		}

		addMenuFunctions(c, menu);

		if (Policy.owaspCompliance)
			addLogoutMenu(c, menu);

		menu.append(blockEnd);
		appendBurgerButton(c, menu);

		return wrapMenu(menu) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Builds the list-page menu for logged-in users; anonymous users return getListMenuStripped,
	 * which has its own fixed content.
	 */
	public static String getListMenu(Command c, Security s) {
		// If flag is set
		if (c.flagNoLinks || c.flagNoMenus) return "";
		// Users not logged in
		if (s.isAnonoumous()) return getListMenuStripped(c,s).toString();

		requireScripts(c);

		StringBuilder menu = new StringBuilder(6400);

		// Logged in user, and possible edit rights
		addLoggedIn(s, c, menu);
		menu.append(blockStart);
		Definition def = c.getDefinition(c.SagID);
		if (!c.flagInclude) {
			menu.append(ElementCommand.getMasterLink(c, s));
			// On the list command itself the list link would point back to the current page, so it
			// is left out.
			if (c.COMMAND != Command.COMMAND_LIST) {
				menu.append(ElementCommand.getListLink(c, c.SagID));
			}
			menu.append(addBookmarkLinks(c, s));
		}
		// The create link needs both the definition flag and the user's createSolutions permission
		// for this SagID.
		if (def.DOCREATELINK && s.createSolutions.allow(c.SagID))
			menu.append(ElementCommand.getCreateLink(c, c.SagID));
		menu.append(blockNext);
		menu.append(ElementCommand.getSearchLink(c));
		menu.append(ElementCommand.getOptionsLink(c));
		if (def.DOARCHIVELINK)
			menu.append(ElementCommand.getHiddenModeLink(c));
		menu.append(blockNext);

		// Import export
		menu.append(ElementCommand.getExportLinkExcel(c, s.isAdministrator()));
		// CSV import is only for data handlers, while the Excel export is offered to everyone and
		// only told whether the user is an administrator.
		if (s.isDataHandler()) {
			menu.append(ElementCommand.getImportLinkCSV(c));
		}
		menu.append(ElementCommand.getExportPrintList(c));
		menu.append(blockNext);


		// Standard visualisations
		menu.append(ElementCommand.getStatisticsLink(c));
		menu.append(ElementCommand.getXtabulateLink(c));
		menu.append(ElementCommand.getCalendarLink(c));
		menu.append(ElementCommand.getGanttChartLink(c));
		// The spatial map and heatmap links depend on a policy switch; the other visualisation
		// links are always requested.
		if (Policy.menuListSpecialViews) {
			menu.append(ElementCommand.getSpacialMapLink(c));
			menu.append(ElementCommand.getHeatmapLink(c));
		}
		menu.append(ElementCommand.getRunchartLink(c));
		menu.append(blockNext);

		menu.append(ElementCommand.getFlowDiagram(c));

		if (c.getDefinition().DOSTATUSLOG && s.isAnalyst()) {
			menu.append(ElementCommand.getStatusHistoryLink(c));
		}

		// Logging on table
		if (s.isAnalyst() && (def.DOACCESSLOG || def.DOSTATUSLOG || def.DOMEASURETIME)) {
			// Table-level log links pass 0 as the DataID because they cover the whole table rather
			// than one record.
			if (def.DOSTATUSLOG)
				menu.append(ElementCommand.getStatusLogLink(c, c.SagID, 0));
			if (def.DOMEASURETIME)
				menu.append(ElementCommand.getMeasureLogLink(c, c.SagID, 0));
			if (def.DOACCESSLOG)
				menu.append(ElementCommand.getAccessLogLink(c, c.SagID, 0));
		}
		// The subtable selectors receive four separate restriction results (task, file, name,
		// mail) for this SagID.
		if (Policy.allowSubtableLists && def.DOSUBTABLELISTS)
			menu.append(ElementCommand.getListSelectors(c, s.taskRestrictions.allow(c.SagID), s.fileRestrictions.allow(c.SagID), s.nameRestrictions.allow(c.SagID), s.mailRestrictions.allow(c.SagID)) + " ");

		// The view-URL link is only shown when a query is present, so a query length of 0 adds no
		// extra block.
		if (c.getQueryLength() > 0) {
			menu.append(blockNext);
			menu.append("<a class='" + StyleNames.MENU_ITEM_PLUS + "' id='menuViewUrl' href='" + c.getLinkParameters() + "'>" + c.style.MenuViewLink + "</a> ");
		}

		if (def.DOTRANSLATION) {
			menu.append(blockNext);
			menu.append(def.getLanguageBar(c));
		}


		// Personal tools
		if (Policy.doPersonalLinksOnLists) {
			addPersonalMenu(c, menu);
		} else {
			addMenuFunctions(c, menu);
		}

		menu.append(blockNext);
		menu.append(ElementCommand.getNotificationWarning(c, s.getUserID()));
		if (Policy.owaspCompliance)
			addLogoutMenu(c, menu);

		// The quick-search input is the last block, after notifications and logout.
		if (Policy.doQuicksearchInListMenu) {
			menu.append(blockNext);
			menu.append("<span class='menuItem' id='QuickSearchForm'><input id='QuickSearchInput' name='QuickSearchInput' size='8' class='form-control' placeholder='" + c.language.SearchSubmit + "'></span>");
		}

		menu.append(blockEnd);
		appendBurgerButton(c, menu);

		return wrapMenu(menu) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Does not check the no-links or no-menus flags itself, so callers get a menu even when those
	 * flags are set.
	 */
	public static String getListMenuStripped(Command c, Security s) {
		requireScripts(c);
		StringBuilder sb = new StringBuilder(6400);
		addLoggedIn(s, c, sb);
		sb.append(blockStart);
		sb.append(ElementCommand.getMasterLink(c, s));
		sb.append(blockNext);
		sb.append(ElementCommand.getSearchLink(c));
		sb.append(blockNext);
		sb.append(ElementCommand.getExportPrintList(c));
		sb.append(ElementCommand.getExportLinkExcel(c, s.isAdministrator()));
		addMenuFunctions(c, sb);
		if (Policy.owaspCompliance)
			addLogoutMenu(c, sb);
		sb.append(blockEnd);
		appendBurgerButton(c, sb);

    	c.requireScriptWindowHelper = true;
    	c.requireScriptDragableItem = true;
    	c.requireScriptTooltip = true;

		return wrapMenu(sb) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Reduced list menu: it has no anonymous branch, and unlike the other builders it returns
	 * without appending windowInsertionCode.
	 */
	public static String getListMenuSimple(Command c, Security s) {
		// If flag is set
		if (c.flagNoLinks || c.flagNoMenus) return "";

		requireScripts(c);

		StringBuilder menu = new StringBuilder(6400);

		// Logged in user, and possible edit rights
		addLoggedIn(s, c, menu);
		menu.append(blockStart);
		if (!c.flagInclude) {
			menu.append(ElementCommand.getMasterLink(c, s));
		}
		menu.append(ElementCommand.getListLink(c, c.SagID));
		menu.append(blockNext);
		menu.append(ElementCommand.getSearchLink(c));
		menu.append(ElementCommand.getOptionsLink(c));
		menu.append(blockNext);

		// Standard visualisations
		menu.append(ElementCommand.getXtabulateLink(c));
		menu.append(ElementCommand.getRunchartLink(c));


		// Personal tools
		if (Policy.doPersonalLinksOnLists) {
			addPersonalMenu(c, menu);
		} else {
			addMenuFunctions(c, menu);
		}

		menu.append(blockNext);
		menu.append(ElementCommand.getNotificationWarning(c, s.getUserID()));
		if (Policy.owaspCompliance)
			addLogoutMenu(c, menu);

		menu.append(blockEnd);
		appendBurgerButton(c, menu);

		return wrapMenu(menu);
	}

	/**
	 * Main-page menu; it returns "" for anonymous users and offers no stripped variant.
	 */
	public static String getMainMenu(Command c, Security s) {
		// If flag is set
		if (c.flagNoLinks || c.flagNoMenus || s.isAnonoumous()) return "";

		requireScripts(c);

		StringBuilder menu = new StringBuilder(4000);

		// Logged in user, and possible edit rights
		addLoggedIn(s, c, menu);
		menu.append(blockStart);

		// The simple master link and its separator are added only when the main page is
		// redirected, dashboard-based or custom for this user.
		if (Policy.mainRedirect || Policy.dashboardMain || s.hasCustomMain()) {
			menu.append(ElementCommand.getMasterLinkSimple(c, s));
			menu.append(blockNext);
		}

		// Main menu
		if (Policy.olapSaikuEnabled)
			menu.append(ElementCommand.getInternalSaikuLink());
		// The Saiku link above has no separator of its own, so it shares a block with the flow
		// analyser when the user is an analyst.
		if (s.isAnalyst()) {
			menu.append(ElementCommand.getFlowAnalyser(s.getUserID(), c));
			menu.append(blockNext);
		}
		// User editors get only user cloning, while administrators also get the form designer and
		// admin service in the same block.
		if (s.isAdministrator() || s.isUserEditor()) {
			if (s.isAdministrator()) {
				menu.append(ElementCommand.getFormDesigner(c));
				menu.append(ElementCommand.getAdminService(c));
			}
			menu.append(ElementCommand.getUserCloning(c));
			menu.append(blockNext);
		}

		if (Policy.sharedMenuMain) {
			menu.append(SharedContentNavigation.getButtons(c));
			menu.append(blockNext);
		}

		// Show hidden
		menu.append(ElementCommand.getMenuShowHidden(c));
		// Personal functions
		addPersonalMenu(c, menu);
		// Logout
		addLogoutMenu(c, menu);

		menu.append(blockEnd);
		appendBurgerButton(c, menu);

		return wrapMenu(menu) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Defaults to no forced logout link, leaving it to the OWASP policy.
	 */
	public static String getSimpleMenu(Command c, Security s) {
		return getSimpleMenu(c, s, false);
	}

	public static String getSimpleMenu(Command c, Security s, boolean logout) {
		// If flag is set
		if (c.flagNoLinks || c.flagNoMenus || s.isAnonoumous()) return "";

		requireScripts(c);

		StringBuilder menu = new StringBuilder(4000);

		// Logged in user, and possible edit rights
		addLoggedIn(s, c, menu);
		menu.append(blockStart);

		menu.append(ElementCommand.getMasterLink(c, s));
		addPersonalMenu(c, menu);

		// A requested logout still adds nothing while the logged-in username line is enabled,
		// because addLogoutMenu checks that policy.
		if (Policy.owaspCompliance || logout) {
			addLogoutMenu(c, menu);
		}

		menu.append(blockEnd);
		appendBurgerButton(c, menu);

		return wrapMenu(menu) + ElementWindow.windowInsertionCode;
	}

	/**
	 * Returns "" when there are no bookmarks or the recent-items policy is off. Otherwise it
	 * returns an anchor whose click runs an inline showLinkList function that opens the list in a
	 * window.
	 */
	private static String addBookmarkLinks(Command c, Security s) {
		if (s.bookmarks.isEmpty() || !Policy.doRecentItemsBookmarks) return "";
		StringBuilder sb = new StringBuilder();
		sb.append("<a href='#' onclick='javascript:showLinkList();return false;' class='" + StyleNames.MENU_ITEM + "' id='menuRecentItems'>");
		sb.append(c.style.RecentRecords);
		sb.append("<script type='text/javascript'>");
		sb.append("function showLinkList() {");
		// The bookmark link list is placed inside a double-quoted JavaScript string, so its text
		// must not end that string early.
		sb.append("var linklist = \"").append(s.bookmarks.getLinkList()).append("\";");
		sb.append("openWindowContent(\"Recent item history\", linklist);");
		sb.append("}");
		sb.append("</script>");
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Adds the personal area, then help and level buttons, then the layout selector, each in its
	 * own block when shown.
	 */
	private static void addPersonalMenu(Command c, StringBuilder sb) {
		addMenuPersonal(c, sb);
		addMenuFunctions(c, sb);
		addMenuLayoutSelector(c, sb);
	}

	/**
	 * Writes the logged-in line only under the loggedInUsername policy; the logout and personal
	 * area helpers do the opposite.
	 */
	private static void addLoggedIn(Security s, Command c, StringBuilder sb) {
		if (Policy.loggedInUsername)
			sb.append(s.getLoggedInAs(c));
	}

	/**
	 * Adds the logout block only when the logged-in username line is off.
	 */
	private static void addLogoutMenu(Command c, StringBuilder sb) {
		if (!Policy.loggedInUsername) {
			sb.append(blockNext);
			sb.append(ElementCommand.getLogout(c));
		}
	}

	/**
	 * Personal area links are added only when the logged-in username line is off.
	 */
	private static void addMenuPersonal(Command c, StringBuilder sb) {
		if (!Policy.loggedInUsername) {
			sb.append(blockNext);
			sb.append(ElementCommand.getAreaUserProfile(c));
			sb.append(ElementCommand.getAreaUserNotepad(c));
			sb.append(ElementCommand.getAreaUserFlagList(c));
			sb.append(ElementCommand.getAreaUserNotify(c));
			sb.append(ElementCommand.getAreaUserMessageList(c));
		}
	}

	/**
	 * Always opens a new block with the help menu, so every caller that reaches it gets help.
	 */
	private static void addMenuFunctions(Command c, StringBuilder sb) {
		sb.append(blockNext);
		sb.append(ElementContent.getHelpMenu(c));
		// The simple/advanced buttons are skipped in Bootstrap layouts and when the level selector
		// policy is off.
		if (Policy.menuLevelSelector && !c.flagUseBootstrap) {
			sb.append("<a href='' class='menuItem' id='menuDoMenuSimple'   onclick='useMenuSimple();return false;'><img src='icons/menu/arrow_in.png'></a>");
			sb.append("<a href='' class='menuItem' id='menuDoMenuAdvanced' onclick='useMenuAdvanced();return false;'><img src='icons/menu/arrow_out.png'></a>");
		}
	}


	/**
	 * The four layout buttons share one block and are only shown outside Bootstrap when the layout
	 * selector policy is on.
	 */
	private static void addMenuLayoutSelector(Command c, StringBuilder sb) {
		if (Policy.menuLayoutSelector && !c.flagUseBootstrap) {
			sb.append(blockNext);
			sb.append(
					"<a href='' class='menuItem menuPlus' id='menuDoLayoutClassic'    onclick=\"javascript:useMenuStyle('layoutClassic');return false;\"><img src='icons/menu/layoutCompact.png'></a>");
			sb.append(
					"<a href='' class='menuItem menuPlus' id='menuDoLayoutRibbon'     onclick=\"javascript:useMenuStyle('layoutRibbon');return false;\"><img src='icons/menu/layoutRibbon.png'></a>");
			sb.append(
					"<a href='' class='menuItem menuPlus' id='menuDoLayoutBlockLeft'  onclick=\"javascript:useMenuStyle('layoutBlockLeft');return false;\"><img src='icons/menu/layoutLeftSide.png'></a>");
			sb.append(
					"<a href='' class='menuItem menuPlus' id='menuDoLayoutBlockRight' onclick=\"javascript:useMenuStyle('layoutBlockRight');return false;\"><img src='icons/menu/layoutRightSide.png'></a>");
		}
	}

	/**
	 * Prepends MENU_start at index 0 and appends MENU_end, so the wrapper encloses the logged-in
	 * line, all blocks and the burger buttons.
	 */
	private static String wrapMenu(StringBuilder menu) {
		menu.insert(0, ElementContent.MENU_start);
		menu.append(ElementContent.MENU_end);
		return menu.toString();
	}

	/**
	 * Only Bootstrap pages with the menu transformer policy get the collapse and explode buttons.
	 */
	private static void appendBurgerButton(Command c, StringBuilder menu) {
		// Add burger button for displaying menu
		if (c.flagUseBootstrap && Policy.layoutMenuTransformer)
			menu.append(burgerExpander);
	}

	/**
	 * The collapse button removes menuRollout from the list and turns items into buttons; the
	 * explode button does the reverse.
	 */
	private static String burgerExpander = "<a href=\"\" id=\"menuItemCollapse\" class=\"btn btn-primary btn-sm\" onclick=\"javascript:$('.menuList').removeClass('menuRollout');$('.menuList .menuItem').addClass('btn');return false;\" tabindex=\"-1\">x</a>"+
			"<a href=\"\" id=\"menuItemExplode\"  class=\"btn btn-primary btn-lg\" onclick=\"javascript:$('.menuList').addClass('menuRollout');$('.menuList .menuItem').removeClass('btn');return false;\" tabindex=\"-1\">&equiv;</a>";
}
