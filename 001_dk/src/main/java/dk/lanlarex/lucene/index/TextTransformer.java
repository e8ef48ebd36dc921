/*
 * Placeholder for text extraction from files.
 */
package dk.lanlarex.lucene.index;

public class TextTransformer {

    /**
     * @todo DEPRECATE
     * @param path
     * @return
     */
    public static String getTextFromFile(String path) throws Exception {
        // Always throws, so callers get no text from this class.
        throw new UnsupportedOperationException("Please use tsFileIndexingService");

    }
}
