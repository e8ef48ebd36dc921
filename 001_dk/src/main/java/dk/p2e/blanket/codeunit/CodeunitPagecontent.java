package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

/**
 * Page codeunits return HTML; the handler adds the menu and content framing.
 */
public abstract class CodeunitPagecontent extends CodeunitConfigured {

  /**
   * Whether the simple menu is printed before the content. Call setContentIsRaw() to switch it off
   * together with the page framing.
   */
  public boolean displaySimpleMenu = true;
  public boolean displaySimpleMenuLogout = false;

  /**
   * Should return plain html content. Header etc. is added by the Blanket framework.
   */
  public abstract String execute(Command c, Security s, Hashtable parameters);

  /**
   * Final so initialize() always runs before execute().
   */
  public final String executeAndInitialize(Command c, Security user, Hashtable parameters) {

    this.initialize(c, user, parameters);
    return execute(c, user, parameters);
  }

  /**
   * Mark the content as raw output and avoid printing the default menu.
   */
  public void setContentIsRaw() {

    // Raw output also sets the export flags, and the handler leaves out the content start and end
    // wrappers.
    this.displaySimpleMenu = false;

    c.flagInclude = true;
    c.flagExport = true;
    c.itemExportXML = true;
  }
}
