package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SharedContentBuilder;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.Query;
import dk.p2e.blanket.form.handler.QueryFactory;
import dk.p2e.blanket.form.handler.ViewHandler;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ElementWindow;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Hashtable;

/** 
 * Data list visning.
 * 
 */
public class FormViewList extends FormView {
	
	public FormViewList () {
	}
	
	/** To keep track of the system fields. */
	public int systemFieldCount = 0;
	
	public FormViewList (Command _command, Security _security) {
		command = _command;
		security = _security;
		// The command shares this view's field list, so fields added or reordered here are the
		// same objects the command sees.
		command.fields = fields;
		conn = command.getConnection();		
		SagID = command.SagID;
		formProperties = command.getDefinition(SagID);
	}
	
	/**
	 * Display the list.
	 * 
	 * @param parameters Hashtable with the query parameters list.
	 * @return The rendered page.
	 */
	public StringBuilder showList (Hashtable parameters) {
		loadCodeunit(parameters);
		addExtraFields();
		fields.parseFeltDefinition(security, command, 0);
		handleHiddenFields();
		// This checks the result of parseFeltDefinition, so it has to come after it. If no field
		// survives the permission check, a denied page is returned and no query runs.
		if (!fields.anyFieldsLoaded) return handleExceptionSecurity(command.language.ErrorPermissionDenied);
		
		// Handle the SQL from the querystring if any, this might override user defined queries.
		buildListQuery(parameters);
		if(Policy.allowFieldSelectionInLists) handleFieldsToDisplay(parameters);
		
		// Retrieve the default listview data.
		try {
			/* Code unit event onBeforeDataSelect */
			if (formCodeunitActive) formCodeunit.beforeSelectList();
			collectDataList();
			/* Code unit event onBeforeDataRender */
			if (formCodeunitActive) formCodeunit.beforeRenderList();
		} catch (Exception e) {
			// A failed query still renders the page. datasetLength keeps its earlier value,
			// normally 0, and the error message goes in the page header.
			handleQueryError(e);
		}
		// Finder mode opens the item directly when exactly one record matches; otherwise it falls
		// back to the list.
		if (command.listFind) return forwardSpecificItem();
		return buildPage();		
	}
	
	/** Handler for error occurred when executing the main list query. */
	protected void handleQueryError (Exception e) {
		EventHandler.addEventSolutionError("Error collecting data for list", command, this, e, security.getUserID());
		pageHeaderMessage = ElementContent.wrapErrorMessage(command.language.ErrorListCollectData);
	}
	
	/** Allow to define extra fields that are hidden. */
	protected void handleHiddenFields () {
	}
	
	/** Adds the dataID field to fields list. */
	protected void addExtraFields () {
		// Added before parseFeltDefinition, so it sits at index 0 ahead of the form's own fields.
		Field id = Factory.SystemFieldFactory(command, "Open", "DataID", Factory.FIELDTYPE_PRIMARYKEY);
		id.doInitialize(command, security);
		// DataID must stay a list field so collectDataList loads its values. renderDataTable reads
		// row IDs from index 0, and forwardSpecificItem looks it up by name.
		id.listField = true;
		fields.add(id);
		// Taken after the DataID field is added, so loops that start at systemFieldCount never
		// change the listField flag of the system fields.
		systemFieldCount = fields.size();
	}

	/**
	 * Forward to a specific item when the query is performed to an uniqueue item when
	 * in finder mode.
	 * 
	 * @return The rendered item or list page.
	 */
	private StringBuilder forwardSpecificItem () {
		// datasetLength is the total match count, not the page row count. With one match, item 0
		// of DataID is that record.
		if (datasetLength == 1) {
			Field f = fields.getElementByFieldName("DataID");
			int DataID = Parser.getInteger(f.getItemValue(0));
			Command commandEdit = new Command(command.SagID, DataID, HttpNames.COMMAND_EDIT, command.liveMode);
			commandEdit.initialize();
			FormViewSingle displayItem = new FormViewSingle();
			return displayItem.showForm(commandEdit, security, null);
		} else {
			// Zero matches add no message here; buildPage then shows the "no lines" message
			// instead.
			if (datasetLength > 0)
				pageHeaderMessage = ElementContent.wrapErrorMessage(command.language.ErrorFinderNoUniqueItem);
			return buildPage();
		}
	}
	
