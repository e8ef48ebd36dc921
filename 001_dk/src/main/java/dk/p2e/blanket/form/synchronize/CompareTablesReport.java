/*
 * Collects the results of record comparisons into four lists (updated, outdated, missing and
 * surplus) and turns them into a sync verdict and a text report. The add methods append, so a
 * caller can feed results from several comparisons or tables into one report. Being in sync needs
 * all four lists empty, while being ready for a source overwrite only needs no surplus and no
 * outdated entries. toString renders the verdicts and then each non-empty list with its record
 * identifiers.
 */
package dk.p2e.blanket.form.synchronize;

import java.util.ArrayList;
import java.util.Iterator;

public class CompareTablesReport {

    ArrayList<RecordComparatorItem> updated = new ArrayList<RecordComparatorItem>();
    ArrayList<RecordComparatorItem> outdated = new ArrayList<RecordComparatorItem>();
    ArrayList<RecordComparatorItem> missing = new ArrayList<RecordComparatorItem>();
    ArrayList<RecordComparatorItem> surplus = new ArrayList<RecordComparatorItem>();


    /**
     * Appends rather than replaces and keeps duplicates, so the same item added twice is listed
     * and counted twice.
     */
    public void addFieldsMissing(ArrayList<RecordComparatorItem> list) {
        missing.addAll(list);
    }

    public void addFieldsSurplus(ArrayList<RecordComparatorItem> list) {
        surplus.addAll(list);
    }

    public void addFieldsUpdated(ArrayList<RecordComparatorItem> list) {
        updated.addAll(list);
    }

    public void addFieldsOutdated(ArrayList<RecordComparatorItem> list) {
        outdated.addAll(list);
    }

    /**
     * Indicate if source model is identical to target model
     * @return - true if no differences were found
     */
    public boolean isModelInSync() {
        if(missing.isEmpty() && surplus.isEmpty() && updated.isEmpty() && outdated.isEmpty()) return true;
        return false;
    }

    /**
     * Indicate if source model can overwrite the target model - that is, no elements of
     * surplus and outdated are left.
     * @return - based on counters
     */
    public boolean isModelSyncReady() {
        // Missing and updated entries do not block readiness. For example, five missing items and
        // one updated item is ready, while a single surplus item is not.
        if(surplus.isEmpty() && outdated.isEmpty()) return true;
        return false;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        // The sync state is always stated first, before any list details.
        out.append("Compare result: Models ").append(isModelInSync()?"ARE":" are NOT").append(" in sync\n");
        // The readiness note appears only when outdated or missing has entries. With only surplus
        // or updated entries, it is left out.
        if(!outdated.isEmpty() || !missing.isEmpty()) {
            out.append("Note: Target model is ").append(isModelSyncReady()?"READY":"NOT ready").append(" for source overwrite\n");
        }

        // Sections follow a fixed order (outdated, surplus, missing, updated), and empty lists
        // produce no section.
        if(!outdated.isEmpty()) {
            out.append("\n--");
            out.append("\n== ").append(outdated.size()).append(" PROBLEM elements (target newer than source)==\n");
            out.append("Action: The changes will overwritten and lost\n");
            Iterator<RecordComparatorItem> outdatedIterator = outdated.iterator();
            while(outdatedIterator.hasNext()) {
                RecordComparatorItem record = outdatedIterator.next();
                out.append("* ").append(record.identifier).append("\n");
            }
        }

        if(!surplus.isEmpty()) {
            out.append("\n--");
            out.append("\n== ").append(surplus.size()).append(" surplus elements (only found in target) ==\n");
            out.append("Action: The elements will be ignored\n");
            Iterator<RecordComparatorItem> surplusIterator = surplus.iterator();
            while(surplusIterator.hasNext()) {
                RecordComparatorItem record = surplusIterator.next();
                out.append("* ").append(record.identifier).append("\n");
            }
        }

        if(!missing.isEmpty()) {
            out.append("\n--");
            out.append("\n== ").append(missing.size()).append(" new elements (only found in source) ==\n");
            Iterator<RecordComparatorItem> missingIterator = missing.iterator();
            while(missingIterator.hasNext()) {
                RecordComparatorItem record = missingIterator.next();
                out.append("* ").append(record.identifier).append("\n");
            }
        }

        if(!updated.isEmpty()) {
            out.append("\n--");
            out.append("\n== ").append(updated.size()).append(" updated elements (source newer than target) ==\n");
            Iterator<RecordComparatorItem> updatedIterator = updated.iterator();
            while(updatedIterator.hasNext()) {
                RecordComparatorItem record = updatedIterator.next();
                out.append("* ").append(record.identifier).append("\n");
            }
        }

        return out.toString();
    }

}
