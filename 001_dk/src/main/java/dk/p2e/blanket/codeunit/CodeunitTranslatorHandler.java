/*
 * Creates a fresh instance of the named translator class on each call and invokes its
 * execute(String, String, Connection) reflectively. On any failure, including a missing class or
 * method, the stack trace is printed and the input value is returned unchanged, so the user still
 * sees the raw value.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;

import java.lang.reflect.Method;
import java.sql.Connection;

/** For running codeunit for user data. */
public class CodeunitTranslatorHandler {

  public static String doExecuteCodeUnit(String codeunitClassName, String config, String value,
      Connection conn) {

    try {

      Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName)
          : Class.forName(codeunitClassName);
      Object codeInstance = codeunit.newInstance();

      Class[] args = new Class[] { String.class, String.class, Connection.class };
      Object[] argValue = new Object[] { config, value, conn };
      Method executeMethod = codeunit.getDeclaredMethod("execute", args);

      return ((String) executeMethod.invoke(codeInstance, argValue));

    } catch (Exception e) {

      e.printStackTrace();
      return value; // return default value
    }
  }

}
