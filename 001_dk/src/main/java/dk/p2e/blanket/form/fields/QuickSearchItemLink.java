/*
 * Quick-search entry that renders a prebuilt link string exactly as given, ignoring SagID.
 */
package dk.p2e.blanket.form.fields;

public class QuickSearchItemLink extends QuickSearchItem
{
   String link = null;
   public QuickSearchItemLink(String link)
   {
      this.link = link;
   }

   @Override
   public String render(int SagID)
   {
      return link;
   }


}
