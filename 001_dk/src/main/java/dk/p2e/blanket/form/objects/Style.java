/*
 * Holds the HTML fragments the user interface draws for icons, pager arrows and separators, each
 * one a public String field with a built-in default, and can overwrite them from one row of the
 * style table. loadFromDatabase uses reflection to match every public non-static String field to
 * the column of the same name and copies the non-NULL values. It adds a column for each field the
 * table lacks and rebuilds the table's live view when it added any. findByName turns a style name
 * into the StyleID that loadFromDatabase takes. A new public String field therefore also becomes a
 * new database column the next time an existing row is loaded.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.changes.DbViewHandler;
import dk.p2e.util.DbClose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashSet;

/**
 * Icons and small HTML snippets of the user interface. One row of guistyle holds one style, with
 * one column per public String field of this class (column name = field name). A NULL or missing
 * column keeps the built-in default below. Values end up inside single-quoted attributes and
 * double-quoted script strings, so the defaults only use single quotes.
 */
public class Style {

    /**
     * Builds an image tag for a PNG under icons. For example, icon("menu/cross") gives <img
     * src='icons/menu/cross.png' alt=''/>.
     */
    private static String icon(String name) {
        return "<img src='icons/" + name + ".png' alt=''/>";
    }

    // buttons
    public String ButtonCloseWindow = icon("menu/cross"), ButtonCreate = icon("menu/add"), ButtonEdit = icon("list/pencil");
    public String ButtonFieldSelector = icon("list/table_edit"), ButtonNaturalSorting = icon("list/arrow_down");
    public String ButtonQuestionaire = icon("list/application_form"), ButtonSearch = icon("menu/magnifier");
    public String ButtonSearchAdvanced = icon("menu/zoom"), ButtonSearchRemove = icon("list/cross");
    public String ButtonShow = icon("list/page_white"), ButtonView = icon("menu/table"), ButtonViewDelete = icon("list/delete");

    // diagrams
    public String ChartArea = icon("list/chart_curve"), ChartBarCols = icon("list/chart_bar_cols"), ChartBarRows = icon("list/chart_bar_rows");
    public String ChartLine = icon("list/chart_line"), ChartPie = icon("list/chart_pie"), ChartTable = icon("list/table");

    // fields
    public String FieldCalendar = icon("field/calendar"), FieldExportToCard = icon("field/vcard"), FieldFileDelete = icon("field/delete");
    /**
     * The upload indicator is an animated GIF, so it is written out in full instead of going
     * through icon, which always appends .png.
     */
    public String FieldFileGenerate = icon("field/page_white_go"), FieldFileUploadProgress = "<img src='icons/field/loading.gif' alt=''/>";
    /**
     * A default need not be an image: these are HTML entities for the female and male signs, and a
     * stored value may be any HTML snippet.
     */
    public String FieldGenderFemale = "&#9792;", FieldGenderMale = "&#9794;";
    public String FieldGroupByButton = icon("list/group"), FieldHistoryInfo = icon("field/information");
    public String FieldLinkLookupTest = icon("field/link_go"), FieldLinkUrlTest = icon("field/world_go");
    public String FieldMailAttachments = icon("field/attach"), FieldMailDownload = icon("field/email_go"), FieldPhoneCall = icon("field/telephone");

    // menus
    public String HiddenModeOff = icon("menu/lightbulb_off"), HiddenModeOn = icon("menu/lightbulb");
    public String MainMenuViewBullet = icon("bullet_black");
    public String MenuAllTables = icon("menu/database_table"), MenuDesigner = icon("menu/wrench");
    public String MenuExportExcel = icon("menu/page_white_excel"), MenuExportWord = icon("menu/page_white_word"), MenuExportXML = icon("menu/page_white_code");
    public String MenuFlag = icon("menu/flag_red"), MenuFlagAdd = icon("menu/flag_add"), MenuFlowdiagram = icon("menu/chart_organisation");
    public String MenuGantChart = icon("menu/timeline"), MenuHeatmap = icon("menu/map"), MenuHelp = icon("menu/help"), MenuImportCSV = icon("menu/page_white_put");
    public String MenuItemAccessLog = icon("menu/key"), MenuItemCopy = icon("menu/page_copy"), MenuItemDelete = icon("menu/delete");
    public String MenuItemMeasureLog = icon("menu/time"), MenuItemPaste = icon("menu/page_paste"), MenuItemRevisionLog = icon("menu/page_white_stack");
    public String MenuItemStatusLog = icon("menu/arrow_switch"), MenuItemTimelineLog = icon("menu/clock");
    public String MenuLinkedFiles = icon("menu/folder"), MenuLinkedMails = icon("menu/email"), MenuLinkedNames = icon("menu/vcard"), MenuLinkedTasks = icon("menu/tick");
    public String MenuLogout = icon("menu/door_out"), MenuMasterList = icon("menu/house"), MenuMasterListIndex = icon("menu/application_view_list");
    public String MenuNotepad = icon("menu/note"), MenuNotificationAlert = icon("menu/bell"), MenuNotificationList = icon("menu/bell");
    public String MenuOlapActivity = icon("menu/chart_bar"), MenuOlapFlowsteps = icon("menu/chart_line"), MenuOlapFlowtotal = icon("menu/chart_pie");
    /**
     * MenuSeperator is plain text, not markup. As with every field here, its name, spelling
     * included, is also the column name loadFromDatabase reads.
     */
    public String MenuProfile = icon("menu/user"), MenuSearchClear = icon("menu/cancel"), MenuSeperator = "|", MenuServices = icon("menu/cog");
    public String MenuSharedHours = icon("menu/clock"), MenuSharedPeople = icon("menu/group"), MenuSharedTasks = icon("menu/tick");
    public String MenuShowList = icon("menu/application_view_list"), MenuSpatialMap = icon("menu/world"), MenuStatPivot = icon("menu/table_sort");
    public String MenuStatTests = icon("menu/calculator"), MenuStatusHistory = icon("menu/hourglass"), MenuSynchronizeList = icon("menu/arrow_refresh");
    public String MenuUserClone = icon("menu/user_add"), MenuViewAllFields = icon("menu/application_view_detail");
    public String MenuViewLink = icon("menu/link"), MenuViewPrint = icon("menu/printer");
    public String MessageItem = icon("menu/comment"), MessageList = icon("menu/comments");

