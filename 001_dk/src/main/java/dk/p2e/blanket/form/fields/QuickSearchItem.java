/*
 * Represents one quick-search link: a label plus an operation code and value. Rendering it yields
 * an anchor to the show-list command whose field, operator and value query parameters all carry
 * the suffix 1. Subclasses may override render to output something else.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;

public class QuickSearchItem
{
   Field parentField;
   String label;
   int operation;
   String value;

   public QuickSearchItem(){}

   public QuickSearchItem(Field parentField, String label, int operation, String value)
   {
      this.parentField = parentField;
      this.operation = operation;
      this.label = label;
      this.value = value;
   }

   public String render(int SagID)
   {
      return "<a href='"+getParams(SagID)+"'>"+label+"</a>";
   }
   /**
    * Replaces & < > " and ' with entities and returns null for null input; it is used both for
    * link labels and for the value parameter.
    */
   static String escapeHtml(String s)
   {
      if (s == null) return null;
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   /**
    * Appends the field name, operation code and escaped value after the show-list command for the
    * given SagID, each parameter name ending in 1.
    */
   private String getParams(int SagID)
   {
      return ElementCommand.getShowList(SagID)+
              "&"+ HttpNames.QUERY_FIELD_PREFIX+ "1="+parentField.FieldName+
              "&"+ HttpNames.QUERY_OPERATOR_PREFIX+ "1="+operation+
              "&"+ HttpNames.QUERY_VALUE_PREFIX+1+"=" +escapeHtml(value);

   }
}
