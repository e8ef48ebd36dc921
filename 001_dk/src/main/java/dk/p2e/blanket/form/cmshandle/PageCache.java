/*
 * Holds generated pages in memory under the request's key, each entry expiring by the cache age of
 * the connector that built it. Callers look up first and, on a null result, build the page and
 * store it with setPageContent.
 */
package dk.p2e.blanket.form.cmshandle;

import java.util.Enumeration;
import java.util.Hashtable;

public class PageCache {
    public StringBuilder getPageContent(ConnectorItem view, Request request) {
        String key = getKey(view, request);

        if (cacheLookup.containsKey(key)) {
            PageCacheItem item=cacheLookup.get(key);
            // An expired entry is removed on read and reported as a miss, so the caller rebuilds
            // and stores a fresh page.
            if (item.isTooOld()) {
                cacheLookup.remove(key);
                return null;
            }
            return item.content;
        }
        return null;
    }

    public void setPageContent(ConnectorItem view, Request request, StringBuilder pageContent) {
        String key = getKey(view, request);
        
        PageCacheItem item = new PageCacheItem(view, pageContent);
        cacheLookup.put(key, item);
    }

    public void purgeOldItems() {
        Enumeration<String> allKeys = cacheLookup.keys();
        while (allKeys.hasMoreElements()) {
            String key = allKeys.nextElement();

            PageCacheItem pi=cacheLookup.get(key);
            if (pi.isTooOld()) {
                cacheLookup.remove(key);
            }

        }

        
    }

    Hashtable<String, PageCacheItem> cacheLookup = new Hashtable<String, PageCacheItem>();

    /**
     * Only the request decides the key; view is not part of it.
     */
    private String getKey(ConnectorItem view, Request request) {
        return request.getKey();
    }
}
