package dk.p2e.blanket.form.cmshandle;

/**
 * represents a single page held in memory cache
 */
public class PageCacheItem {
    public PageCacheItem(ConnectorItem connector, StringBuilder newPage) {
        creator = connector;
        content = newPage;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Checks if item should be purged due to agining timestamp.
     */
    public boolean isTooOld() {
        // Age is whole minutes rounded down, so an item is served until more than max age plus
        // just under one minute has passed; with max age 0 it lives for up to about two minutes.
        int itemAgeMinutes = getAgeMinutes();

        return itemAgeMinutes > creator.getMaxAgeMinutes();
    }

    public int getAgeMinutes() {
        return (int) ((System.currentTimeMillis() - timestamp) / (1000 * 60));
    }

    long timestamp;
    StringBuilder content;
    String connectorName;

    ConnectorItem creator;
}
