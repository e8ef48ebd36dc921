/*
 * Holds the user-interface texts for one language, each with an English default, and fills them by
 * reflection from one row of the language table. While loading, it adds any column the table
 * lacks, using the field's current default as the column default, and refreshes the live view of
 * that table when it did so. It also writes a tooltip script of the menu labels into the webapp
 * script folder. Static lookups pick a language ID by name or by a two-letter locale, falling back
 * to the configured default. Date-name arrays and the number formatter are derived from
 * LocaleName, so LocaleName must be final before they are first requested.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.changes.DbViewHandler;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.LocaleDateNames;
import dk.p2e.util.LocaleFormatter;
import dk.p2e.util.LocaleFormatterFactory;
import dk.p2e.util.Systemout;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Each public String field is a text whose name is also its column name in the language table,
 * since loadFromDatabase reads a column with the same name into each field. Renaming or adding a
 * field therefore makes the next load add a matching column.
 */
public class Language {
	/**
	 * Set only from an integer column by loadFromDatabase: the value 1 gives true, and any other
	 * value gives false.
	 */
	public boolean LocaleKommaSeperator = false; 

	/**
	 * LocaleName drives several lookups: characters 3 to 5 name the tooltip script ("en_UK" gives
	 * "uk"), findByLocale matches its first two characters, and the formatter and date names are
	 * built from it.
	 */
	public String LocaleName = "en_UK", LocaleIcon = "icons\\language\\gb.png";
	public String LanguageName = "English";
	public String DateFormatDisplay = "dd/MM yyyy HH:mm";
	public String NullDisplay = "- empty -", OperationInProgress = "Please wait..";
	
	public String BooleanTrue = "Yes", BooleanFalse = "No";
	public String BigNumberThousand = "tus", BigNumberMillion = "mio", BigNumberBillion = "mia";
	public String TimeSeconds = "seconds", TimeMinutes = "minutes", TimeHours = "hours", TimeDays = "days", TimeMonths = "months", TimeYears = "years", TimeSeperator = "and";
	
	public String SubmitUpdate = "Update values", SubmitUpdateList = "Update &gt; List", SubmitUpdateShow = "Update &gt; Show", SubmitUpdateEdit = "Update &gt; Edit", SubmitUpdateNewMore = "Update &gt; Add another", SubmitCancel = "Cancel";
	public String SubmitNextQuestion = "Next", SubmitPrevQuestion = "Back", SubmitLastQuestion = "Last", SubmitNextMissingQuestion = "Next missing question", SubmitPrevMissingQuestion = "Back to missing question";
	
	
	public String PageHeader = "Formwise", PageFooter = "Copyright Formwise 1999-2014";
	public String SolutionOverviewHeader = "Solutions overview", ButtonShowAllFields = "Show all fields", ButtonHideLinks = "Hide links", ButtonCurrent = "Current";
	public String Quickfilter = "Quick filter", Quicksearch = "Quick search";
	public String QuicksearchAll = "All items", QuicksearchActive = "Status: Active",QuicksearchInActive = "Status: Inactive", QuicksearchModified = "Modified by ME", QuicksearchCreated = "Created by ME";
	
