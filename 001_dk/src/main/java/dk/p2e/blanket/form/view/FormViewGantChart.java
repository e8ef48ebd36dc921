/*
 * Builds a Gantt chart page for a list of records. It reads the chosen start and end date field
 * names from the request and checks them against the form's field definitions, falling back to the
 * system timestamp columns. It then queries up to 1000 records using the list's filter, sorting
 * and grouping. Each row becomes an entry in the inner CalendarListItem, which writes a gantt
 * script call containing one object per CalendarItem. dateFieldFrom and dateFieldTo are instance
 * state: showList sets them, and the query, the row decoding and the selector form read them
 * afterwards.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

public class FormViewGantChart extends FormViewList{

    /**
     * These are the column names treated as built-in timestamps; isSystemDate accepts them without
     * looking them up in the field definitions.
     */
    public static final String fieldCreatedDatetime = "CreatedAt";
    public static final String fieldModifiedDatetime = "ModifiedAt";
    public static final String fieldStatusSetDatetime = "StatusSetAt";

    /**
     * These are used both as SQL column names and as the ResultSet labels in collectData, so they
     * must match the aliases that getQuery writes.
     */
    String dateFieldFrom;
    String dateFieldTo;;

    public FormViewGantChart(Command _command, Security _security)  {
        super(_command, _security);
    }

    /**
     * Data is only queried when the from parameter is present; otherwise the page shows just the
     * heading and the selector. For example, from=CreatedAt with no ends parameter gives the range
     * CreatedAt to CreatedAt.
     */
    public StringBuilder showList(Hashtable parameters){

        boolean rangeDefined = true;
        if(parameters.containsKey(HttpNames.QUERY_GANT_FROM)) {
            dateFieldFrom = (String) parameters.get(HttpNames.QUERY_GANT_FROM);
        } else {
            rangeDefined = false;
        }

        // If the ends parameter is absent, dateFieldTo keeps whatever value the field already
        // held.
        if( parameters.containsKey(HttpNames.QUERY_GANT_ENDS)) {
            dateFieldTo = (String) parameters.get(HttpNames.QUERY_GANT_ENDS);
        }

        // IF FROM is defined but not TO, then set TO to the same value as FROM
        if(rangeDefined && Parser.isEmpty(dateFieldTo))
            dateFieldTo = dateFieldFrom;

        //Convert data to scheduler format
        CalendarListItem structeredDateEntries = null;

        if(rangeDefined) {
            // The field definitions must be parsed before the getElementByFieldName lookups below.
            fields.parseFeltDefinition(security, command, 0);

            //Check if entered field name exists, if it does not revert to fieldCreatedDatetime
            if( !isSystemDate(dateFieldFrom) ) {
                final Field dFieldFrom = fields.getElementByFieldName(dateFieldFrom);
                if( dFieldFrom==null ) {
                    dateFieldFrom = fieldCreatedDatetime;
                }
            }

            //Check if entered field name exists, if it does not revert to fieldModifiedDatetime
            if( !isSystemDate(dateFieldTo) ) {
                final Field dFieldTo = fields.getElementByFieldName(dateFieldTo);
                if( dFieldTo==null ) {
                    dateFieldTo = fieldModifiedDatetime;
                }
            }

            structeredDateEntries = collectData();
        }
        return renderPage(structeredDateEntries);
    }

    /**
     * The name must exactly match one of the three constants, case-sensitively.
     */
    static boolean isSystemDate(String name){
        if( name.equals(fieldCreatedDatetime))
            return true;
        if( name.equals(fieldModifiedDatetime))
            return true;
        if( name.equals(fieldStatusSetDatetime))
            return true;

        return false;
    }

    /**
     * Parts are appended in order: menu, content start, heading, chart if any, selector, query
     * items, content end. The script imports are inserted at the front last, so they come before
     * the menu.
     */
    private StringBuilder renderPage(CalendarListItem structeredDateEntries) {
        final StringBuilder page = new StringBuilder(20000);

        page.append(buildMenu());
        page.append(ElementContent.getContentStart());
        page.append("<h3>").append(command.getDefinition().getDisplayName((command.getLanguageID()))).append(": ").append(command.language.menuGanttChart).append("</h3>");

        if( structeredDateEntries != null )
            page.append(renderCalendar(structeredDateEntries));

        page.append(renderFieldSelector());

        page.append(buildQueryItems());
        page.insert(0, ScriptElements.jsImports(command));
        page.append(ElementContent.getContentEnd());
        return page;
    }

    private StringBuilder renderCalendar(CalendarListItem calendarListContainer) {
        // The list query's page size becomes the chart's itemsPerPage; it is 20 when there is no
        // list query.
        int pagesize = command.listQuery != null ? command.listQuery.getPageSize() : 20;
        StringBuilder s = new StringBuilder();
        s.append("<style>");
        s.append("@import url(theme/jquery.fn.gantt.css);");
        // css override of box-sizing for the gantt elements
        s.append(".fn-gantt *, .fn-gantt *:after, .fn-gantt *:before { -webkit-box-sizing: content-box; -moz-box-sizing: content-box; box-sizing: content-box; }");
        s.append("</style>");
        s.append("<div class=\"gantt\"></div>");
        s.append("<script src=\"script/jquery.fn.gantt.js\"></script>");
        s.append("<script>");
        s.append(calendarListContainer.renderJsonEntryList(pagesize));
        s.append("</script>");
        return s;
    }

    /**
     * Both rows preselect the current dateFieldFrom and dateFieldTo values; only the final flag
     * differs between the two rows.
     */
    protected StringBuilder renderFieldSelector() {
        SelectorBuilder form = new SelectorBuilder(command.language.menuGanttChart, command.SagID, command.getConnection());

        form.addDateSelectorRow(command.language.PeriodFrom, HttpNames.QUERY_GANT_FROM, dateFieldFrom, false);
        form.addDateSelectorRow(command.language.PeriodTo, HttpNames.QUERY_GANT_ENDS, dateFieldTo, true  );
        return new StringBuilder(form.render(HttpNames.COMMAND_GANT, command.language.ReportSubmit));
    }




    /**
     * Query the database, and decode the results
     */
    private CalendarListItem collectData(){

        // The SQL is built from the current dateFieldFrom and dateFieldTo, so showList must have
        // settled them first.
        String sql = getQuery();

        Systemout.printsql(sql);

        CalendarListItem calendarList = new CalendarListItem();

        // Try-with-resources closes the statement and result set. Any exception is printed, and
        // the list gathered so far (possibly empty) is returned so the page still renders.
        try(Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery( sql )){

            while(rs.next()){
                // The dates are read by alias, since getQuery names the DATE() columns after the
                // field names themselves.
                calendarList.addItem(rs.getInt("DataID"), rs.getString("Resume"), rs.getDate(dateFieldFrom), rs.getDate(dateFieldTo) );
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        return calendarList;
    }


    /**
     * The WHERE text begins with the list's filter plus the records security allows; ORDER BY and
     * LIMIT are then appended to the same builder.
     */
    private String getQuery()
    {
        String dateDbA = DbConnection.escapeSQL(dateFieldFrom);
        String dateDbZ = DbConnection.escapeSQL(dateFieldTo);

        //Get sql entry point
        StringBuilder sqlWhere = new StringBuilder("");
        sqlWhere.append(command.getWhereList());
        sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));

        String name = command.tablename + ".Resume";
        String join = "";

        //Build query
        String sort = " ORDER BY "+dateFieldFrom;

        // When sorting is active, the list's sort order comes first and the start date breaks
        // ties. The sort field's join is added so the ORDER BY can refer to the joined table.
        if(command.getListQuery().isSortingActive()){
            Field sortField = command.fields.getElementByFieldName(command.getListQuery().getSortFieldnameSystem());
            sortField.initialize(command, security);
            String joinSort = sortField.getJoinSQL(command.tablename);
            if(!Parser.isEmpty(joinSort)){
                join += " "+ joinSort;
            }

            sort = " "+command.getSortOrderSQL()+", "+dateFieldFrom;
        }

        //Grouping active
        if(command.getListQuery().getGroupingActive()){
            // Grouping replaces the sort set above, and the grouping field's join is appended as
            // well.
            Field groupField = command.fields.getElementByFieldName(command.getListQuery().getGroupingFieldnameSystem());
            groupField.initialize(command, security);

            //Will the grouping field join the data?
            String joinGroup = groupField.getJoinSQL(command.tablename);
            if(!Parser.isEmpty(joinGroup)){
                join += " "+ joinGroup;
            }
            // For a reference group field that is not the resume, the group's sort value is
            // prefixed to the title, as in "Team A: Task". COALESCE turns a null group into an
            // empty prefix.
            if(!groupField.isResume && groupField.isTypeReference) {
                 name = "CONCAT( COALESCE("+groupField.getSortingSQL()+",'') ,': '," + command.tablename + ".Resume) as Resume";
            }

            sort = " "+command.getSortOrderSQL()+", "+ dateFieldFrom;
        }

        sqlWhere.append(sort);
        // This caps the chart at 1000 rows.
        sqlWhere.append(" LIMIT 1000");

        // Example: for table T with CreatedAt and ModifiedAt this yields "SELECT DATE(T.CreatedAt)
        // as CreatedAt, DATE(T.ModifiedAt) as ModifiedAt, T.DataID, T.Resume  FROM T WHERE ...
        // ORDER BY CreatedAt LIMIT 1000".
        return "SELECT DATE("+command.tablename+"."+dateDbA +") as "+ dateDbA + ", " +
                "DATE("+command.tablename+"."+dateDbZ+") as "+ dateDbZ + ", " +
                command.tablename+".DataID, "+name+" "+
                " FROM "+command.tablename+
                join+
                " WHERE " + sqlWhere.toString( );
    }


    /**
     * Holds the chart entries in row order and renders the script that starts the gantt chart on
     * the .gantt div.
     */
    class CalendarListItem {
        public ArrayList<CalendarItem> list = new ArrayList<>();

        public void addItem(int DataID, String resume, Date da, Date dz) {
            // Rows with both dates null are dropped. A single missing date is replaced by the
            // other, so from and to are equal.
            if(da == null && dz == null) return;
            if(da == null) da = dz;
            else if(dz == null) dz = da;
            // Dates are stored as epoch milliseconds.
            long fromTime = da.getTime();
            long toTime = dz.getTime();
            CalendarItem item = new CalendarItem(DataID,resume, fromTime,toTime);
            list.add(item);
        }
        public String renderJsonEntryList(int itemsPerPage){
            StringBuilder s = new StringBuilder();

            // The text is escaped so it can sit inside a JavaScript string literal.
            String popUpMessage = command.language.OperationInProgress;
            popUpMessage = StringEscapeUtils.escapeJavaScript(popUpMessage);
            // The click handler's data argument is appended as DataID, matching the dataObj value
            // each entry carries, and the edit page opens in a new window.
            String itemClickAction = "window.open('main?command=edit&SagID="+command.SagID+"&DataID='+data);";
            s.   append("$(function() {")
                    .append("\"use strict\";")
                    .append("$(\".gantt\").gantt({")
                    .append("source: [");
            // Every entry ends with a comma, including the last one before the closing bracket.
            for(int i = 0; i < list.size(); i++)
                s.append(list.get(i).getJsonEntry());
            s.append("],").append("navigate: \"scroll\",")
                    .append("waitText: \"" + popUpMessage + "\",")
                    .append("onItemClick: function (data) { " + itemClickAction +" return; },")
                    .append("itemsPerPage: ").append(itemsPerPage).append("});")
                    .append("});");
            return s.toString();
        }

    };

    /**
     * Holds one bar per record, with dates in epoch milliseconds.
     */
    class CalendarItem{
        public int DataID;
        public String resume;
        long from;
        long to;

        public CalendarItem(int DataID, String resume,long fromTime, long toTime){
            this.DataID= 	 DataID;
            this.resume=	 resume;
            this.from=   	 fromTime;
            this.to  =   	 toTime;
        }

        /**
         * The title is escaped once and used for both the row name and the bar label. Example:
         * DataID 7, resume Task, from 0 gives {name: "Task",values: [{from:
         * "/Date(0)/",...,dataObj: 7}]},
         */
        public String getJsonEntry(){
            String title =  resume;
            title = StringEscapeUtils.escapeJavaScript(title);
            return
                    "{name: \""+ title+"\","+
                            "values: [{"+
                            "from: \"/Date("+from+")/\","+
                            "to: \"/Date("+to+  ")/\","+
                            "label: \""+ title+"\","+
                            "customClass: \"ganttRed\","+
                            "dataObj: "+DataID+""+
                            "}]"+
                            "},";
        }
    };

}
