/*
 * Holds the CSS class names that the HTML builders put on pages, tables, buttons, forms, news
 * items and flags, as public static strings. Many values are space-separated class lists that mix
 * the application's own class with Bootstrap classes, and many are made by joining an earlier
 * constant with more classes, so one base value feeds several others. Static fields are set once,
 * in the order written, when the class is first used; a derived constant must therefore come after
 * the constants it joins, and reassigning a base field later does not change values already built
 * from it.
 */
package dk.p2e.blanket.html;

public class StyleNames {

	// Page css class names
	public static String PAGE		    = "LanlaRexPage";
	/**
	 * Joined when the class is set up, so this is "LanlaRexPage LoginPage" and a login page
	 * matches both the general page class and the login class.
	 */
	public static String PAGE_LOGIN		= PAGE + " LoginPage";

	public static String USER_ANONOUMOUS		= "IsAnonoumous";
	public static String USER_ADMINISTRATOR		= "IsAdministrator";
	public static String EXGROUP_PREFIX		    = "ExclusiveGroup";

	public static String MENU_LAYOUT_CLASSIC = "layoutClassic";
	public static String MENU_LAYOUT_RIBBON  = "layoutRibbon";
	public static String MENU_LAYOUT_BLOCK_L = "layoutBlockLeft";
	public static String MENU_LAYOUT_BLOCK_R = "layoutBlockRight";
	public static String MENU_SIMPLE_MODE    = "menuSimple";

	// Generic window styles
	public static String WINDOW		= "window";
	public static String WINDOW_HEADER		= "windowHeader";
	public static String WINDOW_CONTENT		= "windowContent";

	// Window elements
	public static String WINDOW_FIELDHELP			= "windowFieldHelp";
	public static String WINDOW_FIELDHELP_TXT		= "windowFieldHelpTxt";
	public static String WINDOW_FIELDHELP_PIC		= "windowFieldHelpRef";
	public static String WINDOW_EXPORT			= "windowExport";

	// Page elements
	public static String USERS_ONLINE		= "usersOnline";

	// Page login
	public static String LOGIN_USERNAME		= "loginUsername form-control";
	/**
	 * The password field, like the username field above, carries form-control so that Bootstrap
	 * styles it as one of its own inputs.
	 */
	public static String LOGIN_PASSWORD		= "loginPassword form-control";

	// Table styles
	public static String VIEW_LIST		= "viewList";
	public static String VIEW_HEAT		= "viewHeat";
	public static String VIEW_LOGS		= "viewLogs";

	public static String BTABLE	= "table table-striped";// bootstrap table style
	/**
	 * BTABLE_MAIN adds borders and row hover to the striped base, so TABLE_LIST below becomes
	 * "tableList table table-striped table-bordered table-hover", while TABLE_FILES and
	 * TABLE_SUBTABLE take only the striped base.
	 */
	public static String BTABLE_MAIN		= BTABLE + " table-bordered table-hover";// bootstrap table style
	public static String TABLE_LIST		= "tableList " + BTABLE_MAIN;
	public static String TABLE_LIST_HEADER		= "tableListHeader";
	public static String TABLE_FILES			= "tableFiles " + BTABLE ;
	public static String TABLE_XMLDATA			= "tableXmlData";
	public static String TABLE_STATISTICS		= "tableStatistics";
	public static String TABLE_SUBTABLE		    = "tableSubtable " + BTABLE;

	public static String TABLE_FORM_HEADER		= "tableFormHeader";
	public static String TABLE_FORM_VALUE		= "tableFormValue";
		public static String TABLE_FIELD			= "tableFieldTable";
		public static String TABLE_FIELD_HEADER	= "tableFieldTableHeader";
		public static String TABLE_FIELD_VALUE	= "tableFieldTableValue";
	public static String TABLE_OPTION			= "tableOption";
	public static String TABLE_OPTION_HEADER = "tableOptionHeader";

	public static String TABLE_SEARCH        = "tableSearch";
	public static String TABLE_SEARCH_HEADER = "tableSearchHeader";
	public static String TABLE_SEARCH_PARAMETER = "tableSearchParameter";
	public static String TABLE_SEARCH_OPERATOR  = "tableSearchOperator";
	public static String TABLE_SEARCH_VALUE		= "tableSearchValue";
	public static String TABLE_SEARCH_FOOTER	= "tableSearchFooter";

