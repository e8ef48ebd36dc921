/*
 * Holds one category band (start value, label, colour, image) and renders it as HTML fragments: a
 * coloured span around a value, a colour swatch, a table cell carrying an icon whose title tooltip
 * is escaped, and plain empty cells.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Policy;

public class FieldCategoryItem
{
   /**
    * Lower bound of the band; FieldCategoryList matches values against it either exactly or as the
    * nearest lower start.
    */
   double IntervalStartValue = 0;
   String Category = "N/A";
   String CategoryColor = "";
   String CategoryImage = "";

   public String styleContent(String value)
   {
      return "<span style='color:"+CategoryColor+"'>"+value+"</span>";

   }


   public String getColorSquare()
   {
      return "<span style=\"background:" + CategoryColor + "; padding-left: 32px; margin-right: 5px; display:inline;\"></span> ";
   }


   public String getColorCell(String content, boolean displayValue)
   {
      String value = displayValue ? " (" + content + ")" : "";
      // With an empty Category the tooltip is just the raw content; otherwise, for example,
      // Category "High", content "7" and displayValue true give "High (7)".
      String title = Category.isEmpty() ? content : Category + value;
      String cells = "<img src='" + Policy.heatmapCellColorIcon + "' alt='' title='" + escapeAttribute(title) + "'/>";
      return "<td style='background-color: " + CategoryColor + " !important; background: none;'>" + cells + "</td>";
   }

   /**
    * Replaces each of the five HTML-special characters with its entity so the title can sit inside
    * the single-quoted attribute; null yields an empty string.
    */
   private static String escapeAttribute(String s)
   {
      if (s == null)
         return "";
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

   public static String getEmptyCell()
   {
      return "<td> </td>";
   }

    public static String getEmptyCell(String content)
    {
        return "<td>"+content+"</td>";
    }

}