	public String Export = "export data", ExportAllFields = "all columns", ExportAllRecords = "all records", ExportParentData = "explode parents", ExportChildrenData = "explode children", ExportSysFormat = "system export";
	public String Options = "Views";
	public String OptionsQueriesCreateLabel = "Create new view", OptionsQueriesLabel = "Personal views", OptionsFormatsLabel = "Formats", OptionsPagesizeLabel = "Pagesize", OptionsSaveSubmit = "Save current query as view", OptionsDefaultName = "New view name";
	public String ButtonDocumentExport = "Word document", ButtonDocumentExportOO = "OO document";
	public String ButtonSpreadsheetExport = "Excel sheet", ButtonSpreadsheetExportOO = "OO spreadsheet";
	public String ButtonXml = "XML template", ButtonXmlRaw = "XML raw", ButtonAllColumns = "&raquo;";
	public String PagerStringOf =" of ", PagerStringPage = "Page ", PagerStringRecords = "Records ";
	public String SearchSubmit = "Search", GeneralSubmit = "Ok", SearchNewQuery = "create as new query", SearchOperatorOr = "OR", SearchOperatorAnd = "AND", SearchAddOrBlock = "insert OR", SearchAddAndBlock = "insert AND", SearchCurrentView = "--- CURRENT QUERY ---";
	public String SearchHeaderShow = "show", SearchHeaderField = "field", SearchHeaderCompare = "compare", SearchHeaderValue = "value";
	
	
	public String ValidateMessageEmpty = "Value is empty", ValidateMessageFailed = "Failed validation", ValidateMessageTxtViolate = "Not a valid input", ValidateMessageMinViolate = "Too small ", ValidateMessageMaxViolate = "Too large ", ValidateMessageDate = "year", ValidateMessageText = "text", ValidateMessageNums = "number";
	public String ValidateWaitingForUpdate = "Underlying values changed - please update", ValidateErrorInValues = "Error validating values", ValidateErrorWarning = "Validation issues: Please correct or check off IGNORE VALIDATION checkbox", ValidateIgnoreChanges = "Ignore recent changes ?", ValidateAutosaveIn = "Autosave in";
	public String PageSelectorShowall = "Show all", PageSelectorUpdate = "Update";
	public String AccesslogName = "Access by", AccesslogCount = "Acces count", AccesslogFirst = "First access", AccesslogLast = "Last access";
	public String AlertValueCopied = "Values copied", AlertValuePasted = "Values pasted", DeleteConfirm = "Delete this record ?";
	public String MeasurelogIndicator = "<!-- Time is beeing measured -->", MeasurelogStatus = "Status", MeasurelogActive = "Attention time", MeasurelogTotal = "Open time", MeasurelogWaiting = "Total time";
	public String MeasurelogFunctionSum = "Sums",  MeasurelogFunctionMin = "Minimum", MeasurelogFunctionMax = "Maximum" , MeasurelogFunctionAvg = "Average";
	public String StatuslogDate = "Change date", StatuslogUser = "Changed by", StatuslogStatus = "Status",StatuslogAction = "Action";

	public String FieldFileName = "File", FieldFileSize = "Size", FieldFileDate = "Uploaded", FieldFileUser = "Uploaded by", FieldFileType = "Type";
	public String FieldMailDate = "Date/time", FieldMailSubj = "Subject", FieldMailToCC = "To/CC", FieldMailFrom = "From", FieldMailSend = "Send email";
	public String FieldFileUploadDrag = "Drag files here", FieldFileUploadAlt = "or", FieldFileUploadAdded = "Added:", FieldFileUpload = "... upload file", FieldFileUploadSubmit = "Upload these files";
	public String FieldSubformAdd = "Add another entry", FieldSubformAddPrefix = "Add";
	public String FileUploadStart = "Upload files", FileUploadProgress = "Saving files", FileUploadComplete = "Upload complete";
	
	public String FileImportUpload = "Import CSV data", FileImportSucces = "Import succes", FileImportSuccesDownload = "Download result file", FileImportFailed = "File processing failed", FileImportError = "Error during import";
	public String FileImportTypeInsert = "Insert new records in table", FileImportTypeUpdate = "Update existing data (DataID required)", FileImportOptions = "Handling options", FileImportContinueOnError = "Continue on errors", FileImportIgnoreEmpty = "Ignore empty values";
	public String FileImportNoCodeunit = "Disable codeunits", FileImportNoValidation = "Disable validation", FileImportFieldDisplayName = "Allow field display names";
	
	public String FieldRemoteKeyChanged = "Lookup changed: Press update to reload", FieldRemoteKeyNoData = "No data found using lookup = ", FieldRemoteKeyError = "ERROR: Remote data not available:";
	public String FieldRemoteValueGenericError = "Error fetching data", FieldRemoteValueNoSuchField = "No such field found", FieldRemoteValueSourceMissing = "Remote source not found";
	
