package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementCommand;

public class QuickSearchListFactory
{
   public static QuickSearchList getNumberVariable(Field f, Language l, int SagID, String FieldName)
   {
      QuickSearchList qs = new QuickSearchList(f);
      qs.addItemsDefault(l);
      qs.addItem(new QuickSearchItem(f, l.QuicksearchPositive, 3, "0"));
      qs.addItem(new QuickSearchItem(f, l.QuicksearchNegative, 2, "0"));
      qs.addItem(new QuickSearchItem(f, l.QuicksearchZero, 1, "0"));

      qs.addContent(ElementCommand.getStatisticsVariableAll(SagID, FieldName));
      qs.addContent(ElementCommand.getStatisticsVariableValues(SagID, FieldName));
      return qs;
   }
}
