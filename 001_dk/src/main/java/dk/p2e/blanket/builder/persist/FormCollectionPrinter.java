/*
 * Builds an HTML nested list for one solution. getTreeHtml loads a new FormCollection filtered on
 * the given SagID, then appends a Fields section, a Status section with each status's actions and
 * dependencies nested under it, and an Other section holding blocks, pages and interfaces. Every
 * entry is a link built by getLink from a designer page prefix, the row's ID and the stored SagID,
 * with the name and ID HTML-escaped. SagID and solution are instance fields that getTreeHtml sets,
 * so the list methods depend on it having run first.
 */
package dk.p2e.blanket.builder.persist;

import java.sql.Connection;
import java.util.Objects;

public class FormCollectionPrinter
{
  /**
   * Set on each call to getTreeHtml and read by getLink and every list method.
   */
  int SagID;
  FormCollection solution;

  public StringBuilder getTreeHtml(int SagID, Connection conn)
  {
      this.SagID = SagID;
      solution = new FormCollection();
      // SagID is an int, so the filter reads e.g. "SagID=42" and needs no quoting.
      solution.load(conn, "SagID=" + SagID);

      StringBuilder s = new StringBuilder();
      s.append("<ul>");
      s.append(getListField());
      s.append(getListStatus());
      s.append(getListOther());
      s.append("</ul>");

      return s;
  }

  private StringBuilder getListField()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Fields (").append(solution.formfield.size()).append(")");
    s.append("<ul>");
    for (int i=0; i<solution.formfield.size(); i++)
    {
      formfield f = (formfield)solution.formfield.get(i);
      String name = f.FeltNavn;
      String line = getLink(name, f.FeltID, DESIGNER_FIELD);

      s.append("<li>").append(line).append("</li>");
    }
    s.append("</ul>");
    s.append("</li>");