	public String FieldAddSignature = "Add my signature";
	public String ParameterHeader = "Parameters:";
	public String UsersOnline = "users online", ForgotPassword = "Forgot password ?", GenerateDocumentText = "Generate document" ;
	public String CaptchaDisplayName = "Validation", CaptchaHelpText = "Enter characters seen in the image",CaptchaErrorMessage = "The entered value did not match the picture";
	
	public String ErrorLoginFailed = "Cannot log in using provided username/password", ErrorNoLinesFound = "No records were found", ErrorPermissionDenied = "You do not have access to this ressource";
	public String ErrorFinderNoUniqueItem = "Multiple items found - please narrow down youre search", ErrorListCollectData = "Error collecting list data";
	public String ErrorValidation1 = "Please enter another value: [", ErrorValidation2 = "] is not valid";
	public String ErrorValidationMin = "Minimum not fulfilled", ErrorValidationMax = "Maximum not fulfilled", ErrorValidationEmpty = "Value was empty", ErrorValidationRegex = "Input validation failed", ErrorValidationWorkingDay = "Not a valid working day";
	
	public String ChartDistribution = "Distribution of" ;
	public String WindowHeaderSearch = "Search options", WindowHeaderFields = "Fields in list";
	/**
	 * The default tooltip path matches the file that loadFromDatabase writes for the default
	 * locale "en_UK", which is tooltips_uk.js.
	 */
	public String TooltipFileLocation = "script/tooltips_uk.js", CalendarFileLocation = "script/datepicker_uk.js";
	public String TaskTitle = "Task", TaskNotes = "Comment", TaskSolveBy = "Responsible", TaskSolveAt = "Deadline", TaskStatus = "Status";
	
	public String TaskStatusOpen = "Open", TaskStatusNew = "New", TaskStatusProgress = "In progress", TaskStatusSolved = "Completed", TaskStatusCancelled = "Cancelled";
	
	public String ContactName = "Name", ContactEmail = "Email", ContactPhone = "Phone", ContactMobile = "Mobile", ContactAddress = "Address", ContactNotes = "Notes";
	
	public String InfoCreated = "Created", InfoModified = "Modified", InfoCompleted = "Completed", InfoResume = "Resume", InfoField = "Field";
	
	public String LoginHeader = "<h3>Login to Formwise</h3>", LoginFooter = "", LoginButton = "Login", LoginForgotPassword = "Forgot password";
	
	public String NotifyDirected = "Directed: ";
	public String StatusFilterHidden = "Archive: ON";
	
	public String RunchartDetails = "Details", RunchartPeriod = "Period", RunchartViewtype = "View", RunchartShowChart = "Show chart";
	public String GenderMale = "Male", GenderFemale = "Female"; 
	
	public String QuestionPositive = "Agree", QuestionNegative = "Disagree", QuestionDontKnow = "Dont know", QuestionChoice = "Your answer:", QuestionResponse = "Recommended action:", QuestionComments = "Add comment:";
	public String QuestionairePageArea = "Subject:", QuestionaireProgress = "Progress:", QuestionaireContinue = "Ok, continue", QuestionaireMissingData = "Note that you have left questions unanswered";
	public String HelpExtension = "Description", HelpReference = "Reference";
	public String PivotAllItem = "All", PivotAgainst = "vs", PivotSumItem = "Sum", PivotHeader = "Pivot table parameters", PivotCols = "Columns", PivotRows = "Rows";
	public String MeasurelogFunctionCount = "Count";
	public String ReportSubmit = "Show results", ReportParameter = "Parameter", ReportFormat = "Format", ReportVariant = "Test type";
	public String Statistics = "Statistics", StatisticsHeader = "Statistic test variables" ,StatisticsPopulation = "Population";
	public String FieldNameResume = "Resume", FieldNameStatus = "Status", FieldNameActive = "Active", FieldNameRevision = "Revision";
	public String ErrorUnknownHeader = "Unknown error", ErrorUnknownMessage = "Sorry for the inconvinience. Your problem has been reported, and we will start correcting imidiately", ErrorUnknownDetails = "Error details";
	public String ErrorUnknownCallHelp = "Optionally contact one of the following administrators";
	public String ErrorReadingItem = "Error reading data", ErrorUpdatingItem = "Error updating values", ErrorSavingItem = "Error writing data", ErrorRenderingItem = "Error displaying data";
	public String ErrorNoDataInRange = "No data found in specified range";
	public String WarningRecordCopy = "Note: This is a copy of an existing record";
	public String NewsHeader = "Information";
	public String QuicksearchValue = "Has value", QuicksearchEmpty = "Is empty";
	public String QuicksearchFuture = "Future", QuicksearchPast = "Past", QuicksearchInDay = "Today", QuicksearchInMonth = "This month", QuicksearchInYear = "This year";
	public String QuicksearchPositive = "Positive", QuicksearchNegative = "Negative", QuicksearchZero = "Zero";
	public String QuicksearchMe = "Me", QuicksearchNotMe = "Other";
	public String QuicksearchGroup = "Group by";
	public String MessageChangePassword = "Please change your password", MessagePwTooSimple = "Your password is too simple", MessagePwExpires = "Your password will expire in";
	public String MessageTestSession = "TEST SESSION IN PROGRESS";
	public String UserCloneHeader = "Create new user", UserCloneParamName = "Full name", UserCloneParamGroups = "Groups to assign to user";
	public String UserCloneFailed = "Creation error !", UserCloneSucces = "Creation succes !" , UserCloneSuccesMessage = "User has been created and notified by email";
	
