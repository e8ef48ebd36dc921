/*
 * Holds the string names shared across the web layer: servlet path words, request parameter and
 * field names, service and command keywords, file format codes and three int codes. Every member
 * is a public static field set once when the class is first loaded, and many are built by joining
 * a shared prefix declared above them, so the class also fixes the naming scheme for families of
 * related parameters. HttpNamesTranslate reads the three numbered query prefixes and LOOKUP_VALUE
 * from here when it turns plain request parameters into numbered query entries.
 */
package dk.p2e.blanket.html;

// --------------------------------------------------------------------------------------------
public class HttpNames
    {                
    // --------------------------------------------------------------------------------------------
    public static String SERVLET_LOGIN 			= "login";
    /**
     * None of these fields is final, so assigning one at runtime changes it for every reader in
     * the JVM, while any field already derived from it by concatenation keeps the value computed
     * when the class was loaded.
     */
    public static String SERVLET_LOGINSSO		= "loginsso";
    public static String SERVLET_MAIN  			= "main";
    public static String SERVLET_MAIN_PUBLIC 	= "mainpublic";
    public static String SERVLET_REST			= "rest";
    public static String SERVLET_WEBDAV			= "webdav";
    public static String SERVLET_SEARCH 		= "search";
    public static String SERVLET_SERVICE 		= "service";
    public static String SERVLET_QUICKFILTER 	= "quickfilter";
    public static String SERVLET_TIMESPENT      = "timespent";
    public static String SERVLET_UNIQUEKEY      = "uniquekey";
    public static String SERVLET_DOWNLOAD       = "download";
    public static String SERVLET_DOWNLOADLOCAL  = "downloadlocal";
    public static String SERVLET_UPLOAD         = "upload";
    public static String SERVLET_UPLOADLOCAL    = "uploadlocal";   
    public static String SERVLET_FILEIMPORT     = "fileimport"; 
    public static String SERVLET_LOOKUP         = "lookup";   
    /**
     * SERVLET_LOOKUP and LOOKUP_VALUE both hold "lookup", so a comparison against either value
     * also matches the other. LOOKUP_VALUE is the one parameter name HttpNamesTranslate puts in
     * its ignore set, so changing it changes which request parameter is left out of the translated
     * query.
     */
    public static String LOOKUP_VALUE		    = "lookup";
    public static String SERVLET_CSS     		= "stylesheet"; 
    public static String SERVLET_CARD		    = "exportcard";
    public static String SERVLET_INTERFACE		= "webinterface";
    public static String SERVLET_AUTHENTICATE	= "webauthenticate";
    public static String AUTHENTICATE_TYPE		= "authType";
    public static String SERVLET_BARCODE		= "barcode";
    // --------------------------------------------------------------------------------------------
    public static String AJAX_CONCURRENCY_OTHER	= "OTHER";
    public static String AJAX_CONCURRENCY_ALONE	= "ALONE";
    public static String AJAX_MEASURE_ACTIVE	= "secActive";
    public static String AJAX_MEASURE_TOTAL		= "secTotal";    
    // --------------------------------------------------------------------------------------------
    public static String SERVLET_EXTERNAL_PREFIX		= "";
    public static String SERVLET_EXTERNAL_PROFILE 		= SERVLET_EXTERNAL_PREFIX + "AreaProfile.do";
    public static String SERVLET_EXTERNAL_NOTIFIY       = SERVLET_EXTERNAL_PREFIX + "AreaNotifications.do";
    public static String SERVLET_EXTERNAL_VIEWS         = SERVLET_EXTERNAL_PREFIX + "AreaNotepad.do";
    public static String SERVLET_EXTERNAL_FLAGLIST		= SERVLET_EXTERNAL_PREFIX + "AreaFlagged.do";
    public static String SERVLET_EXTERNAL_FLAGITEM		= SERVLET_EXTERNAL_PREFIX + "AreaFlagEdit.do";
    public static String SERVLET_EXTERNAL_MESSAGELIST	= SERVLET_EXTERNAL_PREFIX + "AreaMessageList.do";
    public static String SERVLET_EXTERNAL_MESSAGEITEM	= SERVLET_EXTERNAL_PREFIX + "AreaMessageItem.do";    
    public static String SERVLET_EXTERNAL_DIAGRAM		= SERVLET_EXTERNAL_PREFIX + "PublicFlowDiagram.do";
    public static String SERVLET_EXTERNAL_USERCARD		= SERVLET_EXTERNAL_PREFIX + "PublicUserCard.do";
    public static String SERVLET_EXTERNAL_DESIGNER		= SERVLET_EXTERNAL_PREFIX + "FormList.do";
    public static String SERVLET_EXTERNAL_RESETPASSWORD	= SERVLET_EXTERNAL_PREFIX + "PublicResetPassword.do";    
    // --------------------------------------------------------------------------------------------
    public static String SERVLET_OLAP				= "olapview.jsp?query=";
    public static String SERVLET_OLAP_ACTIVITY		= SERVLET_OLAP + "Activity";
    public static String SERVLET_OLAP_FLOWSTEPS		= SERVLET_OLAP + "Flowsteps";
    public static String SERVLET_OLAP_FLOWTOTAL		= SERVLET_OLAP + "Flowtotal";    
    // --------------------------------------------------------------------------------------------
    public static String DATA_PREFIX 			= "DATA_";
    public static String NEW_POSTFIX 			= "_NEW";   
    public static String UPDATE_ACTION          = DATA_PREFIX + "UPDATE_ACTION";
    public static String STATE_PAGE 			= DATA_PREFIX + "STATE_PAGE";  
    public static String SUBFORM_SESSION 		= "SubformSession";
    // --------------------------------------------------------------------------------------------
    public static String QUERY_PREFIX 			= "QUERY_";
    public static String QUERY_FIELD_PREFIX 	= QUERY_PREFIX + "FIELD_";
    public static String QUERY_OPERATOR_PREFIX 	= QUERY_PREFIX + "OPERATOR_";
    public static String QUERY_VALUE_PREFIX 	= QUERY_PREFIX + "VALUE_";
    public static String QUERY_ADD_OR 			= QUERY_PREFIX + "ADD_OR";
    public static String QUERY_ADD_AND 			= QUERY_PREFIX + "ADD_AND";    
    public static String QUERY_DELETE 			= QUERY_PREFIX + "DELETE";
    public static String QUERY_NEW 				= QUERY_PREFIX + "NEW";     
    public static String QUERY_XMLDATA 			= QUERY_PREFIX + "XMLDATA";
    public static String QUERY_GROUPBY 			= QUERY_PREFIX + "GROUPBY";
    public static String QUERY_GROUPBY_FORMAT 	= QUERY_PREFIX + "GROUPBY_FORMAT";
    /**
     * Unlike the upper-case query names above, these append mixed-case words, and constant name
     * and value differ, for example QUERY_RUNCHART_ENDS holds "QUERY_TimeTo", so search the source
     * by constant name rather than by the value text.
     */
    public static String QUERY_RUNCHART_ITEM	= QUERY_PREFIX + "TimeItemID";
    public static String QUERY_RUNCHART_VIEW	= QUERY_PREFIX + "TimeViewID";
    public static String QUERY_RUNCHART_FROM	= QUERY_PREFIX + "TimeFrom";
    public static String QUERY_RUNCHART_ENDS	= QUERY_PREFIX + "TimeTo";
    public static String QUERY_GANT_FROM		= QUERY_PREFIX + "GantFrom";
    public static String QUERY_GANT_ENDS		= QUERY_PREFIX + "GantTo";    
    public static String QUERY_SHOWFIELD 		= QUERY_PREFIX + "SHOWFIELD";
    /**
     * MENU_SHOW_HIDDEN sits among the query names but has no QUERY_PREFIX, so a filter on the
     * "QUERY_" start leaves it out, whereas every name from PAGE_SIZE down to REVISION does carry
     * the prefix.
     */
    public static String MENU_SHOW_HIDDEN 		= "MenuShowHidden";
    public static String PAGE_SIZE 				= QUERY_PREFIX + "PageSize";
    public static String PAGE_OFFSET 			= QUERY_PREFIX + "PageOffset";
    /**
     * "QUERY_SortOrder" is the start of "QUERY_SortOrderDesc", and "QUERY_Grouping" likewise
     * starts "QUERY_GroupingDesc", so a startsWith test for an ascending name also matches its
     * descending partner; use equals to tell them apart.
     */
    public static String SORT_AZ 				= QUERY_PREFIX + "SortOrder";
    public static String SORT_ZA 				= QUERY_PREFIX + "SortOrderDesc";
    public static String GROUP_AZ 				= QUERY_PREFIX + "Grouping";
    public static String GROUP_ZA 				= QUERY_PREFIX + "GroupingDesc";
    public static String STATISTIC_PARAM 		= QUERY_PREFIX + "StatisticParam";
    public static String STATISTIC_GROUP1 		= QUERY_PREFIX + "StatisticGroup1";
    public static String STATISTIC_GROUP2 		= QUERY_PREFIX + "StatisticGroup2";
    public static String STATISTIC_GROUP3 		= QUERY_PREFIX + "StatisticGroup3";
    public static String STATISTIC_GROUP4 		= QUERY_PREFIX + "StatisticGroup4";
    public static String STATISTIC_FIXZERO 		= QUERY_PREFIX + "StatisticFixZero";
    public static String STATISTIC_VARIANT 		= QUERY_PREFIX + "StatisticVariant";
    public static String STATISTIC_AXISX 		= QUERY_PREFIX + "StatisticAxisX";
    public static String STATISTIC_AXISY 		= QUERY_PREFIX + "StatisticAxisY";
    public static String STATISTIC_INTERVAL		= QUERY_PREFIX + "StatisticInterval";
    public static String STATISTIC_NOTES 		= QUERY_PREFIX + "StatisticNotes";
    public static String PIVOT_X 				= QUERY_PREFIX + "PivotX";
    public static String PIVOT_Y 				= QUERY_PREFIX + "PivotY";
    public static String PIVOT_VALUE 			= QUERY_PREFIX + "PivotValue";
    public static String PIVOT_OPTION 			= QUERY_PREFIX + "PivotOption";     
    public static String PIVOT_FUNCTION 		= QUERY_PREFIX + "PivotFunction";     
    /**
     * REVISION holds "QUERY_Revision", which is a different parameter from COMMAND_LOG_REVISION,
     * the plain command word "revision".
     */
    public static String REVISION	            = QUERY_PREFIX + "Revision";
    // --------------------------------------------------------------------------------------------
    public static String FORMAT					= "format";
    public static String FORMAT_SPREADSHEET 	= "xls";
    public static String FORMAT_DOCUMENT 		= "doc";
    public static String FORMAT_SPREADSHEET_OO  = "ods";
    public static String FORMAT_DOCUMENT_OO     = "odt";
    public static String FORMAT_XMLDATA			= "xml";
    /**
     * FORMAT_XMLRAW has the same value "xml" as FORMAT_XMLDATA, so a received format string by
     * itself cannot tell the two apart.
     */
    public static String FORMAT_XMLRAW			= "xml";
    // --------------------------------------------------------------------------------------------
    public static String STYLE 					= "style";        			// Default CSS Check
    public static String STYLEID 				= "Style";        			// Alternative CSS Define
    public static String TEMPLATE 				= "template";          		// Default Template Check
    public static String TEMPLATEID 			= "Template";      			// Alternative Template Define
    public static String LANGUAGEID 			= "Language";      			// Alternative Language Define
    public static String WRAPPERID 				= "Wrapper";       			// Alternative Wrapper Define
    public static String STYLESHEETID 			= "Stylesheet";    			// Alternative Stylesheet Define
    public static String DASHBOARDID 			= "Dashboard";    			// Alternative Dashboard Define	
    public static String SEARCHINDEXING	        = "SearchIndexing";		    // Required Search Indexing
    // --------------------------------------------------------------------------------------------
    public static String LIST_ARCHIVED			= "Hidden";					// Additional parm
    public static String LIST_VIEWEDIT			= "Option";					// Quick List Selector 
    public static String LIST_SEARCH			= "Search"; 				// Search Criteria & List Design 
    	/**
    	 * Unlike the string names around them, these three are int values 0, 1 and 2 indented
    	 * under LIST_SEARCH; they must stay distinct from one another to be told apart.
    	 */
    	public static int LIST_SEARCH_FIELDSEELCT	= 0;
    	public static int LIST_SEARCH_NORMAL		= 1;
    	public static int LIST_SEARCH_ADVANCED		= 2;
    public static String LIST_ALLFIELDS			= "ShowAll";
    public static String LIST_ALLRECORDS	    = "ListAll";
    public static String LIST_GETPARENTS		= "GetParents";
    public static String LIST_GETCHILDREN		= "GetChildren";
    public static String LIST_DENORMALIZE   	= "Repeat";
    public static String LIST_SYSFORMAT	        = "SysFormat";
    // --------------------------------------------------------------------------------------------
    public static String CALENDAR_PERIOD 		= QUERY_PREFIX + "Period";
    public static String CALENDAR_FIELD 		= QUERY_PREFIX + "PeriodField";  
    // --------------------------------------------------------------------------------------------
    public static String HIDELINKS 				= "HideLinks";
    public static String HIDEMENUS  			= "HideMenus";
    public static String AJAXMODE			    = "AjaxMode";
    public static String BOOTSTRAP			    = "UseBootstrap";
    public static String LARGEMENU			    = "LargeMenu";    
    public static String LINKDELETE  			= "LinkDelete";
    public static String NEWQUERYNAME  			= "saveNewQueryName";
    /**
     * The constant is called SHOWPARAMS but the text it holds is "DebugOn".
     */
    public static String SHOWPARAMS				= "DebugOn";
    // --------------------------------------------------------------------------------------------
    public static String SERVICE_SAVEMEASURE	= "SaveMeasure";
    public static String SERVICE_SAVEEVENTS		= "SaveEvents";
    public static String SERVICE_CACHECLEAR     = "CacheClear";
    public static String SERVICE_CACHEENABLE    = "CacheEnable";
    public static String SERVICE_CACHEDISABLE   = "CacheDisable";    
    public static String SERVICE_USERSONLINE    = "UsersOnline";
    public static String SERVICE_SERVERSTATUS   = "ServerStatus";
    public static String SERVICE_RECENTERRORS   = "RecentErrors";
    public static String SERVICE_SYSTEMINFO     = "ServerEnvironment";
    public static String SERVICE_DBCATALOG      = "DatabaseVariables";
    public static String SERVICE_DBCHANGES      = "DatabaseChanges";
    public static String SERVICE_LANGUAGE	    = "LanguageOverwrite";
    public static String SERVICE_RELOADPOLICY   = "ReloadPolicies";
    public static String SERVICE_RELOADPERMISSIONS   = "ReloadPermissions";
    public static String SERVICE_ENCRYPTPASSWORDS   = "EncryptPasswords";
    public static String SERVICE_LOADLIBRARIES  = "LoadExternalLibraries";
    public static String SERVICE_CONFIRM_ACTION   = "ConfirmAction";        // User must confirm action            
    public static String SERVICE_MEMORYUSAGE    = "MemoryUsage";
    public static String SERVICE_INDEXPROCESS   = "IndexBlobs";
    public static String SERVICE_INDEXFILES     = "IndexFiles";
    public static String SERVICE_REBUILDVIEWS   = "RebuildViews";
    public static String SERVICE_REBUILDCUBES   = "RebuildCubes";
    public static String SERVICE_REBUILDFOLDER  = "RebuildFolders";
    public static String SERVICE_REFRESHBASEDATA= "RefreshBaseData";
    public static String SERVICE_LISTFOLDERS    = "ListFolderContents";
    public static String SERVICE_SQLCLIENT	    = "SqlStatements";
    public static String SERVICE_BUILDTOKEN	    = "BuildSecurityToken";   
    public static String SERVICE_SESSIONTIMEOUT	= "SessionTimeout";   
    public static String SERVICE_SENDTESTMAIL	= "SendTestMail";
    public static String SERVICE_LICENSEINFO	= "UsageInformation";
    public static String SERVICE_SIGNALMAINTENCE= "SignalMaintence";
    public static String SERVICE_SIGNALEMERGENCY= "SignalEmergency";
    public static String SERVICE_SIGNALCLEAR	= "SignalClear";
    public static String SERVICE_REFRESHTEMPLATES="RefreshTemplates";
    public static String SERVICE_REFRESHRESUME	= "RebuildResume";
    public static String SERVICE_MONITORLINK 	= "ServerMonitorPage";
    public static String SERVICE_PACKAGEINSTALL = "PackageInstall";    
    // --------------------------------------------------------------------------------------------
    public static String DOWNLOAD_THUMB         = "Thumbnail";
    public static String DOWNLOAD_EMAIL         = "Email";
    public static String DOWNLOAD_USER          = "User";
    public static String DOWNLOAD_VERSION       = "Versionlist";
    /**
     * DOWNLOAD_TEMPLATE holds "Template", the same text as TEMPLATEID, so a string comparison
     * cannot tell which of the two a value stands for.
     */
    public static String DOWNLOAD_TEMPLATE      = "Template";
    // --------------------------------------------------------------------------------------------
    public static String STEP_WANTED      		= "StepNumber";
    public static String STEP_CURRENT     		= "StepNumberThis";
    public static String STEP_PREVIOUS    		= "StepNumberPrev";
    // --------------------------------------------------------------------------------------------
    public static String COMMAND	     	    = "command"; 
    public static String COMMAND_EMPTY			= "empty";	    	
    public static String COMMAND_INDEX			= "index";
    public static String COMMAND_BOARD			= "board";
    public static String COMMAND_LIST			= "list";
    public static String COMMAND_HEAT			= "heat"; 
    public static String COMMAND_CALM			= "calm";
    public static String COMMAND_GANT			= "gant";
    public static String COMMAND_MAPS			= "maps";
    public static String COMMAND_SUMS			= "sums";
    /**
     * The eight values "stat", "stav", "stas", "staa", "stap", "star", "stac" and "staf" share
     * their first three letters, so only an exact comparison separates them.
     */
    public static String COMMAND_STAT			= "stat"; 
    public static String COMMAND_STAV           = "stav";
    public static String COMMAND_STAS           = "stas";
    public static String COMMAND_STAA           = "staa";
    public static String COMMAND_STAP			= "stap";
    public static String COMMAND_STAR			= "star";
    public static String COMMAND_STAC			= "stac";
    public static String COMMAND_STAF		    = "staf";
    public static String COMMAND_XTAB			= "xtab";
    public static String COMMAND_DIST			= "dist";
    public static String COMMAND_TIME			= "time";
    public static String COMMAND_TIFF			= "tiff";
    public static String COMMAND_OPEN			= "open";
    public static String COMMAND_TASK			= "task";
    public static String COMMAND_FILE			= "file";
    public static String COMMAND_NAME			= "name";
    public static String COMMAND_MAIL			= "mail";
    public static String COMMAND_FIND			= "find";
    public static String COMMAND_NEW			= "new";
    public static String COMMAND_SHOW			= "show";
    public static String COMMAND_EDIT			= "edit"; 
    public static String COMMAND_EXPORT			= "export";
    public static String COMMAND_SAVE			= "save";
    public static String COMMAND_SEND			= "send";
    public static String COMMAND_SYNC			= "sync";
    public static String COMMAND_CALC			= "calc";
    public static String COMMAND_GRID			= "grid";
    /**
     * COMMAND_BUILDTEST holds "test", the same text as LOGIN_TEST, and the COMMAND_LOG_ values
     * below are plain words with no log prefix, for example COMMAND_LOG_STATUS is "status".
     */
    public static String COMMAND_BUILDTEST		= "test";
    public static String COMMAND_LOG_MEASURE	= "measure";
    public static String COMMAND_LOG_STATUS		= "status";
    public static String COMMAND_LOG_ACCESS		= "access";
    public static String COMMAND_LOG_REVISION   = "revision";
    public static String COMMAND_LOG_TIMELINE   = "timeline";
    public static String COMMAND_XSD            = "xsd";
    public static String COMMAND_WADL           = "wadl";  
    // --------------------------------------------------------------------------------------------
    public static String LOGIN_NAME  			= "login";
    public static String LOGIN_PASS  			= "password";
    public static String LOGIN_TEST		     	= "test";
    public static String LOGIN_SSOSTAMP         = "securitystamp";
    public static String LOGIN_SSOTOKEN         = "securitycheck";
    public static String LOGIN_SSOCHALLENGE     = "securitychallenge";
    public static String LOGOUT					= "logout";
    // --------------------------------------------------------------------------------------------
    public static String REF_SAGID       		= "SagID";
    public static String REF_DATAID      		= "DataID";
    public static String REF_PARENTDATAID		= "ParentDataID";
    public static String REF_ITEMID      		= "ID";
    public static String REF_USERID 	 		= "UserID";
    public static String REF_GROUPID 	 		= "GroupID";
    /**
     * REF_FELTID ("FeltID") and REF_FIELDID ("FieldID") are separate names with separate values,
     * while REF_SAVEFELTID has FELT in its constant name but holds "SaveFieldID".
     */
    public static String REF_FELTID     		= "FeltID";
    public static String REF_FIELDID	 		= "FieldID";
    public static String REF_FILEID             = "FileID";
    public static String REF_SAVEFELTID  		= "SaveFieldID";
    public static String REF_PERSISTENCE 		= "PersistenceID";
    // --------------------------------------------------------------------------------------------
    public static String EXPORT_TYPE			= "Export";
    public static String FILE_TABLE		        = "Tablename";
    // --------------------------------------------------------------------------------------------
    public static String SECURITYTEST		    = "SecurityTest";
    /**
     * SECURITYTOKEN holds "SecurityCheck" and LOGIN_SSOTOKEN holds "securitycheck"; they differ
     * only in case, so only a case-sensitive comparison keeps them apart.
     */
    public static String SECURITYTOKEN		    = "SecurityCheck";
    public static String TIMESTAMP		        = "Timestamp";
    public static String TOOGLE_POLICY_VALUE	= "PolicyToggle";
    // --------------------------------------------------------------------------------------------
    public static String ALIAS_FIELD 			= "field";
    public static String ALIAS_VALUE 			= "value";
    public static String REST_REWRITE_PARAMETERS= "REST_rewrite";
    /**
     * The three CMSINTERFACE_ names are single letters, "q", "v" and "f", and must stay distinct
     * from one another.
     */
    public static String CMSINTERFACE_QUERY     = "q";
    public static String CMSINTERFACE_PARAMETER = "v";
    public static String CMSINTERFACE_FORMAT    = "f";
    public static String SQL_STATEMENT          = "statement";
    public static String SQL_RESPONSE           = "response";
    // --------------------------------------------------------------------------------------------
    
    }