    // list pager
    public String PagerFirst = "&laquo;", PagerFirstOff = "&laquo;", PagerLast = "&raquo;", PagerLastOff = "&raquo;";
    /**
     * Each arrow has an "Off" variant with the same default, so a style row can give the two
     * states a different look.
     */
    public String PagerNext = "&rsaquo;", PagerNextOff = "&rsaquo;", PagerPrevious = "&lsaquo;", PagerPreviousOff = "&lsaquo;";
    public String PagerSeperator = " ";

    // questionaire
    public String QuestionaireLineEnd = "<hr/>", QuestionaireLineMiddle = "<hr/>", QuestionaireLineStart = "<hr/>";
    public String QuestionaireNextUp = "&#9675;", QuestionairePassed = "&#9679;";

    // lists and grouping
    public String QuickfilterButton = icon("list/bullet_toggle_plus"), RecentRecords = icon("menu/book_previous");
    public String SearchGroupByColumnBar = icon("list/chart_bar_rows"), SearchGroupByColumnCsv = icon("list/page_white_excel");
    public String SearchGroupByColumnDot = icon("list/chart_line"), SearchGroupByColumnHtm = icon("list/table"), SearchGroupByColumnPie = icon("list/chart_pie");
    public String TableLineDelete = icon("list/delete"), TableLineDown = icon("list/arrow_down"), TableLineNew = icon("list/add"), TableLineUp = icon("list/arrow_up");

    // validation and indicators
    public String ValidateFalse = icon("field/exclamation"), ValidateTrue = icon("field/accept");
    public String ValueNegative = icon("list/bullet_red"), ValueNeutral = icon("list/bullet_yellow"), ValuePositive = icon("list/bullet_green");

    /**
     * The no-argument constructor gives the built-in defaults, and loadFromDatabase starts from
     * one and overwrites fields.
     */
    public Style() {
    }

    /**
     * Loads the style row with the given StyleID. Without a row the defaults are returned. Columns
     * missing from guistyle are added (NULL, so the default applies), and the test view of the
     * table is rebuilt afterwards.
     */
    public static Style loadFromDatabase(int StyleID, Connection conn) throws ClassNotFoundException {
        // Starting from defaults means that a missing row, a NULL column or an error part way
        // through still returns a usable style.
        Style style = new Style();
        boolean altered = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT * FROM " + DbNames.STYLE + " WHERE StyleID=?");
            ps.setInt(1, StyleID);
            rs = ps.executeQuery();
            // Columns are checked and added only when the row exists. With no row, nothing is read
            // and the table is not altered.
            if (rs.next()) {
                HashSet<String> columns = new HashSet<String>();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Labels are lowercased so that a field matches its column whatever case the
                    // database reports for the name.
                    columns.add(md.getColumnLabel(i).toLowerCase());
                }
                // getFields returns only public fields, so the private members are never touched.
                // The check below skips fields that are not Strings and static ones.
                for (Field f : Style.class.getFields()) {
                    if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                    String name = f.getName();
                    if (columns.contains(name.toLowerCase())) {
                        // Reads by the field's own name. JDBC looks columns up by label without
                        // regard to case, so this agrees with the lowercased match above. A NULL
                        // value leaves the default.
                        String value = rs.getString(name);
                        // An exception from rs.getString or f.set reaches the outer catch, which
                        // ends the loop. Fields after the failing one keep their defaults, and the
                        // partly filled style is still returned.
                        if (value != null) f.set(style, value);
                    } else {
                        try {
                            // The new column is NULL for every existing row, so the default keeps
                            // applying until a value is stored. A failed ALTER is only logged, and
                            // the next field is tried.
                            DbConnection.execute("ALTER TABLE " + DbNames.STYLE + " ADD " + name + " varchar(255) NULL", conn);
                            // Remembered so the view is rebuilt once after all fields, not once
                            // per added column.
                            altered = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
            DbClose.close(ps);
        }
        // Runs after the result set and statement are closed. A failure here is only logged, and
        // the style is still returned.
        if (altered) {
            try {
                DbViewHandler.updateSpecificLiveView(DbNames.STYLE, conn);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return style;
    }

    /**
     * Resolves a style name (guistyle.StyleName) to its StyleID; 0 when the name is empty or
     * unknown, which makes Command fall back to the form's default style.
     */
    public static int findByName(String name, Connection conn) {
        // A null or blank name skips the query.
        if (name == null || name.trim().length() == 0) return 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT StyleID FROM " + DbNames.STYLE + " WHERE StyleName=?");
            // Trimmed the same way as in the check above, so " Default " looks up "Default".
            ps.setString(1, name.trim());
            rs = ps.executeQuery();
            // If several styles share a name, the first row the database returns wins.
            if (rs.next()) return rs.getInt(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
            DbClose.close(ps);
        }
        // Also reached after a logged SQL error, so a failure looks the same as an unknown name.
        return 0;
    }
}
