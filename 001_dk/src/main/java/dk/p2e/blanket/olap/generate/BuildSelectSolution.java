/*
 * Renders an HTML page that lists every active solution by name. Each row carries the links that
 * the cube schema builder and the MDX query builder produce for that solution's ID. Rows follow
 * the query's name order.
 */
package dk.p2e.blanket.olap.generate;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;

import java.util.Hashtable;

public class BuildSelectSolution extends dk.p2e.blanket.codeunit.CodeunitPagecontent
{
    public BuildSelectSolution()
    {
        // Turns off the simple menu of the inherited page content.
        super.displaySimpleMenu = false;
    }

    @Override
    public String execute(Command c, dk.p2e.blanket.form.Security user, Hashtable parameters)
    {
        StringBuilder s = new StringBuilder();
        s.append("<h3>Choose solution to generate OLAP code</h3>");
        s.append("<style>table * { white-space:nowrap; }</style>");
        s.append("<table>");

        // Solution names are HTML-escaped before being appended.
        String fieldSelect = "SELECT SagID, SagNavn "
                + "FROM " + DbNames.FORM + " "
                + "WHERE IsActive=1 "
                + "ORDER BY SagNavn";

        java.sql.ResultSet rs = null;
        // Any exception discards the partial table and returns plain error text instead; the
        // result set is closed either way.
        try {
        rs = c.getConnection().createStatement().executeQuery(fieldSelect);

        // One builder of each kind is reused for every row, and only their link output is used
        // here.
        BuildMdxQuery query = new BuildMdxQuery();
        BuildSchemaCube schema = new BuildSchemaCube();

        while(rs.next())
        {
            int solutionId = rs.getInt("SagID");
            String displayName = rs.getString("SagNavn");


            s.append("<tr>")
                    .append("<td>").append(org.apache.commons.lang.StringEscapeUtils.escapeHtml(displayName)).append("</td>")
                    .append("<td>").append(schema.getFurtherLink(solutionId)).append("</td>")
                    .append("<td>").append(query.getFurtherLink(solutionId)).append("</td>")
                    .append("</tr>");

        }
        } catch (Exception e) { return "AN ERROR ENDED THE SCHEMA BUILDER"; }
        finally { dk.p2e.util.DbClose.close(rs); }

        s.append("</table>");

        return s.toString();
    }
}
