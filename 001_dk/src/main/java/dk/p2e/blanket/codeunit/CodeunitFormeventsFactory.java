package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;

/**
 * Creates the form event codeunit named in a form definition, from the class path or (with
 * Policy.codeunitLoadExternal) from the codeunit jar files.
 */
public class CodeunitFormeventsFactory {

    /**
     * Returns null for an empty name, and a CodeunitFormeventsError (which prints an error on the
     * page) when the class cannot be loaded or is not a form event codeunit.
     */
    public static CodeunitFormevents getCodeunitFormevents(String className) {
        if (className == null || className.trim().length() == 0) return null;
        String name = className.trim();
        try {
            // The loader is chosen on every call from Policy.codeunitLoadExternal, so a policy
            // change applies to the next load.
            Class codeunit = Policy.codeunitLoadExternal ? JarClassLoader.forName(name) : Class.forName(name);
            // A null class is turned into ClassNotFoundException so it is logged and falls back
            // like any other load failure.
            if (codeunit == null) throw new ClassNotFoundException(name);
            // A class that is not a CodeunitFormevents fails here with ClassCastException, which
            // the catch below also handles.
            return (CodeunitFormevents) codeunit.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Codeunit could not be loaded: " + name, null, e);
            return new CodeunitFormeventsError();
        }
    }
}