	public String menuContentData = "Data", menuContentTask = "Tasks", menuContentHours = "Hours", menuContentPeople = "People";
	public String resetPasswordHeader = "Reset password", resetPasswordButton = "Do password reset", resetPasswordSucces ="A new password has been sent to your email";
	public String menuStatistics = "Distribution count", menuStatisticsHtm = "Distribution in table", menuStatisticsCsv = "Export distribution";
	public String menuStatisticsPie = "Circle diagram of counts", menuStatisticsBar = "Bar diagram of counts", menuStatisticsDot = "Line / dot diagram of counts";
	public String menuAllItems = "Show shared list of all items in the system", menuRecentItems = "Recent items displayed", menuAnalyserActivity = "Activity analysis (OLAP)", menuAnalyserFlowtotal = "Flowtime generic (OLAP)", menuAnalyserFlowsteps = "Flowtime specific (OLAP)";
	public String menuSaikuOlap = "Saiku OLAP navigator" ,menuDesigner = "Solution designer", menuServices = "Service functions", menuUserCloning = "Create/clone user", menuShowHidden = "Show hidden solutions";
	public String menuMainMenu = "Main menu", menuMainMenuIndex = "Index", menuShowList = "Back to list view", menuSpatialMap = "Geo location", menuHeatmap = "Heatmap (color)", menuCalendar = "Calendar view by active date";
	public String menuCreateItem = "Create a new item",menuWindowSearch = "Simple search", menuWindowSearchAdvanced = "All search parameters, statistics and field selection", menuWindowFieldSelector = "Select fields displayed in list";
	public String menuSearchClear = "Reset list settings", menuWindowViews = "List of standard, shared and personal views (selections)", menuToggleHiddenMode = "Toggle archive mode on/off";
	public String menuItemShow = "Show", menuItemEdit = "Edit", menuItemFill = "Fill questionaire" ,menuTaskList = "View assigned tasks", menuFileList = "View attached files" ,menuNameList = "View attuned contacts" ,menuMailList = "View attuned emails";
	public String menuExportPrint = "Print view", menuExportTemplate = "Export document", menuExportWord = "Export as Word document", menuExportXL = "Export as XL Spreadsheet", menuExportXML = "Export as formattet XML", menuExportXMLRAW = "Export as standard XML";
	public String menuImportCSV = "Import CSV data: Update or insert)", menuItemCopy = "Copy values", menuItemPaste = "Paste values", menuItemDelete = "Delete record", menuStatisticTest = "Statistical Chi and t-tests", menuCrossTabulate = "Build build pivot table";
	public String menuRunCharts = "Show performance indicators", menuStatusHistory = "Status development over time", menuFlowDiagram = "Show flow diagram of this process", menuAccessLog = "Display the access log", menuMeasureLog = "Display time consumption";
	public String menuStatusLog = "Display the status log", menuRevisionLog = "Display past revisions", menuTimelineLog = "All record actvity chronological", menuAreaProfile = "Edit personal profile", menuAreaNotifications = "Item notifications";
	public String menuAreaNotepad = "Personal notepad", menuAreaFlags = "Flags and reminders", menuAreaAddNotification = "Add reminder", menuNewNotification = "Notification for you", menuAreaAddFlag ="Flag this item";
	public String menuAreaMessageList = "Support ticket", menuAreaMessageItem = "Add support ticket";
	public String menuLogout = "Log off Formwise";
	public String menuItemCreateSubitem = "Create child item";
	public String menuWindowClose = "Close window", menuFileDownload = "Download the file", menuFilePicture = "Show fullsize image";
	public String menuItemMenuHelp = "Help for menu options";
	
