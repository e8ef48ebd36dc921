package dk.p2e.blanket.form.view;

import dk.p2e.util.RestFragmentsWADL;

/**
 * Rest client presentation view for a single item.
 */
public class RestContentItemXML extends FormViewSingleXML
{
  @Override
  protected String getDocumentHeader(String name)
  {
    // Only the wrapping differs from the plain single XML view; the item body is rendered by the
    // superclass.
    return RestFragmentsWADL.getXmlItemHeader(name);
  }

  @Override
  protected String getDocumentFooter(String name)
  {
    return RestFragmentsWADL.getXmlItemFooter(name);
  }
}
