/*
 * Builds the quick-search list for numeric fields: the empty and has-value defaults, then items
 * for positive (more than 0), negative (less than 0) and zero (equals 0), followed by two
 * statistics links for the named field.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;

public class QuickSearchListFactory
{
   public static QuickSearchList getNumberVariable(Field f, Language l, int SagID, String FieldName)
   {
      QuickSearchList qs = new QuickSearchList(f);
      qs.addItemsDefault(l);
      qs.addItem(new QuickSearchItem(f, l.QuicksearchPositive, QueryPart.MORE, "0"));
      qs.addItem(new QuickSearchItem(f, l.QuicksearchNegative, QueryPart.LESS, "0"));
      qs.addItem(new QuickSearchItem(f, l.QuicksearchZero, QueryPart.EQUALS, "0"));

      qs.addContent(ElementCommand.getStatisticsVariableAll(SagID, FieldName));
      qs.addContent(ElementCommand.getStatisticsVariableValues(SagID, FieldName));
      return qs;
   }
}
