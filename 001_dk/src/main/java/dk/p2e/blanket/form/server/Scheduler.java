/*
 * Starts and stops the server when the web application is deployed and undeployed. On
 * initialization it names the application from the context path, records the real path, copies
 * every context init parameter into a table, optionally creates databases, and starts
 * ServerInstance with those parameters. If the server starts, it then checks whether the container
 * is Tomcat and registers the server and service daemons. On Tomcat the daemons run every minute
 * on one scheduled thread owned by this listener; otherwise the instances are only registered.
 * contextDestroyed stops that thread and both daemons.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.builder.DbCreateNew;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.services.ServiceDaemon;
import dk.p2e.blanket.services.ServiceDaemonInterface;
import dk.p2e.util.Systemout;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Scheduler implements ServletContextListener {

	private ScheduledExecutorService scheduler;
	/**
	 * Blocks a second initialization on the same listener instance; contextDestroyed never resets
	 * it.
	 */
	boolean contextNotInitialized = true;

	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		/* Check if context not already initialized: */
		if (contextNotInitialized) {
			contextNotInitialized = false;
		} else {
			Systemout.printserver("Warning: Context should only be initialized once");
			return;
		}

		/* Take context path */
		Systemout.printserver("Context being initialized ...");
		// E.g. a context path of /forms gives forms, and the root context gives an empty string.
		final String defaultName = sce.getServletContext().getContextPath().replace("/", "");
		final String victim = defaultName == null ? getDefaultApplicationName(sce) : defaultName;
		Policy.applicationName = victim;
		ServerInstance.setPath(sce.getServletContext().getRealPath(""));

		/* Pull init parameters from the servlet context */
		final Hashtable<String, String> overloadedValues = fetchParameters(sce);

		/* Consider installation automatically */
		installDatabasesIfNeeded(sce, overloadedValues);

		/* Boot: */
		ServerInstance.initializeServer(overloadedValues);
		// On a failed start the container check and the daemon startup are both skipped.
		if (!ServerInstance.isServerStarted()) {
			Systemout.printserver("Server FAILED initialization");
			return;
		}
		Systemout.printserver("Server initialized and running");

		/* Detects if EJB is available: */
		detectApplicationServerType(sce);

		/* Daemons: */
		bootServerAndServiceDaemons();

	}

	/**
	 * Copies each init parameter by name; if an exception occurs, the entries read so far are
	 * still returned.
	 */
	private Hashtable<String, String> fetchParameters(final ServletContextEvent sce) {
		String name;
		String value;
		final Hashtable<String, String> overloadedValues = new Hashtable<String, String>();
		try {
			final Enumeration overload = sce.getServletContext().getInitParameterNames();
			while (overload.hasMoreElements()) {
				name = (String) overload.nextElement();
				value = sce.getServletContext().getInitParameter(name);
				overloadedValues.put(name, value);
				Systemout.printserver("Context overload: " + name);
			}
		} catch (final Exception e) {
			System.out.println("Context overload FAILED: " + e.getMessage());
		}
		return overloadedValues;
	}

	private void installDatabasesIfNeeded(final ServletContextEvent sce, final Hashtable<String, String> overloadedValues) {

		/* Check if install is required: */
		if (overloadedValues.containsKey("Install.Active")) {
			Systemout.printserver("Install mode detected");
		} else {
			return;
		}

		/* Create database: */
		final DbCreateNew dbCreator = new DbCreateNew();
		dbCreator.createDatabasesIfNeeded(Policy.applicationName, overloadedValues, sce.getServletContext().getServerInfo());
	}

	private void detectApplicationServerType(final ServletContextEvent sce) {
		// Detection assumes J2EE and switches it off only when the server info contains Tomcat; if
		// reading the info throws, J2EE stays set.
		if (Policy.serverTypeAutodetect) {
			Policy.serverTypeJ2EE = true;
			try {
				final String appServerName = sce.getServletContext().getServerInfo(); // eg,
																		// 'jboss-5.1.0.GA'
				Systemout.printserver("Server engine: " + appServerName);
				if (appServerName.contains("Tomcat")) {
					Policy.serverTypeJ2EE = false;
				}
			} catch (final Exception e) {
			}
		}
	}

	private void bootServerAndServiceDaemons() {

		// Both instances are registered before any scheduling, so the interfaces can reach them in
		// either mode.
		final ServerDaemon s1 = new ServerDaemon();
		ServerDaemonInterface.setInstance(s1);

		final ServiceDaemon s2 = new ServiceDaemon();
		ServiceDaemonInterface.setInstance(s2);
		// The service daemon's enabled state follows Policy.serviceAutostart, while its scheduling
		// is the same either way.
		if (Policy.serviceAutostart) {
			s2.enable();
		} else {
			s2.disable();
		}

		if (Policy.serverTypeJ2EE) {
			/* EJB: */
			Systemout.printserver("Server support for EJB");
			Systemout.printserver("Daemons using EJB Scheduled Stateless Bean");
		} else {
			/* Servlet container only */
			Systemout.printserver("Server is servlet container (No EJB)");
			Systemout.printserver("Daemons using ServletContextListener");
			// Both tasks share one thread at a fixed one-minute rate starting at once, so a long
			// run of one delays the other.
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(s1, 0, 1, TimeUnit.MINUTES); // initialDelay
			scheduler.scheduleAtFixedRate(s2, 0, 1, TimeUnit.MINUTES); // initialDelay
		}
	}

	private String getDefaultApplicationName(final ServletContextEvent sce) {
		try {
			return "[" + DbConnection.getDbSchemaLive() + "]";
		} catch (final Exception e) {
			// If the schema name cannot be read, the fallback name is SERVER.
			return "SERVER";
		}
	}

	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		// The scheduler is null when initialization took the EJB path or stopped early.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		// The server daemon is destroyed first, and only then does the call wait for the service
		// daemon to stop.
		ServerDaemonInterface.destroy();
		Systemout.printserver("Server daemon (Slaanesh) terminated");
		ServiceDaemonInterface.stopAndWaitForDaemonToStop();
		Systemout.printserver("Service daemon (Tzeentch) terminated");
	}

}
