/*
 * Loads a public page-content codeunit by class name, runs executeAndInitialize and returns its
 * output. The output is prefixed by the simple menu when displaySimpleMenu is true. No content
 * start or end wrappers are added. Failures are logged and replaced by the simple menu and an
 * error paragraph.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.logging.EventHandler;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class CodeunitPagecontentPublicHandler {

  /**
   * For codeunits extending CodeunitPagecontentPublic.
   */
  public static String doExecuteCodeUnit(String codeunitClassName, Command command, Security security,
      Hashtable parameters) {

    try {

      Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName)
          : Class.forName(codeunitClassName);
      Object codeInstance = codeunit.newInstance();

      // A class that does not extend CodeunitPagecontentPublic fails this cast and is reported as
      // an error.
      CodeunitPagecontentPublic tamperProtection = (CodeunitPagecontentPublic) codeInstance;
      // Fine: Codeunit is instanceable (is really superclassed) and casted - invoke initializer and
      // execute

      Class[] args = new Class[] { Command.class, Security.class, Hashtable.class };
      Object[] argValue = new Object[] { command, security, parameters };
      Method executeMethod = codeunit.getMethod("executeAndInitialize", args);

      // The field is read before execution. getField finds the nearest public declaration, which
      // is the false default in CodeunitPagecontentPublic unless a subclass declares its own.
      boolean displaySimpleMenu = codeunit.getField("displaySimpleMenu").getBoolean(codeInstance);
      String menu = displaySimpleMenu ? MenuBuilder.getSimpleMenu(command, security) : "";

      return menu + (String) executeMethod.invoke(codeInstance, argValue);

    } catch (Exception e) {

      EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, codeunitClassName, null, e);

      return MenuBuilder.getSimpleMenu(command, security) + "<p>" + "An error has occured"
          + "<li>Codeunit: " + codeunitClassName + "<li>Reason: " + e.getClass().getSimpleName()
          + "</p>";
    }
  }
}