	public static String TABLE_MASTER				= "tableMaster";
	public static String TABLE_MASTER_DESCRIPTION	= "tableMasterDescription";
	public static String TABLE_MASTER_VIEWLINK_LIST	= "tableMasterViewLinkList";
	public static String TABLE_MASTER_VIEWLINK		= "tableMasterViewLink";

	public static String SHARED_HEADER_CONTENT        = "headerContent";
	public static String SHARED_HEADER_MESSAGE_LIST   = "headerMessageList";

	// Buttons
	public static String BUTTON		                  = "btn btn-default";
	/**
	 * Every small button style below, such as FIELD_GROUP, FIELD_FILTER and the pager entries, is
	 * built from BUTTON_SMALL, so each resolves to "btn btn-default btn-xs" plus its own class.
	 */
	public static String BUTTON_SMALL		                  = BUTTON + " btn-xs";
	public static String BUTTON_PRIMARY		          = "btn btn-primary";
	public static String BUTTON_SUBTABLE		      = BUTTON + " btn-subtable";
		public static String MENU_LIST			      = "menuList";
		public static String MENU_TOOLBAR			  = MENU_LIST + " btn-toolbar";
		public static String MENU_BLOCK			      = "menuBlock btn-group";
		public static String MENU_ITEM			      = "menuItem " + BUTTON;
		/**
		 * Resolves to "menuItem btn btn-default menuPlus", the same class list
		 * SharedContentNavigation writes out literally for its buttons, so changing one of them
		 * does not change the other.
		 */
		public static String MENU_ITEM_PLUS		      = MENU_ITEM + " menuPlus";
		public static String MENU_POPUP		          = "menuPopupSelector";
		public static String CHART_SELECTOR           = "chartSelector btn-group";
        public static String CHART_BUTTON             = "chartItem btn btn-default";
    public static String FOOTERNOTES			= "footernotes";
    public static String FIELD_SORT			    = "fieldSort";
	public static String FIELD_GROUP		    = "fieldGroup " + BUTTON_SMALL;
	public static String FIELD_FILTER		    = "fieldFilter " + BUTTON_SMALL;
	// custom pager component
	public static String PAGER_BLOCK		= "pager";
	public static String PAGER_LINK			= "pagerLink " + BUTTON_SMALL;
	/**
	 * Selected and disabled pager entries add Bootstrap's disabled class, so PAGER_LINK_DISABLED
	 * is "pagerLink btn btn-default btn-xs disabled".
	 */
	public static String PAGER_SELECTED		= "pagerSelected " + BUTTON_SMALL + " disabled";
	public static String PAGER_SIZE			= "pagerPagesize " + BUTTON_SMALL;
	public static String PAGER_LINK_DISABLED = PAGER_LINK + " disabled";

	public static String UPDATE_SUBMIT			= "updateSubmit btn btn-primary";
	public static String UPDATE_SUBMIT_OPTIONS	= UPDATE_SUBMIT + " submitOption";
		/**
		 * Submit options chain three levels: UPDATE_SUBMIT_EDIT, for example, is "updateSubmit btn
		 * btn-primary submitOption actionEdit", so a stylesheet can target all submits, all option
		 * submits or one single action.
		 */
		public static String UPDATE_SUBMIT_LIST	= UPDATE_SUBMIT_OPTIONS + " actionList";
		public static String UPDATE_SUBMIT_SHOW	= UPDATE_SUBMIT_OPTIONS + " actionShow";
		public static String UPDATE_SUBMIT_EDIT	= UPDATE_SUBMIT_OPTIONS + " actionEdit";
	public static String UPDATE_SUBMIT_SURVEY			= UPDATE_SUBMIT + " submitSurvey";
		/**
		 * The survey buttons follow the same pattern on top of submitSurvey; the _EMPTY variants
		 * differ from their plain forms only in the last class.
		 */
		public static String UPDATE_SURVEY_NEXT			= UPDATE_SUBMIT_SURVEY + " actionNext";
		public static String UPDATE_SURVEY_PREV			= UPDATE_SUBMIT_SURVEY + " actionPrev";
		public static String UPDATE_SURVEY_LAST			= UPDATE_SUBMIT_SURVEY + " actionLast";
		public static String UPDATE_SURVEY_NEXT_EMPTY	= UPDATE_SUBMIT_SURVEY + " actionNextEmpty";
		public static String UPDATE_SURVEY_PREV_EMPTY	= UPDATE_SUBMIT_SURVEY + " actionPrevEmpty";
	public static String SEARCH_SUBMIT = "searchSubmit btn btn-primary";
	public static String UPDATE_CANCEL			= "updateCancel btn btn-default";
	public static String UPDATE_CANCEL_OPTIONS	= UPDATE_CANCEL + " submitOption";

