/*
 * Runs status-action codeunits by class name and keeps one instance per class name in this
 * handler, so repeated execute calls share state. After the executions, finalizeAllUsedCodeUnits
 * invokes finalize on every cached instance. The table is not cleared, so the instances stay
 * cached afterwards.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public class CodeunitStatusactionHandler {

  @SuppressWarnings("unchecked")
  Hashtable codeunitInstances = new Hashtable();

  public void doExecuteCodeUnit(String codeunitClassName, int SagID, int DataID, int StatusID)
      throws ClassNotFoundException {

    try {

      Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName)
          : Class.forName(codeunitClassName);

      Object codeInstance;

      // One instance per codeunit class is reused until finalizeAllUsedCodeUnits()
      if (codeunitInstances.containsKey(codeunitClassName)) {
        codeInstance = codeunitInstances.get(codeunitClassName);
      } else {
        codeInstance = codeunit.newInstance();
        codeunitInstances.put(codeunitClassName, codeInstance);
      }

      Class[] args = new Class[] { int.class, int.class, int.class };
      Object[] argValue = new Object[] { new Integer(SagID), new Integer(DataID), new Integer(StatusID) };

      // getDeclaredMethod finds execute(int, int, int) only when the loaded class itself declares
      // it, not when only a superclass does.
      Method executeMethod = codeunit.getDeclaredMethod("execute", args);
      executeMethod.invoke(codeInstance, argValue);

    } catch (Exception e) {

      // Every failure, including a class that cannot be found, is printed here and not rethrown.
      e.printStackTrace();
    }
  }

  /**
   * Call finalize() on every codeunit instance used.
   */
  public void finalizeAllUsedCodeUnits() {

    Enumeration codeunits = codeunitInstances.elements();

    while (codeunits.hasMoreElements()) {

      Object codeInstance = codeunits.nextElement();

      try {

        Class[] args = new Class[0];
        Object[] argValue = new Object[0];

        // The method is looked up on each instance's own class. A failure here is printed, and the
        // loop moves on to the next instance.
        Method finalizeMethod = codeInstance.getClass().getDeclaredMethod("finalize", args);
        finalizeMethod.invoke(codeInstance, argValue);

      } catch (Exception ex) {

        ex.printStackTrace();
      }
    }
  }
}
