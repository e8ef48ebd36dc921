/*
 * Loads a page-content codeunit by class name, runs it through executeAndInitialize and frames its
 * HTML output for the page. The simple menu is added when the codeunit's displaySimpleMenu field
 * is true. The content start and end wrappers are added unless command.flagExport is set. Any
 * failure is logged and replaced by the simple menu plus a short error paragraph that names the
 * class and the exception type.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.logging.EventHandler;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class CodeunitPagecontentHandler {

  /**
   * For codeunits extending CodeunitPagecontent.
   */
  public static String doExecuteCodeUnit(String codeunitClassName, Command command, Security security,
      Hashtable parameters) {

    try {

      // Policy.codeunitLoadExternal selects JarClassLoader instead of the default class path
      // lookup.
      Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName)
          : Class.forName(codeunitClassName);
      Object codeInstance = codeunit.newInstance();

      // A class that does not extend CodeunitPagecontent fails this cast, so it is never executed
      // and ends in the error output.
      CodeunitPagecontent tamperProtection = (CodeunitPagecontent) codeInstance;
      // Fine: Codeunit is instanceable (is really superclassed) and casted - invoke initializer and
      // execute

      Class[] args = new Class[] { Command.class, Security.class, Hashtable.class };
      Object[] argValue = new Object[] { command, security, parameters };
      Method executeMethod = codeunit.getMethod("executeAndInitialize", args);
      String output = (String) executeMethod.invoke(codeInstance, argValue);

      // Read config attributes
      boolean displaySimpleMenu = codeunit.getField("displaySimpleMenu").getBoolean(codeInstance);
      String menu = "";

      // The flags are read after execution, so a codeunit that called setContentIsRaw gets no menu
      // and, through flagExport, no content wrappers.
      if (displaySimpleMenu) {

        boolean logoutButton = codeunit.getField("displaySimpleMenuLogout").getBoolean(codeInstance);

        menu = MenuBuilder.getSimpleMenu(command, security, logoutButton);
      }

      // Concat output

      StringBuilder s = new StringBuilder();
      s.append(menu);

      if (!command.flagExport) {
        s.append(ElementContent.getContentStart());
      }

      s.append(output);

      if (!command.flagExport) {
        s.append(ElementContent.getContentEnd());
      }

      return s.toString();

    } catch (Exception e) {

      EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, codeunitClassName, null, e);

      return MenuBuilder.getSimpleMenu(command, security) + "<p>" + "An error has occured"
          + "<li>Codeunit: " + codeunitClassName + "<li>Reason: " + e.getClass().getSimpleName()
          + "</p>";
    }
  }
}