	public static String DEBUGTIME			= "debugTime";
	public static String CODEUNIT_BUTTON		= "codeunitButton " + BUTTON;
	public static String CODEUNIT_BUTTON_MENU	= "codeunitButtonMenu btn-group";
	public static String CODEUNIT_SECTION		= "codeunitSection";

	public static String MENU_FILTER		= "menuFilter";

	public static String LIST_PARAM		= "param";
	public static String LIST_PARAM_SORT	= "paramSort";
	public static String LIST_PARAM_NAME	= "paramName";
	/**
	 * The list error, system warning and system message styles are Bootstrap labels that differ
	 * only in their colour class: danger, warning and info.
	 */
	public static String LIST_ERROR		= "listerror label label-danger";
	public static String SYSTEM_WARNING = "systemwarning label label-warning";
	public static String SYSTEM_MESSAGE = "systemmessage label label-info";

	// Tip, validity etc. in forms
	public static String FORM_HELP			= "formhelp";
	public static String FORM_ERROR		= "formerror";
	public static String FORM_INSTRUCTION	= "forminstruction";
	public static String FORM_PAGESELECTOR	= "formpageselector";
	public static String FORM_INPUT_GROUP		= "input-group";
	public static String FORM_INPUT_ADDON		= "input-group-addon";
	/**
	 * ScriptElementsValidatation puts this on the span that follows a validated field; it resolves
	 * to "input-group-addon input-validator", so the icon sits as an add-on inside a Bootstrap
	 * input group.
	 */
	public static String FORM_INPUT_VALIDATOR		= FORM_INPUT_ADDON + " input-validator";

	// Form - page selector
	public static String SELECTOR			= "tablePageSelector";
	public static String SELECTOR_FILLING	= "tablePageSelectorFilling";
	public static String SELECTOR_EMPTY	= "tablePageSelectorEmpty";
		public static String SELECTOR_ELEMENT_M	= "tablePageSelectorElement";
		public static String SELECTOR_ELEMENT_L	= "tablePageSelectorElementLeft";
		public static String SELECTOR_ELEMENT_R	= "tablePageSelectorElementRight";
		/**
		 * Unlike the other SELECTOR names, the link style is a Bootstrap button class list.
		 */
		public static String SELECTOR_LINK		= "pageLink btn btn-default";

	// Survey - Questionaire progress and messages
	public static String QUESTIONAIRE_PROGRESS		= "questionaireProgress";
	public static String QUESTIONAIRE_CONTINUE		= "questionaireContinue";
	public static String QUESTIONAIRE_MESSAGES		= "questionaireMessages";

	// Field content and input
	public static String FIELD_MEMO			= "memo";
	public static String FIELD_LINK_USE		= "linkuse";

	public static String FIELD_COMMENT		= "comment";
		public static String FIELD_COMMENT_USER	= "commentuser";
		public static String FIELD_COMMENT_TIME	= "commenttime";
		public static String FIELD_COMMENT_TEXT	= "commenttext";

	public static String FIELD_FILEDOWNLOAD	= "filedownload";
	public static String FIELD_FILEVERSION	= "fileversion";

	public static String FIELD_THUMBNAIL	= "thumbnail";

	public static String FIELD_NUMBER_HIGH	= "valueCritical";
	public static String FIELD_NUMBER_NORM	= "valueNormal";

	public static String NEWS_LIST			= "newsList";
	public static String NEWS_LIST_HEADER		= "newsListHeader";

	/**
	 * News items are Bootstrap panels with heading and body parts; the flag items below reuse
	 * panel and panel-body but have no heading class.
	 */
	public static String NEWS_ITEM			= "newsItem panel panel-info";
	public static String NEWS_ITEM_HEADER		= "newsHeader panel-heading";
	public static String NEWS_ITEM_CONTENT		= "newsContent panel-body";
	public static String NEWS_ITEM_AUTHOR		= "newsAuthor";

	public static String FLAG_ITEM				= "flagItem panel";
	public static String FLAG_ITEM_CONTENT			= "flagContent panel-body";
	public static String FLAG_ITEM_OPTIONS			= "flagOptions";

}
