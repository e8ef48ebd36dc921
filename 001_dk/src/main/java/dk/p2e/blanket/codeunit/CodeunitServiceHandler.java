/*
 * Runs execute on the class named by Policy.codeunitBootstrapClass. After one successful run, a
 * static flag makes later calls return at once. The flag is set only after invoke returns, so a
 * failed run is printed and tried again on the next call.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;

import java.lang.reflect.Method;

public class CodeunitServiceHandler {

  static boolean isBootstrapRun = false;

  @SuppressWarnings("unchecked")
  public static void doExecuteBootstrapClass() throws ClassNotFoundException {

    if (isBootstrapRun) { return; }

    String codeunitClassName = Policy.codeunitBootstrapClass;

    try {
      Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName)
          : Class.forName(codeunitClassName);
      Object codeInstance = codeunit.newInstance();

      Class[] args = new Class[0];
      Object[] argValue = new Object[0];

      Method executeMethod = codeunit.getDeclaredMethod("execute", args);
      executeMethod.invoke(codeInstance, argValue);

      isBootstrapRun = true;

    } catch (Exception e) {

      e.printStackTrace();
    }

  }
}