    return s;
  }

  private StringBuilder getListStatus()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Status (").append(solution.formstatus.size()).append(")");
    s.append("<ul>");
    for (int i=0; i<solution.formstatus.size(); i++)
    {
      formstatus f = (formstatus)solution.formstatus.get(i);
      String name = f.Status;
      String line = getLink(name, f.StatusID, DESIGNER_STATUS);

      s.append("<li>").append(line);
      s.append(getListStatusSubcontent(f));
      s.append("</li>");
    }
    s.append("</ul>");
    s.append("</li>");

    return s;
  }

  private StringBuilder getListStatusSubcontent(formstatus status)
  {
      StringBuilder s = new StringBuilder();
      s.append("<ul>");
      s.append(getListStatusSubcontentAction(status));
      s.append(getListStatusSubcontentDepend(status));
      s.append("</ul>");

      return s;
  }

  /**
   * Collects the matching lines first so the heading can show their count; a status with no
   * actions adds nothing, not even an empty heading.
   */
  private StringBuilder getListStatusSubcontentAction(formstatus status)
  {
    int lineCount = 0;
    StringBuilder lineContent = new StringBuilder();
    for (int i=0; i<solution.formstatusaction.size(); i++)
    {
      formstatusaction f = (formstatusaction)solution.formstatusaction.get(i);
      // Objects.equals also treats two null StatusIDs as a match.
      if (Objects.equals(f.StatusID, status.StatusID))
      {
        lineCount++;
        String name = f.Title;
        // Action and dependency links pass the owning status's ID, so they open that status
        // page.
        String line = getLink(name, status.StatusID, DESIGNER_STATUS_ACTION);

        lineContent.append("<li>").append(line).append("</li>");
      }
    }
    if (lineCount>0)
    {
      StringBuilder s = new StringBuilder("");
      s.append("<li>Status actions (").append(lineCount).append(")");
      s.append("<ul>");
      s.append(lineContent);
      s.append("</ul>");
      s.append("</li>");

      return s;
    }
    else
    {
      return new StringBuilder("");
    }
  }

  private StringBuilder getListStatusSubcontentDepend(formstatus status)
  {
    int lineCount = 0;
    StringBuilder lineContent = new StringBuilder();
    for (int i=0; i<solution.formstatusdepend.size(); i++)
    {
      formstatusdepend f = (formstatusdepend)solution.formstatusdepend.get(i);
      if (Objects.equals(f.StatusID, status.StatusID))
      {
        lineCount++;
        // The label is "FID:" followed by the dependent field ID and then the expression, with no
        // separator, e.g. field 12 and expression "=1" give "FID:12=1".
        String name = "FID:" + f.DependFeltID + f.DependExpression;
        String line = getLink(name, status.StatusID, DESIGNER_STATUS_DEPEND);

        lineContent.append("<li>").append(line).append("</li>");
      }
    }
    if (lineCount>0)
    {
      StringBuilder s = new StringBuilder("");
      s.append("<li>Status dependency (").append(lineCount).append(")");
      s.append("<ul>");
      s.append(lineContent);
      s.append("</ul>");
      s.append("</li>");

      return s;
    }
    else
    {
      return new StringBuilder("");
    }
  }

  private StringBuilder getListOther()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Other (").append(solution.formfield.size()).append(")");
    s.append("<ul>");
    s.append(getListBlock());
    s.append(getListPage());
    s.append(getListInterface());
    s.append("</ul>");
    s.append("</li>");

    return s;
  }

  private StringBuilder getListBlock()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Blocks (").append(solution.formfieldblock.size()).append(")");
    s.append("<ul>");
    for (int i=0; i<solution.formfieldblock.size(); i++)
    {
      formfieldblock f = (formfieldblock)solution.formfieldblock.get(i);
      String name = f.BlockName;
      String line = getLink(name, f.BlockID, DESIGNER_FIELD_BLOCK);

      s.append("<li>").append(line).append("</li>");
    }
    s.append("</ul>");
    s.append("</li>");

    return s;
  }

  private StringBuilder getListPage()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Pages (").append(solution.formpage.size()).append(")");
    s.append("<ul>");
    for (int i=0; i<solution.formpage.size(); i++)
    {
      formpage f = (formpage)solution.formpage.get(i);
      String name = f.PageTitle;
      String line = getLink(name, f.PageID, DESIGNER_FIELD_PAGE);

      s.append("<li>").append(line).append("</li>");
    }
    s.append("</ul>");
    s.append("</li>");

    return s;
  }

  private StringBuilder getListInterface()
  {
    StringBuilder s = new StringBuilder();

    s.append("<li>Interfaces (").append(solution.forminterface.size()).append(")");
    s.append("<ul>");
    for (int i=0; i<solution.forminterface.size(); i++)
    {
      forminterface f = (forminterface)solution.forminterface.get(i);
      String name = f.InterfaceName;
      // The interface name serves both as the label and as the value passed after InterfaceID=.
      String line = getLink(name, f.InterfaceName, DESIGNER_INTERFACE);

      s.append("<li>").append(line).append("</li>");
    }
    s.append("</ul>");
    s.append("</li>");

    return s;
  }


    /**
     * Each prefix ends with a parameter name and "=", so getLink appends the ID directly; the
     * action and depend prefixes open the same page as the status prefix.
     */
    static String DESIGNER_FIELD        = "FormFieldSingle.do?FeltID=";
    static String DESIGNER_FIELD_PAGE   = "FormPageSingle.do?PageID=";
    static String DESIGNER_FIELD_BLOCK  = "FormBlockSingle.do?BlockID=";
    static String DESIGNER_STATUS       = "FormStatusSingle.do?StatusID=";
    static String DESIGNER_STATUS_ACTION = "FormStatusSingle.do?StatusID=";
    static String DESIGNER_STATUS_DEPEND = "FormStatusSingle.do?StatusID=";
    static String DESIGNER_INTERFACE    = "FormInterfaceSingle.do?InterfaceID=";

    private String getLink(String name, String id, String page)
    {
      // Gives e.g. <a href='FormFieldSingle.do?FeltID=100&SagID=42'>Name</a>; because the href is
      // single-quoted, escapeHtml turns any quote inside the ID into &#39;.
      return "<a href='" + page + escapeHtml(id) + "&SagID=" + SagID + "'>" + escapeHtml(name) + "</a>";
    }

    private static String escapeHtml(String text)
    {
      // String.valueOf turns a null name or ID into the text "null" instead of throwing.
      String value = String.valueOf(text);
      StringBuilder out = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        // Escaping these five characters makes the text usable both as element content and inside
        // a quoted attribute; every other character is copied unchanged.
        switch (c)
        {
          case '&': out.append("&amp;"); break;
          case '<': out.append("&lt;"); break;
          case '>': out.append("&gt;"); break;
          case '"': out.append("&quot;"); break;
          case '\'': out.append("&#39;"); break;
          default: out.append(c);
        }
      }
      return out.toString();
    }



}
