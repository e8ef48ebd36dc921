/*
 * Loads the class named in Policy, through the external jar loader or the classpath, creates it
 * with its no-argument constructor and calls its parameterless execute method by reflection.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.codeunit.JarClassLoader;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;

import java.lang.reflect.Method;

public class RunCustomCodeunit extends Service {

  public RunCustomCodeunit() {
  }

  @Override
  public void execute() {
    String codeunitClassName = Policy.serviceRunCustomCodeunitClass;

    // only run when a codeunit class is configured
    if (!Parser.isEmpty(codeunitClassName)) {

      Object codeInstance = null;
      try {
        Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName) : Class.forName(codeunitClassName);
        codeInstance = codeunit.newInstance();
        // getDeclaredMethod finds only a method declared on that class itself, not one inherited
        // from a superclass.
        Method executeMethod = codeunit.getDeclaredMethod("execute", (Class[]) null);
        executeMethod.invoke(codeInstance, (Object[]) null);
      } catch (Exception e) {
        // The created instance, when there is one, is logged as the source of the error.
        Object reference = (codeInstance != null) ? codeInstance : this;
        EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Service codeunit failed", reference, e);
      }
    }
  }
}
