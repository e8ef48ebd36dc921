/*
 * Embeds a configured web page in an iframe whose URL, width and height come from system
 * configuration values.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * PageWebsiteIframe.
 * Configuration:
 *   WebsiteIframeURL
 *   WebsiteIframeHeight
 *   WebsiteIframeWidth
 */
public class PageWebsiteIframe extends CodeunitPagecontent {
  private static final String configUrl = "WebsiteIframeURL";
  private static final String configWidth = "WebsiteIframeWidth";
  private static final String configHeight = "WebsiteIframeHeight";


  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    // Read config
    String link = command.getSystemConfigurationValue(configUrl);
    // A width or height read as 0 falls back to 1000 wide or 650 high.
    int w = Parser.getInteger(command.getSystemConfigurationValue(configWidth));
    int h = Parser.getInteger(command.getSystemConfigurationValue(configHeight));

    // Set default
    if (w == 0) w = 1000;
    if (h == 0) h = 650;

    String footer = "";
    // With no URL configured, a placeholder address is framed and a note naming the three
    // configuration keys is added below the frame.
    if (link.isEmpty()) {
      link = "http://www.homepage.example";
      footer = "<br/><small>Change using system configurations: WebsiteIframeURL, WebsiteIframeHeight, WebsiteIframeWidth</small>";
    }

    StringBuilder output = new StringBuilder();
    output.append("<iframe id='iframe' width='").append(w).append("' height='").append(h).append("' src='").append(link).append("'></iframe>\n");
    output.append(footer);

    return output.toString();
  }

}
