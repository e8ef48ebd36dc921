/*
 * Sample form-event codeunit that rejects updates of items with an even DataID and adds notes to
 * the item page foot and the list page head.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.UserMessageException;

public class ExampleFormevents extends CodeunitFormevents {

  @Override
  public void beforeUpdateItem() throws Exception {

    // Example: DataID 4 gives remainder 0 and is rejected, while 7 passes.
    if ((c.DataID % 2) == 0) { throw new UserMessageException(
        "Items with even DataID will fail updates"); }
  }

  @Override
  public String appendItemPageFoot() {

    return "<p><small>Codeunit item: Copyright Example Company 2006-2007</small></p>";
  }

  @Override
  public String appendListPageHead() {

    return "<p><small>Codeunit list: Copyright Example Company 2006-2007</small></p>";
  }
}
