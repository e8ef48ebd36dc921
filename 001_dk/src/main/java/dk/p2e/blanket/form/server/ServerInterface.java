package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.blanket.form.handler.PolicyHandler;
import dk.p2e.blanket.form.i18n.LanguageI18N;
import dk.p2e.blanket.form.objects.GroupHandler;
import dk.p2e.blanket.form.template.FileTemplateLoader;
import dk.p2e.blanket.services.ServiceDaemon;
import dk.p2e.blanket.services.ServiceDaemonInterface;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Entry points for notifying the server about changed configuration
 */

public class ServerInterface
{

    /**
     * Return true if the user is not contractor, supervisor or other group member
     */
    public static boolean isNormalUser (HttpServletRequest request) {

        // Creates a session if none exists. A session without a security attribute makes the next
        // line throw.
        HttpSession session = request.getSession(true);
        Security userSecurity = (Security) session.getAttribute(SessionNames.SESSION_SECURITY);
        return userSecurity.isNormalUser();
    }


    /**
     * Reload policies from database and handle any effects or regeneration
     */
    public static void policiesChanged () {

        // Reloads locally and also signals the other servers.
        ServerInstance.policiesChanged();
    }


    /**
     * The administration access flags have been changed for a user
     */
    public static void userFlagsChanged (long UserID) {

        UserOnlineList.refreshUserFlag(UserID);
    }


    /**
     * The administration options for an user have been changed
     */
    public static void userChanged (long UserID) {

        UserOnlineList.updateUser(UserID);
    }


    /**
     * Does nothing. Use ServerInstance.permissionsChanged to reload permissions and signal other
     * servers.
     */
    public static void permissionsChanged () {

        // Intentionally empty
    }


    /**
     * The groups have changed
     */
    public static void groupStructureChanged () {

        // Reload the group profiles
        GroupHandler.reloadGroups();

        // The user permissions depend on the groups, therefore they need to be invalidated
        ServerInstance.permissionsChanged();
    }


    public static void solutionRemoved () {

        // Removal a root object, important to clear all caches including the objects of the removed type
        // (solution, interface, status, template, field lookup, field choices)
        ServerInstance.clearCache(ApplicationCache.CACHE_FORM);
        ServerInstance.clearCache(ApplicationCache.CACHE_FORMINTERFACE);
        ServerInstance.clearCache(ApplicationCache.CACHE_FORMSTATUS);
        ServerInstance.clearCache(ApplicationCache.CACHE_TEMPLATE);
        ServerInstance.clearCache(ApplicationCache.CACHE_FORMLOOKUP);
        ServerInstance.clearCache(ApplicationCache.CACHE_FORMCHOICE);
    }


    /**
     * Called when the synchronization of solution data is finished
     */
    public static void environmentSynchronized () {

        // Clears all caches, then reloads status actions and permissions, signalling each of the
        // three to the other servers.
        ServerInstance.clearCacheAll();
        ServerInstance.actionsChanged();
        ServerInstance.permissionsChanged();
    }


    /**
     * Utility method to coordinate conditional cache invalidation based on the designer test environment policy
     */
    public static void solutionChanged () {

        // Designer changes clear the shared cache only when the test environment is disabled.
        // Otherwise they stay in the test environment and live caches are left alone.
        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORM);
        }
    }


    public static void statusChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORMSTATUS);
        }
    }


    public static void statusactionChanged () {

        ServerInstance.actionsChanged();
    }


    public static void interfaceChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORMINTERFACE);
        }
    }


    public static void pageselectorChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORMPAGES);
        }
    }


    public static void fieldcategoriesChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_CATEGORIES);
        }
    }


    public static void fieldchoicesChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORMCHOICE);
        }
    }


    public static void fieldlookupChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_FORMLOOKUP);
        }
    }


    public static void templateChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_TEMPLATE);
        }
        // File templates are removed every time, whatever the policy says.
        FileTemplateLoader.removeTemplates();
    }


    public static void stylesheetChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_STYLESHEET);
        }
    }


    public static void wrapperChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_WRAPPER);
        }
    }


    public static void languageChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_LANGUAGE);
        }
    }


    public static void languageSupportChanged () {

        // Language support is reloaded before the language cache is cleared, so the cache rebuilds
        // from the new support.
        LanguageI18N.loadLanguageSupport();
        languageChanged();
    }


    public static void remoteDbChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_REMOTEDB);
        }
    }


    public static void configurationChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_CONFIGURATION);
        }
    }


    public static void sectionChanged () {

        if (Policy.disableDesignerTestEnvironment) {
            ServerInstance.clearCache(ApplicationCache.CACHE_SECTION);
        }
    }


    /**
     * Clear the style cache locally while the designer test environment is enabled
     */
    public static void styleChanged () {

        // The condition is the reverse of the other handlers, and only the local cache is cleared,
        // with no coordination timestamp.
        if (!Policy.disableDesignerTestEnvironment) {
            ApplicationCache.clearCache(ApplicationCache.CACHE_STYLE);
        }
    }


    /**
     * Utlity method to load policy values from database
     */
    public static void loadPolicies () {

        // Load policies into the JVM
        PolicyHandler.loadPolicies(ServerInstance.getOverloadedPolicyValues());

        // Ensure that all folder structures are available
        ServerInstance.ensureAllFolders();
    }


    /**
     * Get text identifications and details on any policies that have been overloaded from the context
     */

    public static String getOverloadedPolicyDetails () {

        StringBuilder details = new StringBuilder("");
        Hashtable<String, String> overload = ServerInstance.getOverloadedPolicyValues();
        if (!overload.isEmpty()) {
            details.append("The following policies are overloaded");
            for (Enumeration<String> keys = overload.keys(); keys.hasMoreElements();) {
                /* Lookup the name and value */
                String name = keys.nextElement();
                // Only keys starting with "Policy." are listed. The heading can still appear when
                // no key matches.
                if (name.startsWith("Policy.")) {
                    String value = (Policy.policyHideValues) ? "[hidden]" : overload.get(name);
                    details.append("<li>" + name + " = " + value);
                }
            }
        }
        return details.toString();
    }


    /**
     * Stop the service daemon if it is running and execute this service. Then start the daemon again.
     */

    public synchronized static void executeServiceOnce (int ServiceID, String lastRuntime) {

        // Does nothing under multi-server coordination, because the service daemon is not stopped
        // or run from here then.
        if (!Policy.multiServerCoordination) {
            boolean isRunning = ServiceDaemonInterface.isRunning();
            if (isRunning) {
                ServiceDaemonInterface.stopAndWaitForDaemonToStop();
            }
            try {
                ServiceDaemon daemon = new ServiceDaemon();
                daemon.executeService(ServiceID, lastRuntime);
            }
            catch (Exception e) {}
            if (isRunning) {
                ServiceDaemonInterface.start();
            }
        }

    }
}