	/**
	 * Support to flag the fields to be shown in the list view as explicitly choosed
	 * by the user. If no query defines the fields to be displayed the needed fields are flagged
	 * to predefines values in the field object.
	 * 
	 * @param parameters Hashtable with the query parameters list.
	 */
	protected void handleFieldsToDisplay (Hashtable parameters) {
		// Initialize the command class.
		command.initializeFieldSelection();
		// Check for fields explicitly selected by the user - if none, standard fields are marked as displayable.
		if (parameters.containsKey(HttpNames.QUERY_SHOWFIELD)) {
			String listOfFieldsToShow = (String)parameters.get(HttpNames.QUERY_SHOWFIELD);
			command.setFieldsToDisplay(listOfFieldsToShow);
		}
		if (command.isListQueryActive()) {
			// A query is active, take the flag from the field selection in the command.
			for (int i = systemFieldCount; i < fields.size(); i++) {
				Field field = (Field)fields.get(i);
				field.listField = command.isFieldDisplayed(field.FieldName);
			}
		} else {
			// No user defined field selections so go for the standard setting.
			setDefaultFields();
		}
		// Applied after the query or default selection, so "all columns" always overrides both.
		if (command.listAllColumns ) {
			// All fields displayed
			for (int i = systemFieldCount; i < fields.size(); i++) {
				Field field = (Field)fields.get(i);
				field.listField = true;
			}			
		}
	}
	
	/** Sets the default fields (standard flagged in design time). */
	protected void setDefaultFields () {
		for (int i = systemFieldCount; i < fields.size(); i++) {
			Field field = (Field)fields.get(i);
			field.listField = field.isStandard;
		}		
	}
	
	/* ************************************************************************************************************* */
	
	private String pageHeaderMessage = "";
	
	/**
	 * Generate the overall page design.
	 * 
	 * @return The rendered page.
	 */
	public StringBuilder buildPage () {
		StringBuilder page = new StringBuilder(20000);		
		if (!command.flagNoLinks && !command.flagInclude) {
			SharedContentBuilder.appendSolutionHeaders(command);
			page.append(command.getSharedContent().getHeaderContent());		
			page.append(buildMenu());
			// Optional renderings of headers.
			if (command.listViews) page.append(buildOptionMenu()); 
			if (command.listSearch) page.append(renderSearch());
			// The quick search script is requested only when neither the views menu nor the search
			// panel is rendered.
			if (formProperties.DOQUICKSEARCH && !command.listViews && !command.listSearch) command.requireScriptQuickSearch = true;
			
			page.append(ElementContent.getContentStart());
			if (formCodeunitActive) page.append(formCodeunit.appendListPageHead());	
			if (Policy.doListShowNameHeader) page.append(getHeaderTitle());			
		}
		page.append(pageHeaderMessage);
		if (datasetLength > 0) page.append(renderDataTable());
		
		// Closing tags and full themes js.
		if (!command.flagNoLinks && !command.flagInclude) {
			page.append(command.getStatusStyle());
			if (datasetLength == 0) page.append(ElementContent.wrapErrorMessage(command.language.ErrorNoLinesFound));
			// Standard listviews page navigator.
			if (datasetLength > command.getPageSize() || Policy.doPageNavigatorAllways) {
				if (datasetLength > 0) page.append(buildPagerBar());
			}
			page.append(buildQueryItems());
			// Script imports are inserted at the front only after the rest is built, so flags set
			// during rendering are in place when jsImports runs.
			page.insert(0, ScriptElements.jsImports(command));
			if (security.isAdministrator()) page.append(ScriptElements.jsAdminButtons);
			if (formCodeunitActive) page.append(formCodeunit.appendListPageFoot());
			page.append(getListDisplayAllColumns(command));
			page.append(ElementContent.getContentEnd());
		}
		return page;
	}
	
	/**
	 * Return a small button that displays all columns of the list.
	 * 
	 * @param c <code>Command</code> for initialization to translate the button text.
	 * @return Content for the button in HTML.
	 */
	public static String getListDisplayAllColumns (Command c) {
		return "<div onclick=\"$('#LanlaRexPage').addClass('tsDisplayHidden');\" class=\"tableShowHidden btn btn-warning\">" + c.language.ButtonAllColumns + "</div>";
	}
	
