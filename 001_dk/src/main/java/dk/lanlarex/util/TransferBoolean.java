package dk.lanlarex.util;

/**
 * Mutable boolean passed to several checks, any of which can clear it.
 */
public class TransferBoolean {

    /**
     * Volatile so a clear from another thread is seen.
     */
    private volatile boolean value;

    public TransferBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    /**
     * There is no way back to true; once any check clears it, it stays false.
     */
    public void setFalse() {
        value = false;
    }
}
