package dk.p2e.blanket.form.handler;

/**
 * File contents held in the FileReaderCached cache.
 */
public class FileReaderCachedBlob {

    /**
     * The array is kept as given, not copied, so callers share it.
     */
    private final byte[] bytes;

    public FileReaderCachedBlob(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