	/**
	 * Generate the drop down menu navigator for the list view.
	 * 
	 * @return The menu in HTML.
	 */
	public String buildMenu () {
		return MenuBuilder.getListMenu(command, security);
	}

	/**
	 * Render the option menu.
	 * 
	 * @return The option window in HTML.
	 */
	public String buildOptionMenu () {
		String personligeLinks = ViewHandler.getListOfLinks(command.SagID, security.getUserID(), command.getConnection(), command.style.ButtonViewDelete);
		String header = ElementContent.wrapTableCellValue(command.language.Quicksearch, StyleNames.TABLE_OPTION_HEADER)
			+ ElementContent.wrapTableCellValue(command.language.OptionsQueriesLabel, StyleNames.TABLE_OPTION_HEADER) ;
		// The ---ME--- placeholder in quick search links is replaced by the current user ID.
		String content = ElementContent.wrapTableCellValue(command.getQuickSearchLinkList(SagID).replaceAll("---ME---", ""+security.getUserID()))
			+ ElementContent.wrapTableCellValue(personligeLinks + ElementContent.wrapForm
			("<input type='text' name='" + HttpNames.NEWQUERYNAME + "' value='' placeholder='" + command.language.OptionsDefaultName + "' size='25'/>"
					+ "<input type='submit' name='submit' value='" + command.language.OptionsSaveSubmit + "'/>"));
		String contentTable = ElementContent.wrapTable(ElementContent.wrapTableRow(header) + ElementContent.wrapTableRow(content), StyleNames.TABLE_OPTION);
		
		return ElementWindow.createWindow("Search", command.language.Options, contentTable, command, false);
	}
	
