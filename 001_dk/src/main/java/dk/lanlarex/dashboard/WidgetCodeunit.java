/*
 * Renders a widget by loading a codeunit class by name and creating an instance. It then calls the
 * instance's executeAndInitialize method by reflection with the current command, security and an
 * empty Hashtable, and returns that method's string. Any failure is logged and shown as an error
 * text in place of the content.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.codeunit.JarClassLoader;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.logging.EventHandler;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class WidgetCodeunit extends Widget {

	String codeunitClassName = null;
	
	public WidgetCodeunit(String classPath) {
		codeunitClassName = classPath;
	}
	
	@Override
	public String renderInner(Command command, Security security) {
		Hashtable empty = new Hashtable();
        try {
        	// Load codeunit, from an external jar if configured
            Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(codeunitClassName) : Class.forName(codeunitClassName);
            Object codeInstance = codeunit.newInstance();
            //Cast must be codeunit-specific
            CodeunitPagecontent tamperProtection = (CodeunitPagecontent) codeInstance;
                        
            Class[] args = new Class[] {Command.class, Security.class, Hashtable.class};
            Object[] argValue = new Object[] {command, security, empty};  
            
            // getMethod finds only a public method with exactly these three parameter types. A
            // missing one throws NoSuchMethodException, which the catch turns into error output.
            Method executeMethod = codeunit.getMethod("executeAndInitialize",args);
            String output = (String) executeMethod.invoke(codeInstance, argValue);
                                              
            return output.toString();
        } catch (Exception e) {
            // The error is recorded under the codeunit event domain, keyed by the class name. The
            // exception message becomes the widget's visible output.
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, codeunitClassName, null, e);
        	return "ERROR: "+e.getMessage();            
        }
	}

}
