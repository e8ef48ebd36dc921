package dk.lanlarex.lucene.index;

/**
 * Get instance of class with interface to fulltext indexing engine
 *
 */
public class IndexInterfaceFactory {

    /**
     * @todo read policy to determine which engine to use
     * @return
     */
    static IndexInterface getInterface() {
        // Always returns the ElasticSearch implementation.
        return new IndexInterfaceElasticSearch();
    }
}
