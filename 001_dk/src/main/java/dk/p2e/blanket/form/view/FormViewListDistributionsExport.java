/*
 * Runs the parent's distribution report but writes it into a file template instead of the HTML
 * page. showList loads the template into exportTemplate before calling the parent, because the
 * overridden getAllDistributions and render methods add record counts, headings, tables and text
 * lines to that shared template. The overrides return empty strings to the page. After the parent
 * finishes, the template is rendered to the save folder and the resulting file reference is
 * returned.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.template.FileTemplateFactory;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class FormViewListDistributionsExport extends FormViewListDistributions
{
  public FormViewListDistributionsExport(Command command, Security security)
  {
    super(command, security);

    Language l = command.language;
  }

  /**
   * Set at the start of each showList call and used by every override during that call.
   */
  AbstractTemplate exportTemplate;

  public StringBuilder showList(Hashtable parameters)
  {
    exportTemplate = FileTemplateFactory.getTemplate(this.command.getTemplateID());

    // Render
    super.showList(parameters);

    try
    {
      String fileRef = exportTemplate.render(Policy.folderTemplateSave);
      command.setTemplateAttributes(exportTemplate, fileRef);
      return new StringBuilder(fileRef);
    }
    catch (Exception e)
    {
      // A rendering failure returns null instead of a file reference.
      return null;
    }
  }

  protected StringBuilder getAllDistributions(Hashtable parameters)
  {

    try
    {
      // Counts every permitted record, then only those whose status is an end state for this case,
      // and stores both counts plus their ratio as template text.
      String where = security.wrapAllowedRecordsSQL(command.getWhereList(), formProperties, conn);
      final int recordCount = DbConnection.dLookupInt("COUNT(*)", command.tablename, where, conn);
      exportTemplate.addText("RecordCount", ""+recordCount);

      where += " AND "+command.tablename+".StatusID IN (SELECT formstatus.StatusID FROM formstatus WHERE formstatus.SagID="+command.SagID+" AND formstatus.IsEndstate=1)";
      final int recordFinal = DbConnection.dLookupInt("COUNT(*)", command.tablename, where, conn);
      exportTemplate.addText("RecordFinal", ""+recordFinal);
      // For example, 3 final records out of 12 give "25%".
      exportTemplate.addText("RecordFinalPercent", ""+getPercent(recordFinal,recordCount));
    }
    catch (Exception e)
    {
      // A failure here is only logged, and the per-field distributions are still added.
      EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Distribution export failed: "+e.getMessage());
    }

    return super.getAllDistributions(parameters);
  }

  protected String renderSingleDistribution(String fieldSystem, String fieldDisplay, String fieldHelptext, ArrayList<String> names, ArrayList<Integer> count)
  {
    // Builds a 3-row grid where column 0 holds the row labels: answer values, counts, then
    // percentages of the field's total. For example, counts 1 and 3 give a sum of 4 and the
    // percentages 25% and 75%.
    String[][] cells = new String[3][names.size()+1];

    int sumCount = 0;
    for (int i=0; i<names.size(); i++) sumCount += count.get(i);

    cells[0][0] = command.language.QuizHeaderAnswer;
    cells[1][0] = command.language.MeasurelogFunctionCount;
    cells[2][0] = "";
    for (int i=0; i<names.size(); i++)
    {
      cells[0][i+1] = names.get(i);
      cells[1][i+1] = ""+count.get(i);
      cells[2][i+1] = getPercent(count.get(i),sumCount);
    }

    try
    {
      exportTemplate.addHeading(fieldSystem, fieldDisplay, 1);
      exportTemplate.addText(fieldSystem,"\n");
      if (fieldHelptext!=null) exportTemplate.addText(fieldSystem, fieldHelptext);
      exportTemplate.addText(fieldSystem,"\n");
      exportTemplate.addTable(fieldSystem, cells);
    }
    catch (Exception e)
    {
    }
    return ""; // Intet videre output til siden
  }

  /**
   * Uses integer arithmetic, so 100*a/b is truncated before rounding; 1 of 3 gives "33%". A zero b
   * throws an ArithmeticException, which is caught and returns an empty string.
   */
  private String getPercent(int a, int b)
  {
    try { return "" + Math.round(100 * a / b) +"%"; }
    catch (Exception e) { return ""; }
  }

  protected String getSingleTextListing(String fieldSystem, String fieldDisplay)
  {            
    fields.parseFeltDefinition(security, command, 0); // Bootstrap field ref at 0

    String sql;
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
          // Newlines become spaces so each entry stays on its own single line in the export.
          comments.add(rs.getString(1).replace("\n"," ")); // Collapse newlines for list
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
    try
    {
      exportTemplate.addHeading(fieldSystem, fieldDisplay+"\n", 1);
      // Each entry is added as a "- " prefixed line under the field's heading.
      for (int i=0; i<comments.size(); i++) exportTemplate.addText(fieldSystem, "- "+comments.get(i)+"\n");
    }
    catch (Exception e)
    {
    }
    return ""; // Intet videre output til siden
  }
}