	/**
	 * Render the pager navigation bar.
	 * 
	 * @return The pager bar in HTML.
	 */
	public String buildPagerBar () {
		String navigatorSeperator = command.style.PagerSeperator;
		// The page offset is zero-based; currentPage is one-based.
		int currentPage = 1 + command.getPageOffset();
		// Rounded up. For example, 45 records with page size 20 give 3 pages, 40 records give 2.
		int lastPage = (datasetLength + command.getPageSize() - 1)/command.getPageSize();
		StringBuilder navigator = new StringBuilder();
		// Preset the options.
		boolean pagenrNavigator = true;
		boolean buttonNavigator = true;
		boolean numberNavigator = true;
		boolean totalsNavigator = true;
		boolean pagesizeNavigator = true;
		
		// Render the page navigator.
		navigator.append(ElementContent.PAGER_BLOCK_start);
		// Current page in total number of pages.
		if (pagenrNavigator) {
			navigator.append("<span class='pagerInfo'>");
			navigator.append(command.language.PagerStringPage);
			navigator.append(currentPage);
			navigator.append(command.language.PagerStringOf);
			navigator.append(lastPage);
			navigator.append("</span>");
			navigator.append(navigatorSeperator);
		}
		// First, previous, next and last page buttons.
		navigator.append("<span class='pagerPage btn-group'>");
		if (buttonNavigator) {
			if (currentPage > 1) {
				navigator.append(ElementCommand.pageLink(command.SagID, 1, command.style.PagerFirst));
				navigator.append(ElementCommand.pageLink(command.SagID, currentPage - 1, command.style.PagerPrevious));
			} else {
				navigator.append(ElementCommand.pageLinkDisabled(command.style.PagerFirstOff));
				navigator.append(ElementCommand.pageLinkDisabled(command.style.PagerPreviousOff));
			}
		}
		// Render the page number navigators.
		if (numberNavigator) {
			// Up to pl page links are shown on each side of the current page, then the window is
			// shifted at the edges.
			int pl = 3;
			// Number page links around the current page +/- pl pages.
			int start = 1;
			int end = lastPage;
			if (currentPage - pl > 1) start = currentPage - pl;
			if (currentPage + pl < lastPage) end = currentPage + pl;
			
			// Deal with the rendering near the edges.
			if (currentPage - pl < 0) end = end + pl-currentPage;
			// For example, current 9 of 10: start 6, end 10, and this shifts start to 6-(12-10)+1
			// = 5, giving pages 5..10.
			if (currentPage + pl > lastPage) start = start - (currentPage + pl-lastPage)+1;
			// These clamps keep the range within 1..lastPage after the shifts.
			if (start < 1) start = 1;
			if (end > lastPage) end = lastPage;
			// Finally render the active page navigator links.
			for (int i=start; i<=end; i++) {
				if (currentPage == i) navigator.append(ElementCommand.pageSelected(i)).append(" ");
				else navigator.append(ElementCommand.pageLink(command.SagID, i));
			}
		}
		if (buttonNavigator) {
			if (currentPage < lastPage) {
				navigator.append(ElementCommand.pageLink(command.SagID, currentPage + 1, command.style.PagerNext));
				navigator.append(ElementCommand.pageLink(command.SagID, lastPage, command.style.PagerLast));
			} else {
				navigator.append(ElementCommand.pageLinkDisabled(command.style.PagerNextOff));
				navigator.append(ElementCommand.pageLinkDisabled(command.style.PagerLastOff));
			}
		}
		navigator.append("</span>");
		navigator.append(navigatorSeperator);
		
		// Render the record count.
		if (totalsNavigator) {
			navigator.append("<span class='pagerCount'>");
			navigator.append(command.language.PagerStringRecords + datasetLength);
			navigator.append("</span>");
			// A separator is added only when another block follows.
			if (pagesizeNavigator) navigator.append(navigatorSeperator);
		}
		
		// Render the pagesize options.
		if (pagesizeNavigator) {
			navigator.append("<span class='pagerSize'>");
			navigator.append(command.language.OptionsPagesizeLabel).append(" ");
			navigator.append("<span class='btn-group'>");
			navigator.append(ElementCommand.pageSize(command.SagID, 1));			
			navigator.append(ElementCommand.pageSize(command.SagID, 10));
			navigator.append(ElementCommand.pageSize(command.SagID, 20));
			navigator.append(ElementCommand.pageSize(command.SagID, 30));
			navigator.append(ElementCommand.pageSize(command.SagID, 50));
			navigator.append(ElementCommand.pageSize(command.SagID, 100));
			navigator.append("</span>");
			navigator.append("</span>");
		}
		navigator.append(ElementContent.PAGER_BLOCK_end);
		return navigator.toString();
	}
	
	/**
	 * Render query items from the querystring.
	 * 
	 * @return string with the query item links.
	 */
	public String buildQueryItems () {
		// The link to leave hidden mode comes before the active query parts.
		return listLinkDiableHiddenMode() + command.getQueryParts();
	}
	
	private String listLinkDiableHiddenMode () {
		if (command.listHiddenMode) {
			// This link reloads the list with archived records switched off.
			String url = ElementCommand.getShowList(SagID) + ElementCommand.PARAMSEPERATOR + HttpNames.LIST_ARCHIVED + "=false";
			return "<a href='" + url + "'>" + command.language.StatusFilterHidden + "</a>";
		} else
			return "";
	}
	
	/* ************************************************************************************************************* */
	
	/** Total number of records matching the list query. */
	int datasetLength = 0;
	