	public String menuDoLayoutClassic = "Layout slim line",menuDoLayoutRibbon = "Layout ribbon", menuDoLayoutBlockLeft = "Layout block left", menuDoLayoutBlockRight = "Layout block right";
	public String menuDoMenuSimple = "Simple menu", menuDoMenuAdvanced = "Advanced menu";
	public String menuGanttChart = "Gantt chart";
	
	public String HeaderTask = "Tasks", HeaderFiles = "Files", HeaderContacts = "Contacts", HeaderEmails = "Emails";
	public String HeaderPivottable = "Pivot table";
	public String PeriodFrom = "Start",PeriodTo = "End", HeaderStatTest = "Statistical test", HeaderStatVars = "Analyze variable", HeaderStatCategory = "Categorize variable", HeaderDistribution = "Count distribution", HeaderStatFischer = "Fischer exact test" ,HeaderStatAnova = "ANOVA test";
	public String HeaderStatXY = "XY plot / regression", HeaderStatPareto = "Pareto chart", HeaderStatPeriod = "Periodization", HeaderStatRunchart = "Run chart", HeaderStatSums = "Reporting";
	public String HeaderDashboard = "Dashboard", HeaderHeatmap = "Heatmap", HeaderStatusHistory = "Development";
	public String QuizHeaderAnswer = "Answer", QuizHeaderResult = "Result", QuizHeaderRightAnswer = "Right answer", QuizHeaderYourAnswer = "Your answer";
	
	
	public String QuizCorrect = "Correct", QuizWrong = "Wrong", QuizMissing = "Missing", QuizPoints = "pts";
	
	/**
	 * A new formatter is requested from the factory on each call using the current LocaleName.
	 * Nothing is cached here, unlike the date-name arrays below.
	 */
	public LocaleFormatter getLocaleFormatter() {
		return LocaleFormatterFactory.getLocaleFormatter(this.LocaleName);
	}

	/**
	 * These four arrays are null until their getter first runs. They then keep the names for the
	 * LocaleName in force at that moment, so a later change of LocaleName does not refresh them.
	 */
	String[] weekLong;
	String[] weekShort;
	String[] monthLong;
	String[] monthShort;
	/**
	 * This getter fills the cache on the first call and returns the same array object on every
	 * later call. The three getters below follow the same pattern.
	 */
	public String[] getWeekdayNamesLong() {
		if (weekLong == null) {
			weekLong =  LocaleDateNames.getWeekdayLongArray(LocaleName);
		}
		return weekLong;
	}
	
	public String[] getWeekdayNamesShort() {
		if (weekShort == null) {
			weekShort =  LocaleDateNames.getWeekdayShortArray(LocaleName);
		}
		return weekShort;
	}
	
	
	public String[] getMonthNamesLong() {
		if (monthLong == null) {
			monthLong =  LocaleDateNames.getMonthLongArray(LocaleName);
		}
		return monthLong;
	}
	
	public String[] getMonthNamesShort() {
		if (monthShort == null) {
			monthShort =  LocaleDateNames.getMonthShortArray(LocaleName);
		}
		return monthShort;
	}
	
