/*
 * Builds the distribution report: with no request parameters it shows a form of checkboxes for the
 * groupable and text-area fields, and with parameters it emits one section per chosen field. Each
 * groupable field gets a count per distinct value, and each text-area field gets a list of its
 * non-empty entries. Every query is limited by security.wrapAllowedRecordsSQL over the command's
 * where list. Data is gathered by the get* methods and turned into output by the render* methods,
 * which subclasses can override to send the output elsewhere.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.Element;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class FormViewListDistributions extends FormViewList
{

  public FormViewListDistributions(Command command, Security security)
  {
    super(command, security);

    Language l = command.language;

  }

  /**
   * Any parameters switch to report mode, so an empty table gives the selector form. Both the
   * selector and the report go inside the content start and end markers.
   */
  public StringBuilder showList(Hashtable parameters)
  {
    StringBuilder page = new StringBuilder(20000);

    if (!command.flagNoLinks && !command.flagInclude)
    {
      page.append(MenuBuilder.getListMenu(command, security));
    }

    page.append(ElementContent.getContentStart());

    if (Policy.doListShowNameHeader)
    {
      page.append(getHeaderTitle(command.language.HeaderDistribution));
    }
    try
    {
      // The current query parts are appended after the report, so the applied filters travel with
      // the page.
      if (parameters.size() > 0)
      {
        page.append(getAllDistributions(parameters));
        page.append(command.getQueryParts());
      }
      else
      {
        page.append( getDistributionSelector() );
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      page.append(ElementContent.wrapErrorMessage(command.language.ErrorListCollectData));
    }
    page.append(ElementContent.getContentEnd());

    // The script imports are inserted at position 0 after the body is built, so they come before
    // the menu and content.
    page.insert(0, ScriptElements.jsImports(command));

    return page;
  }

  /** List the fields that are possible to make an overview of */
  private StringBuilder getDistributionSelector()
  {
    // Selects active top-level fields (ParentFeltID=0) of the current case whose data type is
    // groupable or is the text-area type, in their form sort order.
    String fieldList = "SELECT FeltSystemNavn, FeltNavn, "+DbNames.FORMFELT+".FeltTypeID FROM "+ DbNames.FORMFELT
            +" JOIN "+ DbNames.DATATYPE +" ON "+ DbNames.DATATYPE+".FeltTypeID = "+DbNames.FORMFELT+".FeltTypeID"
            +" WHERE "+ "("+ DbNames.DATATYPE +".IsGroupable=1 "
            +" OR "+ DbNames.DATATYPE +".FeltTypeID="+textAreaFieldTypeID+" "
            +") AND "+ DbNames.FORMFELT +".IsActive=1 AND "
            +"SagID="+ command.SagID +" AND "
            +"ParentFeltID=0 "
            +"ORDER BY SortOrder";

    StringBuilder s = new StringBuilder();
    s.append("<br/>");
    s.append(command.language.ParameterHeader).append("</br>");

    ResultSet rs = null;
    try
    { // Here catch DB error - form element mistakes
      rs = command.getConnection().createStatement().executeQuery(fieldList);
      while (rs.next())
      {
        // Text-area fields start unchecked and every other field starts checked.
        boolean isSelected = (rs.getInt(3)!=textAreaFieldTypeID);
        // Each checkbox name is QUERY_PREFIX plus the field's system name, which is the key
        // getAllDistributions looks for.
        s.append(ElementInput.htmlCheckboxNamed(HttpNames.QUERY_PREFIX + rs.getString("FeltSystemNavn"), "1", rs.getString("FeltNavn"), isSelected)).append("</br>");
      }
    }
    catch (Exception e)
    {
      // A query error is only printed, so the form still renders with whatever checkboxes were
      // added.
      e.printStackTrace();
    }
    finally
    {
      DbClose.close(rs);
    }

    // The hidden command and SagID inputs make the submitted form ask for the distribution view of
    // the same case again.
    s.append(ElementInput.htmlHidden("command",HttpNames.COMMAND_DIST));
    s.append(ElementInput.htmlHidden("SagID",SagID));

    s.append("<br/>");
    s.append(ElementInput.htmlSubmitButton(command.language.ReportSubmit,StyleNames.TABLE_STATISTICS));

    return new StringBuilder(Element.wrapFormGet(s.toString()));
  }// getDistributionSelector

  /**
   * Fields of this type ID are always offered in the selector, and getAllDistributions lists their
   * values as text instead of counting them.
   */
  static int textAreaFieldTypeID = 31;

  /** Udlister fordelingen for hvert valgt felt; tekstfelter udlistes som kommentarer. */
  protected StringBuilder getAllDistributions(Hashtable parameters)
  {
    // The field query matches the one in getDistributionSelector, with Helptext added as column 3
    // for the distribution heading.
    String fieldList = "SELECT FeltSystemNavn, FeltNavn, Helptext, "+DbNames.FORMFELT+".FeltTypeID FROM "+ DbNames.FORMFELT
            +" JOIN "+ DbNames.DATATYPE +" ON "+ DbNames.DATATYPE+".FeltTypeID = "+DbNames.FORMFELT+".FeltTypeID"
            +" WHERE "+ "("+ DbNames.DATATYPE +".IsGroupable=1 "
            +" OR "+ DbNames.DATATYPE +".FeltTypeID="+textAreaFieldTypeID+" "
            +") AND "+ DbNames.FORMFELT +".IsActive=1 AND "
            +"SagID="+ command.SagID +" AND "
            +"ParentFeltID=0 "
            +"ORDER BY SortOrder";
    StringBuilder s = new StringBuilder();

    // When the all-fields key is present, every listed field is reported whether or not its own
    // checkbox was sent.
    final boolean showAll = parameters.containsKey(HttpNames.QUERY_PREFIX + HttpNames.LIST_ALLFIELDS);

    ResultSet rs = null;
    try
    { // Here catch DB error - form element mistakes
      rs = command.getConnection().createStatement().executeQuery(fieldList);
      // Columns are read by index: 1 is the system name, 2 the display name, 3 the help text and 4
      // the type ID.
      while (rs.next()) { if (parameters.containsKey(HttpNames.QUERY_PREFIX + rs.getString(1)) || showAll)
      {
        if (rs.getInt(4)==textAreaFieldTypeID)
          s.append(getSingleTextListing(rs.getString(1), rs.getString(2)));
        else
          s.append(getSingleDistribution(rs.getString(1), rs.getString(2), rs.getString(3)));
      }}
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // On a database error, the sections built so far are still returned.
      return s;
    }
    finally
    {
      DbClose.close(rs);
    }
    return s;
  }

  protected String getSingleDistribution(String fieldSystem, String fieldDisplay, String fieldHelptext)
  {

    fields.parseFeltDefinition(security, command, 0); // Bootstrap field ref at 0

    Field xField = fields.getElementByFieldName(fieldSystem);

    String sqlFrom = command.tablename;
    String sqlX = "'"+command.language.PivotAllItem+"' as X";

    // Add pivot grouping field
    xField.doInitialize(command, security);
    // The grouping expression, joins and sort come from the field itself, so formatted or
    // looked-up values group by what is displayed.
    sqlX = xField.getSelectFormattedSQL(command.tablename);
    sqlFrom += xField.getJoinSQL(command.tablename);

    String sqlOrder = xField.getSortingSQL();
    // With no field sort, ORDER BY 1 sorts by the grouped value.
    if (Parser.isEmpty(sqlOrder)) sqlOrder = "1";

    String where = security.wrapAllowedRecordsSQL(command.getWhereList(), formProperties, conn);
    String sql;
    // GROUP BY 1 groups on the first selected column, giving one row per distinct value with its
    // record count.
    sql = "SELECT " + sqlX+", Count(*)"
            +" FROM "+ sqlFrom
            +" WHERE "+ where
            +" GROUP BY 1 "
            +" ORDER BY "+ sqlOrder;
    Systemout.printsql(sql);

    final ArrayList<String> names = new ArrayList<String>();
    final ArrayList<Integer> count = new ArrayList<Integer>();
    {
      ResultSet rs = null;
      try
      {
        rs = command.getConnection().createStatement().executeQuery(sql);
        while (rs.next())
        {
          String name = rs.getString(1);
          // A NULL group is labelled with the language's null text, so the header cell is never
          // empty.
          if (name==null) name = command.language.NullDisplay;
          names.add(name);
          count.add(rs.getInt(2));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // A failed query yields only an HTML comment with the message, so the other fields'
        // sections still appear.
        return "<!-- ERROR: "+e.getMessage()+" -->\n";
      }
      finally
      {
        DbClose.close(rs);
      }
    }
    // names and count are parallel lists, and index i of each describes the same group.
    return renderSingleDistribution(fieldSystem, fieldDisplay, fieldHelptext, names, count);
  }
  /**
   * Lays out the distribution horizontally: one header row of values and one row of counts below
   * it.
   */
  protected String renderSingleDistribution(String fieldSystem, String fieldDisplay, String fieldHelptext, ArrayList<String> names, ArrayList<Integer> count)
  {
    final StringBuilder s = new StringBuilder();
    s.append("\n\n<!--").append(fieldSystem).append("-->\n");

    s.append("<h3>").append(fieldDisplay).append("</h3>");

    s.append("<table class='").append(StyleNames.TABLE_LIST).append("'>");
    s.append("<tr>");
    // Values come from user data, so each one is escaped before it goes into a header cell.
    for (int i=0; i<names.size(); i++) s.append("<th>").append(escapeHtml(names.get(i))).append("</th>");
    s.append("</tr>");

    s.append("<tr>");
    for (int i=0; i<count.size(); i++) s.append("<td>").append(count.get(i)).append("</td>");
    s.append("</tr>");

    s.append("</table>");
    return s.toString();
  }
  protected String getSingleTextListing(String fieldSystem, String fieldDisplay)
  {

    fields.parseFeltDefinition(security, command, 0); // Bootstrap field ref at 0

    String sql;
    // Only rows with a non-empty value are fetched, and the text field is selected by its system
    // name.
    sql = "SELECT " + fieldSystem
            +" FROM "+ command.tablename
            +" WHERE LENGTH("+ fieldSystem +") > 0"
            +" AND "+ security.wrapAllowedRecordsSQL(command.getWhereList(), formProperties, conn);
    Systemout.printsql(sql);

    final ArrayList<String> comments = new ArrayList<String>();
    {
      ResultSet rs = null;
      try
      {
        rs = command.getConnection().createStatement().executeQuery(sql);
        while (rs.next())
        {
          comments.add(rs.getString(1));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return "<!-- ERROR: "+e.getMessage()+" -->\n";
      }
      finally
      {
        DbClose.close(rs);
      }
    }
    return renderSingleTextListing(fieldSystem, fieldDisplay, comments);
  }
  protected String renderSingleTextListing(String fieldSystem, String fieldDisplay, ArrayList<String> comments)
  {
    final StringBuilder s = new StringBuilder();
    s.append("\n\n<!--").append(fieldSystem).append("-->\n");

    s.append("<h3>").append(fieldDisplay).append("</h3>");

    s.append("<ul>");
    // Each entry is escaped and becomes one list item, in the order the query returned it.
    for (int i=0; i<comments.size(); i++) s.append("<li>").append(escapeHtml(comments.get(i))).append("</li>");
    s.append("</ul>");

    return s.toString();
  }

  /**
   * Replaces the five HTML-special characters with entities and leaves other characters as they
   * are; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null input returns null.
   */
  private static String escapeHtml(String text)
  {
    if (text == null) return null;
    final StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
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
} // class end
