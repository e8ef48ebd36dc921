package dk.p2e.blanket.form;

public class ApplicationCacheHandler {

	public static void clearCache() {
		ApplicationCache.clearCacheAll();
	}
	
	public static void enableCache() {
		Policy.cacheActive = true;
	}
	
	/**
	 * Clearing on disable means that enabling again later starts with an empty cache instead of
	 * stale entries.
	 */
	public static void disableCache() {
		Policy.cacheActive = false;
		// Also clear the cache, when disabling it!
		clearCache();
	}

}
