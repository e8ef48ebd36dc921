package dk.p2e.blanket.form.synchronize;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class compares field timestamps between two records ands, is aimed
 * at comparing DB table rows, where two sources (or more) of identical (or
 * similar) rows are represented in two separate databases.
 */
public class RecordComparator {

    /**
     * All inspected records in buckets
     */
    Hashtable<String,RecordComparatorItem> recordList = new Hashtable<String,RecordComparatorItem>();

    /**
     * Filled as soon as a key has been seen on both sides. Equal timestamps go into neither list.
     */
    ArrayList<RecordComparatorItem> targetNewerThanSource = new ArrayList<RecordComparatorItem>();

    ArrayList<RecordComparatorItem> sourceNewerThanTarget = new ArrayList<RecordComparatorItem>();


    /**
     * Add source item
     * @param UUID - record UUID
     * @param timestamp - the timestamp (DB)
     */
    void addItemSource(String UUID, Date timestamp, String identifier) {
        // Hashtable rejects null keys, so a null key throws here. The first sighting stores one
        // timestamp, and the second, from the other side, completes the item and classifies it.
        if(!recordList.containsKey(UUID)) {
            RecordComparatorItem rci = new RecordComparatorItem();
            rci.UUID = UUID;
            rci.identifier = identifier;
            rci.timestampSource = timestamp;
            recordList.put(UUID, rci);
        }
        else {
            RecordComparatorItem rci = recordList.get(UUID);
            rci.timestampSource = timestamp;
            // The identifier stays the one from the first sighting. A second source row with the
            // same key reaches testDates without a target timestamp and throws a
            // NullPointerException.
            testDates(rci);

        }
    }

    /**
     * Add target item
     * @param UUID - the UUID
     * @param timestamp - the timestamp
     */
    void addItemTarget(String UUID, Date timestamp, String identifier) {
        if(!recordList.containsKey(UUID)) {
            RecordComparatorItem rci = new RecordComparatorItem();
            rci.UUID = UUID;
            rci.identifier = identifier;
            rci.timestampTarget = timestamp;
            recordList.put(UUID, rci);
        }
        else {
            RecordComparatorItem rci = recordList.get(UUID);
            rci.timestampTarget = timestamp;
            testDates(rci);
        }

    }

    /**
     * Update in buckets
     * @param rci - the record, with both source and target dates set
     */
    void testDates(RecordComparatorItem rci) {
        // Compared in milliseconds. Both timestamps must be non-null.
        if(rci.timestampSource.getTime()<rci.timestampTarget.getTime()) {
            targetNewerThanSource.add(rci);
        }

        if(rci.timestampSource.getTime()>rci.timestampTarget.getTime()) {
            sourceNewerThanTarget.add(rci);
        }
    }

    /**
     * Retrieve all elements where the target is newer than source
     * @return - result
     */
    public ArrayList<RecordComparatorItem> getFieldsNewerThanSource() {
        // Returns the internal list itself, so changes to it affect this comparator.
        return targetNewerThanSource;
    }

    /**
     * Retrieve all data items only found in the target
     * @return - result
     */
    public ArrayList<RecordComparatorItem> getFieldsOnlyInTarget() {
        ArrayList<RecordComparatorItem> missingItems = new ArrayList<RecordComparatorItem>();
        // Hashtable enumeration order is unspecified, so items in the report come out in no fixed
        // order.
        Enumeration<RecordComparatorItem> items = recordList.elements();

        while(items.hasMoreElements()) {
            RecordComparatorItem item = items.nextElement();
            // A source row whose Timestamp column is null also shows up here, because only the
            // null source timestamp is checked.
            if(item.isOnlyTarget()) {
                missingItems.add(item);
            }
        }
        return missingItems;
    }

    /**
     * Retrieve all data items only found in the source
     * @return - result
     */
    public ArrayList<RecordComparatorItem> getFieldsOnlyInSource() {
        ArrayList<RecordComparatorItem> missingItems = new ArrayList<RecordComparatorItem>();
        Enumeration<RecordComparatorItem> items = recordList.elements();

        while(items.hasMoreElements()) {
            RecordComparatorItem item = items.nextElement();
            if(item.isOnlySource()) {
                missingItems.add(item);
            }
        }
        return missingItems;
    }


}
