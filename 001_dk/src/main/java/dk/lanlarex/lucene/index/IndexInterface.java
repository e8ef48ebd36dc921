/*
 * Contract for a fulltext engine: add or remove one entry's index record.
 */
package dk.lanlarex.lucene.index;

interface IndexInterface {

    void createIndexEntry(DataProcessStoreEntry item) throws Exception;

    void deleteIndexEntry(DataProcessStoreEntry item) throws Exception;
}
