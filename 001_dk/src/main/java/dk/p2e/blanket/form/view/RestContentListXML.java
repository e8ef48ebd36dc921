/*
 * Keeps the inherited XML list view and replaces only its document header and footer, which both
 * come from RestFragmentsWADL keyed by the form definition's system name.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.RestFragmentsWADL;

/**
 * Rest client presentation list-view.
 */
public class RestContentListXML extends FormViewListXML
{
  public RestContentListXML(Command _command, Security _security)
  {
    super(_command, _security);
  }

  @Override
  protected String getDocumentHeader()
  {
    return RestFragmentsWADL.getXmlListHeader(command.getDefinition().FORMSYSTEMNAME);
  }

  @Override
  protected String getDocumentFooter()
  {
    return RestFragmentsWADL.getXmlListFooter(command.getDefinition().FORMSYSTEMNAME);
  }
}