	/**
	 * Makes a text safe to place inside a single-quoted script string literal. A null value
	 * becomes the text null.
	 */
	private static String escapeScriptString(String s) {
		// String.valueOf maps a null value to the four letters "null", so a NULL database label
		// still produces a valid script literal.
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (char c : v.toCharArray()) {
			// The characters handled here are backslash, both quote marks, control characters
			// below 0x20, the angle brackets, ampersand, and the two Unicode line and paragraph
			// separators. Each of these could end the literal, break the line, or be read as
			// markup if left as it is.
			if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	

	/**
	 * The result always starts as a new Language with all defaults. If no row matches the ID, or
	 * the query fails, those defaults are returned and an empty tooltip script is still written.
	 */
	public static Language loadFromDatabase(int LanguageID, Connection conn) throws ClassNotFoundException {
		Language tmp = new Language();

		// The menu labels collected here are written to the tooltip script after the row is read,
		// one setTooltip call per line.
		StringBuilder tooltip = new StringBuilder("");
		// This flag becomes true as soon as one ALTER is attempted, even if that ALTER fails. It
		// triggers the single view refresh at the end of the method.
		boolean anyDbStructureChanges = false;
		ResultSet rs = null;
		// The ID is an int, so only digits enter the quoted condition.
		String sql = "SELECT * FROM " + DbNames.LANGUAGE + " WHERE LanguageID='" + LanguageID +"'";
		try {
			
			rs = conn.createStatement().executeQuery(sql);
			// Only the first matching row is used. With no row, the fields keep their defaults and
			// no column is ever added.
			if (rs.next()) {
				// The fields are listed through reflection, so the set of columns read follows the
				// set of fields declared in this class.
				Class languageClass = tmp.getClass();
				Field[] fields =  languageClass.getDeclaredFields();
				
				// The flag is reset to false before reading, so a missing or NULL column value
				// (getInt returns 0) leaves it false.
				tmp.LocaleKommaSeperator = false;
				if (rs.getInt("LocaleKommaSeperator") ==1) {
					tmp.LocaleKommaSeperator = true;
				}
				
				// field 0 (LocaleKommaSeperator) is read separately above
				for (int i=1;i<fields.length;i++) {
					// The field name is used both as the column label read from the result set and
					// as the column name in any ALTER statement.
					String name = fields[i].getName(); 
					try  {	
						// getString throws when the row has no such column, which is what sends
						// control to the outer catch and adds the column. A SQL NULL instead
						// returns null, and that null then replaces the English default.
						String value = rs.getString(name);
						try {
							// Assigning through reflection overwrites the default already in the
							// field. The menu-label check below runs only if this assignment
							// succeeds.
							fields[i].set(tmp, value);
							// tooltip script only covers the menu* labels
							if (name.startsWith("menu")) {
								// The label is escaped before it is inserted between single quotes
								// in the generated script.
								tooltip.append("setTooltip('" +name+"','" + escapeScriptString(value) + "');\n");
							}
						} catch (Exception ex) {
							// cannot assign value - ignore
						}
					} catch (Exception ex) { // table does not contain this value, alter the language table
						// This block runs when reading the column failed. The field still holds
						// its default, so that default becomes both the value used now and the
						// stored default for the new column.
						try {
							anyDbStructureChanges = true;
							// The value read here is the field's built-in default, for example
							// "Cancel" for SubmitCancel. The cast assumes the field holds a
							// String.
							String defaultValue = (String)fields[i].get(tmp);
							// Each new column is varchar(128). The default is placed inside single
							// quotes exactly as it is, and a failure is printed and the loop goes
							// on to the next field.
							DbConnection.execute("ALTER TABLE "+DbNames.LANGUAGE+" ADD " + name + " varchar(128) DEFAULT '" + defaultValue+ "'", conn );
						} catch (Exception altex) {
							altex.printStackTrace();
						}
						
					}	
				}
			}
		} catch (SQLException ex) {
			// Query failures are only printed, so the caller still receives the defaults together
			// with any fields already assigned.
			ex.printStackTrace();
		} finally {
			// The result set is closed in finally whether reading succeeded or not.
			DbClose.close(rs);
		}
		
		try {
			// This call needs LocaleName to be at least five characters long. A shorter name
			// throws here, the outer catch logs it, and no script is written.
			String langPrefix = tmp.LocaleName.substring(3, 5).toLowerCase();
			// The file name is made from the lowercased region part, so "da_DK" writes
			// tooltips_dk.js into the webapp script folder and replaces any earlier file of that
			// name.
			String scriptPath = ServerInstance.getPathWebappFolderScript() + "tooltips_" + langPrefix + ".js";
			Systemout.printdebug("Writing: " + scriptPath);
			try {
				// The file is written with the configured default character encoding. The text is
				// pure ASCII apart from label characters that escapeScriptString passed through
				// unchanged.
				Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(scriptPath), Policy.defaultCharEncoding));
				out.write(tooltip.toString());
				// Closing the writer flushes the buffer. If write throws, close is skipped and the
				// error is logged below.
				out.close();
				
			} catch (Exception ex) {
				// A write failure is logged as an engine error event and does not stop the load,
				// so the caller still gets the language.
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error writing: " + scriptPath, null, ex);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,"Error writing script", null, ex);
		}
		
		// The live view of the language table is refreshed only when at least one ALTER was
		// attempted, so the view can include the new columns.
		if (anyDbStructureChanges) {
			 try {
				 DbViewHandler.updateSpecificLiveView(DbNames.LANGUAGE, conn);
			 } catch (Exception ex) {
				 ex.printStackTrace();
			 }
		}

		// The returned object is always non-null, whatever failed above.
		return tmp;
	}
	
	
	/**
	 * The lookup tries three steps in order and treats any result above zero as found: the exact
	 * LanguageName, then the configured default ID if that row exists, then the smallest
	 * LanguageID in the table.
	 */
	public static int findByName(String languageName, Connection conn) {
		// Doubling single quotes keeps a name like O'Brien inside the quoted condition. A null
		// name becomes the text null in that condition.
		String safeName = languageName == null ? null : languageName.replace("'", "''");
		int languageID = DbConnection.dLookupInt("LanguageID", DbNames.LANGUAGE, "LanguageName= '" + safeName + "'", conn);
		// For example, a name with no matching row falls through to the check on the default ID
		// below.
		if (languageID > 0) {
			return languageID;
		}
		// This step only confirms that the row for the configured default ID still exists before
		// returning that ID.
		languageID = DbConnection.dLookupInt("LanguageID", DbNames.LANGUAGE, "LanguageID=" +Policy.defaultLanguageID, conn);
		// If the default row is also missing, the minimum existing ID is returned, with an empty
		// condition covering the whole table.
		if (languageID>0){
			return languageID;
		}
		// return the first available language
		return DbConnection.dLookupInt("MIN(LanguageID)", DbNames.LANGUAGE, "", conn);
	}
	
	/**
	 * The browser locale is matched against the first two characters of LocaleName, so "da"
	 * matches a row with "da_DK". The first matching row wins, and the configured default ID is
	 * returned when nothing matches.
	 */
	public static int findByLocale(String localeFromBrowser, Connection conn) {
		// The default ID is assigned up front, so it is the result for no match, a null locale, or
		// a failed query.
		int LanguageID = Policy.defaultLanguageID;
		// The prepared parameter binds the browser value directly, so it is compared without any
		// quoting. A value longer than two characters such as "da-DK" cannot match.
		String sql = "SELECT LanguageID FROM " + DbNames.LANGUAGE +" WHERE LEFT(LocaleName,2)=?";
		PreparedStatement ps = null; ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1,localeFromBrowser);
			rs = ps.executeQuery();
			// Only the first row is read. When several languages share the same two letters, the
			// database's row order decides which ID is returned.
			if (rs.next()) {
				LanguageID = rs.getInt(1);
			}
		} catch (Exception ex) {
			// On any exception the default ID is returned, and the finally block still closes the
			// result set and the statement.
			return LanguageID;
		} finally {
			DbClose.close(rs);
			DbClose.close(ps);
		}
		return LanguageID;	
	}
	
}
