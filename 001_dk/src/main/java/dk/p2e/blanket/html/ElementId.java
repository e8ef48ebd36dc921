/*
 * Holds shared string constants for menu entries, windows and upload widgets. Each field is public
 * static and not final, so any code may reassign one, and every later reader in the same JVM then
 * sees the new value.
 */
package dk.p2e.blanket.html;

public class ElementId {

	/**
	 * Unlike most fields here, this value does not repeat the field name.
	 */
	public static String pageRoot = "LanlaRexPage";

	/**
	 * Entry actions on a single item: edit, show, fill, copy, paste and delete, plus the list and
	 * mail list views.
	 */
	public static String menuItemEdit = "menuItemEdit";
	public static String menuItemShow = "menuItemShow";
	public static String menuItemFill = "menuItemFill";
	public static String menuShowList = "menuShowList";
	public static String menuItemCopy = "menuItemCopy";
	public static String menuItemPaste = "menuItemPaste";
	public static String menuItemDelete = "menuItemDelete";
	public static String menuMailList = "menuMailList";

	public static String menuNameList = "menuNameList";

	/**
	 * Lists of files, tasks and names, and creation of items and subitems.
	 */
	public static String menuFileList = "menuFileList";
	public static String menuTaskList = "menuTaskList";
	public static String menuCreateItem = "menuCreateItem";
	/**
	 * The value is "menuItemCreateSubitem", not the field name, so text matching against the field
	 * name would miss it.
	 */
	public static String menuCreateSubItem = "menuItemCreateSubitem";

	/**
	 * Log views for access, revision, timeline and measure data.
	 */
	public static String menuAccessLog = "menuAccessLog";
	public static String menuRevisionLog = "menuRevisionLog";
	public static String menuTimelineLog = "menuTimelineLog";
	public static String menuMeasureLog = "menuMeasureLog";

	public static String menuStatusLog = "menuStatusLog";

	public static String menuNewNotification = "menuNewNotification";

	/**
	 * Areas for profile, notifications, notepad, flags and messages, followed by designer,
	 * services and content menus.
	 */
	public static String menuAreaProfile = "menuAreaProfile";
	public static String menuAreaNotifications = "menuAreaNotifications";
	public static String menuAreaNotepad = "menuAreaNotepad";
	public static String menuAreaFlags = "menuAreaFlags";
	public static String menuAreaAddFlag = "menuAreaAddFlag";
	public static String menuAreaMessageList = "menuAreaMessageList";
	public static String menuAreaMessageItem = "menuAreaMessageItem";
	public static String menuFlowDiagram = "menuFlowDiagram";
	public static String menuDesigner = "menuDesigner";
	public static String menuServices = "menuServices";
	public static String menuUserCloning = "menuUserCloning";
	public static String menuShowHidden = "menuShowHidden";
	public static String menuContentTask = "menuContentTask";
	public static String menuContentHours = "menuContentHours";
	public static String menuContentPeople = "menuContentPeople";

	/**
	 * Statistics and template entries; statisticsList and formTemplateList carry no menu prefix.
	 */
	public static String statisticsList = "statisticsList";
	public static String menuStatisticTest = "menuStatisticTest";
	public static String menuStatisticsBar = "menuStatisticsBar";
	public static String formTemplateList = "formTemplateList";

	/**
	 * Search windows and the clearing of a search.
	 */
	public static String menuWindowSearch = "menuWindowSearch";
	public static String menuWindowSearchAdvanced = "menuWindowSearchAdvanced";
	public static String menuSearchClear = "menuSearchClear";

	public static String menuWindowViews = "menuWindowViews";

	public static String menuToggleHiddenMode = "menuToggleHiddenMode";

	/**
	 * Alternative presentations of list data: maps, charts, calendar and cross tabulation.
	 */
	public static String menuHeatmap = "menuHeatmap";
	public static String menuSpatialMap = "menuSpatialMap";
	public static String menuGanttChart = "menuGanttChart";
	public static String menuCalendar = "menuCalendar";
	public static String menuCrossTabulate = "menuCrossTabulate";
	public static String menuRunCharts = "menuRunCharts";
	public static String menuStatusHistory = "menuStatusHistory";

	/**
	 * Logout and the analyser and OLAP entries.
	 */
	public static String menuLogout = "menuLogout";
	public static String menuAnalyserActivity = "menuAnalyserActivity";
	public static String menuAnalyserFlowtotal = "menuAnalyserFlowtotal";
	public static String menuAnalyserFlowsteps = "menuAnalyserFlowsteps";
	public static String menuSaikuOlap = "menuSaikuOlap";

	public static String menuAllItems = "menuAllItems";
	public static String menuMainMenu = "menuMainMenu";
	public static String menuMainMenuIndex = "menuMainMenuIndex";


	/**
	 * Export targets for print, XML, spreadsheet, word processor and templates.
	 */
	public static String menuExportPrint = "menuExportPrint";
	public static String menuExportXML = "menuExportXML";
	public static String menuExportXL = "menuExportXL";
	public static String menuExportWord = "menuExportWord";
	public static String menuExportTemplate = "menuExportTemplate";

	/**
	 * These prefixes end in an underscore so an appended key stays separate, e.g.
	 * prefixProgressBar + "7" gives "progressBar_7".
	 */
	public static String prefixProgressBar = "progressBar_";
	public static String prefixStartUpload = "startUpload_";
	public static String prefixUploadUrl = "uploadUrl_";


}