	/**
	 * Build the SQL for the list query and load the resultset into the <code>Field</code> class.
	 */
	protected void collectDataList () throws Exception{
		String sqlSelect = collectDataSql(command.listAllColumns);
		StringBuilder sqlWhere = new StringBuilder("");
		sqlWhere.append(command.getWhereList());
		// The security filter is part of sqlWhere, so both the page query and the total count
		// below see only allowed records.
		sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));
		appendAdditionalWhereCriterions(sqlWhere);
		// Custom SQL filter.
		if (formCodeunitActive && formCodeunit.listFilterActive()) formCodeunit.listFilterHandler(sqlWhere);
		
		// Build the SQL.
		StringBuilder sql = new StringBuilder("");
		sql.append(sqlSelect);
		sql.append(" WHERE ").append(sqlWhere).append(" ");
		sql.append(command.getSortOrderSQL()).append(" ");
		// Without the limit clause, every matching row is loaded into the fields.
		if (!command.listAllRecords) sql.append(command.getLimitSQL());
		Systemout.printsql(sql);
		// Check for data to collect, List filters or similar functionality may lead to no results.
		int records = 0;
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(DbConnection.translateLimit(sql.toString()));
			
			while(rs.next()) {
				records++;
				for (int i = 0; i<fields.size(); i++) {
					Field c = (Field)fields.elementAt(i);
					// Only selectable fields flagged for the list get values. Other fields keep no
					// value lines, so listField must not be switched on for them after this point.
					if (c.isValueSelect && c.listField)
						c.addItemValue(rs.getString(c.FieldName));
				}
			}
			// Get the total record count without the limit.
			String tmp = DbConnection.dLookup(DbConnection.DB_COUNT_ALL, collectDataSqlFROM, sqlWhere.toString(), command.getConnection());
			// A non-numeric or null lookup result throws here. The exception goes to showList's
			// handler and datasetLength stays unchanged.
			datasetLength = Integer.parseInt(tmp); 

		} catch (Exception e) {
			// Error handled in the upstairs handler.
			throw e;
		} finally {
			DbClose.close(rs);
			// Handle big dataset in memory impact!
			if (records > 10000 && Policy.systemOptimizeMemory) {
				System.gc();
				Systemout.printserver("Garbage collection forced (+10k records)");
			}
		}
	}
	
	/** Override to add custom where criterias for the list select query. */
	protected void appendAdditionalWhereCriterions (StringBuilder sqlWhere) { }
	
	/** 
	 * Build the query for the list view parts (used when retrieving the list items).
	 * 
	 * <p>Updated query and sort order as requested in the fields.</p>
	 */
	protected void buildListQuery (Hashtable queryParameters) {
		if (queryParameters.size() > 0) {
			// Delete then query.
			if (queryParameters.containsKey(HttpNames.QUERY_DELETE)) {
				// Removes one part of the current query by its element number before new parts are
				// added.
				int deleteElementNr = Parser.getInteger(queryParameters.get(HttpNames.QUERY_DELETE));
				if (command.listQuery != null) command.listQuery.ElementRemove(deleteElementNr);
			}
			
			// Sort order
			if (queryParameters.containsKey(HttpNames.SORT_AZ)) command.setSortOrder((String)queryParameters.get(HttpNames.SORT_AZ), false);
			if (queryParameters.containsKey(HttpNames.SORT_ZA)) command.setSortOrder((String)queryParameters.get(HttpNames.SORT_ZA), true);
			
			// Group ordering
			if (queryParameters.containsKey(HttpNames.GROUP_AZ)) command.setGrouping((String)queryParameters.get(HttpNames.GROUP_AZ), false);
			if (queryParameters.containsKey(HttpNames.GROUP_ZA)) command.setGrouping((String)queryParameters.get(HttpNames.GROUP_ZA), true);
			
			// Pageing.
			if (queryParameters.containsKey(HttpNames.PAGE_SIZE)) command.setLimit((String)queryParameters.get(HttpNames.PAGE_SIZE));
			if (queryParameters.containsKey(HttpNames.PAGE_OFFSET)) command.setLimitOffset((String)queryParameters.get(HttpNames.PAGE_OFFSET));
		}
		
		// Update the query.
		Query q = QueryFactory.getQuery(command, security, fields, queryParameters);
		command.setSortOrderListDefault();
		// A new query replaces the stored one when none exists or when QUERY_NEW is sent.
		// Otherwise its parts are appended to the existing query.
		if (command.listQuery == null || queryParameters.get(HttpNames.QUERY_NEW) != null)
			command.listQuery = q;
		else
			command.listQuery.ElementAddList(q.getQueryParts());
	}
	
	/**
	 * Render the header of the table part of the list.
	 * 
	 * <p>The method will filter out fields not in list view.</p>
	 * 
	 * @return String containning the header for the table in HTML format.
	 */
	protected String renderDataTableHeader() {
		StringBuilder header = new StringBuilder();
		// Keep only fields that are shown and allowed in lists.
		for (int col=0; col<fields.size(); col++) {
			Field field = (Field)fields.get(col);
			// This narrows listField permanently for this render. Later column counts and row
			// cells depend on the flags set here, so the header must be rendered before the rows.
			if (field.showField && field.isInLists && field.listField) field.listField = true;
			else field.listField = false;
			
			if (field.listField) {
				// Sort links in the header only when links are allowed.
				if (!command.flagNoLinks && !command.flagInclude)
					header.append(ElementContent.wrapTableCellHeader(field.renderHeaderSortLink(), field.getFieldName()));
				else
					header.append(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay()));
			}
		}
		return header.toString();
	}
	
	boolean doGroupingHeader = false;
	/**
	 * Render the data as table, field elements shuld be loaded with data for softer rendering 
	 * of the table content. Allow for grouping and sorting.
	 * 
	 * @return String containning the table in HTML format.
	 */
	protected StringBuilder renderDataTable () {
		StringBuilder out = new StringBuilder(20000);
		
		// Taken before any reorder, so idColumn stays the DataID field even when sort or grouping
		// fields are moved to the front.
		Field idColumn = (Field)fields.get(0);
		int rows = idColumn.getNumberOfValueLines();
		// Move the sort and grouping columns first when configured.
		if (command.getListQuery().getSortActive() && Policy.renderListSortColumns)
			fields.reorderSetFirst(command.getListQuery().getSortFieldnameSystem());
		if (command.getListQuery().getGroupingActive()) {
			// Group headers take precedence over group columns; only one of the two applies.
			if (Policy.renderListGroupHeaders) doGroupingHeader = true;
			else if (Policy.renderListGroupColumns)
				fields.reorderSetFirst(command.getListQuery().getGroupingFieldnameSystem());
		}
		
		// Grouping field handling - optionally remove from the dataset and display in header later.
		int columns=0;
		Field groupingField = null;
		if (doGroupingHeader) {
			// Get the field element.
			String orderName = command.getListQuery().getGroupingFieldnameSystem();
			// The grouping field is taken out of the list, so it appears only in group header
			// rows, not as a column.
			groupingField = fields.removeFromList(orderName);
			// If the grouping field is not in the list, rows are rendered without group headers.
			if (groupingField == null) {
				// Unabel to grouping, revert to normal model.
				doGroupingHeader = false;
			}
			// Count number of columns to allow for correct spanning in the header.
			for (int col=0; col<fields.size(); col++) {
				// The column count gives the colspan of the group header row and counts only the
				// fields still in the list.
				if (((Field)fields.get(col)).listField) columns++;
			}
		}
		String lastGroup = "";
		
		// Render the header.
		out.append(ElementContent.wrapTableRow(renderDataTableHeader()));
			
		String cellSpacer = command.flagNoLinks ? "" : "&nbsp;";
		// For all rows.
		for (int row=0; row < rows; row++ ) {
			// Save commands items.
			command.DataID = Parser.getInteger( idColumn.getItemValue(row) );
			command.listRowNumber = row;
			
			// Render each field in table elements.
			StringBuilder lines = new StringBuilder();
			// Group by handler
			if (doGroupingHeader) {
				String cell = groupingField.renderTableItem(row);
				// A group header is emitted only when the rendered group value changes, so rows
				// should arrive sorted by that field.
				if (!cell.equals(lastGroup)) {
					lines.append(ElementContent.wrapTableHeaderRowGroup(cell, columns));
					lastGroup = cell;
				}
			}
			// Data fields contained in the table.
			for (int col=0; col < fields.size(); col++) {
				Field field = (Field)fields.get(col);
				if (field.listField) {
					if (field.isAlignRight) lines.append("	<td class='alignRight'>");
					else lines.append("	<td>");
					try {
						lines.append(field.renderTableItem(row));
					} catch (Exception e) {
						// A failing cell shows [ERROR] and the rest of the table still renders.
						lines.append("[ERROR]");
						// Only the first cell failure per view instance is logged, to avoid
						// flooding the log for every row.
						if (firstLineException) {							
							Systemout.println("Exception from field "+field.FieldName);
							if (Policy.debugExceptions) e.printStackTrace();
							firstLineException = false;
						}
					}
					lines.append(cellSpacer).append("</td>\n");
				}
			}			
			// Append the row to the table.
			ElementContent.wrapTableRowMk2(out, lines, command.listRowClassName);
		}
		// Resets the row context so later code does not see the last row's ID.
		command.DataID = 0;
		return ElementContent.wrapTableGridMk2(out, StyleNames.VIEW_LIST);
	}
	
	boolean firstLineException = true;
	
	/**
	 * Render the search option window.
	 * 
	 * @return The search window in HTML.
	 */
	public String renderSearch () {
		StringBuilder html = new StringBuilder();
		command.requireScriptDragableItem = true;
		// The field selector mode also lists every searchable field, not only the listed ones.
		boolean listSearchAll = (command.listSearchType == HttpNames.LIST_SEARCH_ADVANCED);
		boolean fieldSelector = (command.listSearchType == HttpNames.LIST_SEARCH_FIELDSEELCT);
		if (fieldSelector) listSearchAll = true;
		
		// Field header based on settings.
		if (Policy.doListShowSearchHeader)
			html.append(ElementContent.wrapTableSearchHeaderBody
					(ElementContent.wrapTableSearchLine(command.language.SearchHeaderShow, command.language.SearchHeaderField
							, command.language.SearchHeaderCompare, command.language.SearchHeaderValue, "", fieldSelector)));
		
		// Build form for the search panel.
		int searchNumber = 0;
		for (int i=systemFieldCount; i<fields.size(); i++) {
			Field field = (Field)fields.elementAt(i);
			if (field.showField && field.isSearchable && (field.listField || listSearchAll)) {
				searchNumber ++;
				String checked = "";
				// The show-field checkbox appears only for fields allowed in lists. Its value is
				// posted as QUERY_SHOWFIELD, which handleFieldsToDisplay reads.
				if (Policy.allowFieldSelectionInLists && field.isInLists)
					// Checkbox without an ID attribute.
					checked = ElementInput.htmlCheckboxNamedNoID(HttpNames.QUERY_SHOWFIELD, field.FieldName, "", field.listField);
				html.append(ElementContent.wrapTableSearchLine(checked, field.renderItemSearchTitle(searchNumber), field.renderItemSearchOperator(searchNumber)
						, field.renderItemSearchField(searchNumber), ElementCommand.getGroupByColumn(command, field.FieldName, field.isGroupable), fieldSelector));
				// Fields with extra search criteria reserve additional numbers, so the next
				// field's inputs do not share indexes with them.
				searchNumber += field.additionalSearchCriterions;
			}
		}
		if (fieldSelector)
			html.append(ElementContent.wrapTableSearchFooter2(ElementInput.htmlSubmitButton(command.language.GeneralSubmit, StyleNames.SEARCH_SUBMIT).toString()));
		else
			html.append(ElementContent.wrapTableSearchFooter(ElementContent.wrapSearchOption(HttpNames.QUERY_NEW, command.language.SearchNewQuery)
					, ElementContent.wrapSearchOption(HttpNames.QUERY_ADD_AND, command.language.SearchAddAndBlock)
					, ElementContent.wrapSearchOption(HttpNames.QUERY_ADD_OR, command.language.SearchAddOrBlock)
					, ElementInput.htmlSubmitButton(command.language.SearchSubmit, StyleNames.SEARCH_SUBMIT).toString()));
		String content = ElementContent.wrapFormAndTable(html.toString(), StyleNames.TABLE_SEARCH);
		String windowTitle = fieldSelector ? command.language.WindowHeaderFields : command.language.WindowHeaderSearch;
		return ElementWindow.createWindow("Search", windowTitle, content, command, false);
	}
	
	/* ************************************************************************************************************* */
	
	/**
	 * Utility method to lookup field names from the system name key and return the field display name
	 * when requested.
	 * 
	 * @return Display name or the fieldnamesystem name on null.
	 */
	public String lookupFieldDisplayName (String fieldSystemName) {
		// The field name is escaped because it goes into the SQL text.
		String where = "FeltSystemNavn='" + DbConnection.escapeSQL(fieldSystemName) + "' AND SagID=" + SagID;
		String fdn = DbConnection.dLookup("FeltNavn", "formfield", where, command.getConnection());
		// Falls back to the system name when no display name is found.
		if (fdn == null) return fieldSystemName;
		else return fdn;
	}
}
