package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.handler.StatusActionHandler;
import dk.p2e.blanket.form.measure.ConcurrencyHandler;
import dk.p2e.blanket.form.measure.MeasureHandler;

/**
 * Global handler for ressources on the server
 */
public class ServerRessources
{

	/**
	 * One instance each for live and test, created when the class loads and kept for the life of
	 * the JVM.
	 */
	private static ApplicationCache cacheLive = new ApplicationCache(true);	
	private static ApplicationCache cacheTest = new ApplicationCache(false);	

	
	/**
	 * Get memory cache held by server
	 * 
	 */
	public static ApplicationCache getCache (boolean live) {
		
		// true selects the live cache and false the test cache, the same mapping every getter in
		// this class uses.
		return (live) ? cacheLive : cacheTest;
	}
	
	
	private static MeasureHandler measureLive = new MeasureHandler();	
	private static MeasureHandler measureTest = new MeasureHandler();	

	/**
	 * Get supervisors handler and calculation engine
	 * 
	 */
	public static MeasureHandler getMeasure (boolean live) {
		
		return (live) ? measureLive : measureTest;
	}

	
	private static StatusActionHandler actionsLive = new StatusActionHandler();	
	private static StatusActionHandler actionsTest = new StatusActionHandler();	

	/**
	 * Get pool for status actions execution and management
	 * 
	 */
	public static StatusActionHandler getStatusActionHandler (boolean live) {
		
		return (live) ? actionsLive : actionsTest;
	}

	
	private static ConcurrencyHandler concurrencyLive = new ConcurrencyHandler();	
	private static ConcurrencyHandler concurrencyTest = new ConcurrencyHandler();	

	/**
	 * Get concurrency handler
	 * 
	 */
	public static ConcurrencyHandler getConcurrencyHandler (boolean live) {
		
		return (live) ? concurrencyLive : concurrencyTest;
	}

	
}
