/*
 * Works like the static content page, but reads StaticContentNoMenu and turns off the simple menu
 * before returning the stored HTML.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class PageStaticContentNoMenu extends CodeunitPagecontent {
  private static final String configName = "StaticContentNoMenu";

  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    // Set before the content is chosen, so the menu is hidden for the fallback text as well.
    displaySimpleMenu = false;
    String content = command.getSystemConfigurationValue(configName);
    if (content.isEmpty())
      content = "<H1>No page content defined</H1>" +
                "Please create a configuration value named 'StaticContentNoMenu' and define the content to be displayed on this page.";
    return content;
  }
}
