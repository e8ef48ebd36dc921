/*
 * Collects quick-search entries for one field and renders them as paragraphs inside a QuickSearch
 * div. The items come first, then free content strings, then a split/count link when the field is
 * groupable. Items come from the default, equals, starts-with, query or custom adders.
 * replaceEqualsWithHas switches only the items present when it runs, so items added after it keep
 * their operation.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class QuickSearchList
{
   Field parentField;
   String equalsSeperator;
   boolean isCacheable = false;
   Vector<QuickSearchItem> QuickSearchItems = new Vector();

   public QuickSearchList(Field parent)
   {
      parentField = parent;
      // Icon prefixed to equals and starts-with labels.
      equalsSeperator = "<img src='icons/bullet_black.png' alt=''/>";
   }

   public void addItemsDefault(Language l)
   {
      QuickSearchItems.add(new QuickSearchItem(parentField, l.QuicksearchEmpty, QueryPart.IS_NULL, ""));
      QuickSearchItems.add(new QuickSearchItem(parentField, l.QuicksearchValue, QueryPart.NOT_NULL, ""));
   }

   public void addItemsEquals(String label, String value)
   {
      // Only the label is HTML-escaped here; the value is stored raw and escaped when the item
      // builds its link parameters.
      QuickSearchItems.add(new QuickSearchItem(parentField, equalsSeperator+" "+QuickSearchItem.escapeHtml(label), QueryPart.EQUALS, value));
   }
   public void addItemsStartsWith(String value)
   {
      QuickSearchItems.add(new QuickSearchItem(parentField, equalsSeperator+" "+QuickSearchItem.escapeHtml(value)+"...", QueryPart.STARTS_WITH, value));
   }

   public void addItem(QuickSearchItem q)
   {
      QuickSearchItems.add(q);
   }
   Vector<String> content = new Vector();
   public void addContent(String s)
   {
      content.add(s);
   }

   /**
    * Expects the value in column 1 and the label in column 2, turning each row into an equals
    * item. Errors are printed, and rows added before a failure stay in the list.
    */
   public void addItemsQuery(String sql, Connection conn )
   {
      ResultSet rs = null;

      try
      {
         rs = conn.createStatement().executeQuery(sql);
         while(rs.next())
         {
            addItemsEquals(rs.getString(2),rs.getString(1));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         DbClose.close(rs);
      }
   }
   /**
    * Changes every item to HAS, including the IS_NULL and NOT_NULL defaults and custom items, not
    * only the equals items.
    */
   public void replaceEqualsWithHas()
   {
      for(int i=0; i<QuickSearchItems.size(); i++)
      {
         QuickSearchItem q = QuickSearchItems.get(i);
         q.operation = QueryPart.HAS;
      }
   }

   public String render(int SagID)
   {
       String paragraphOpen ="<p>";
       String paragraphClose = "</p>\n";
       String divOpen ="<div class='QuickSearch'>\n";
       String divClose = "</div>";
       StringBuilder html = new StringBuilder();

      html.append(divOpen);
      for(int i=0; i<QuickSearchItems.size(); i++)
      {
         html.append(paragraphOpen).append(QuickSearchItems.get(i).render(SagID)).append(paragraphClose);
      }
      // Rest of content
      for(int i=0; i<content.size(); i++)
      {
         html.append(paragraphOpen).append(content.get(i)).append(paragraphClose);
      }
       // Calculations
       if(parentField.isGroupable)
       {
         html.append(paragraphOpen).append("<a href='")
         .append( ElementCommand.paramSagStart(SagID))
          .append(ElementCommand.COMMAND_SUMS)
         .append("&QUERY_GROUPBY="+parentField.FieldName)
         .append("&QUERY_GROUPBY_FORMAT=htm'").append(">Split/count</a>").append(paragraphClose);
       }
      html.append(divClose);
      return html.toString();
   }
}
