package dk.p2e.blanket.form.synchronize;

import java.util.Date;

/**
 * Comparison between two database inventories, this class
 * describes a single record stored in up to two databases - most
 * probably one source and one target
 */
public class RecordComparatorItem {

    /**
     * Either timestamp is null when the record was not seen on that side.
     */
    String UUID;
    String identifier;
    Date   timestampSource;
    Date   timestampTarget;

    /**
     * True when present on both sides and the source is equal or newer. For example, source 10:05
     * and target 10:00 gives true.
     */
    boolean isInSync() {
        if(isOnlySource() || isOnlyTarget()) return false;
        if(timestampSource.equals(timestampTarget)) return true;
        return timestampSource.after(timestampTarget);
    }

    /**
     * Indicate record is in source but not target
     * @return -result
     */
    boolean isOnlySource() {return timestampTarget==null;}

    /**
     * Indicate record is in target but not source
     * @return result
     */
    boolean isOnlyTarget() {return timestampSource==null;}

}
