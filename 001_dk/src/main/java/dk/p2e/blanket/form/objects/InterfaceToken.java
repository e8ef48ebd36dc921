/*
 * Carries the identifiers an operation may act on: a SagID, a data item ID and a revision, where
 * -1 in the last two means a new item or any revision. The two shorter constructors fill in those
 * sentinels. setNewDataID fills in the ID once, and validateOperation checks a requested SagID,
 * DataID and revision against the stored ones.
 */
package dk.p2e.blanket.form.objects;

import java.io.Serializable;

public class InterfaceToken implements Serializable {

    int SagID;
    int DataID;
    int Revision;
    int Command;

    /**
     * The two shorter constructors leave this at 0 and allowChildRecords at false.
     */
    int changeToStatusID;

    boolean allowChildRecords;
    public static final int NEW_DATAITEM = -1;
    public static final int ANY_REVISION = -1;

    public InterfaceToken(int SagID, int Command) {
        this.SagID = SagID;
        this.DataID = NEW_DATAITEM;
        this.Revision = ANY_REVISION;
        this.Command = Command;
    }

    public InterfaceToken(int SagID, int DataID, int Command) {
        this.SagID = SagID;
        this.DataID = DataID;
        this.Revision = ANY_REVISION;
        this.Command = Command;
    }

    public InterfaceToken(int SagID, int DataID, int Revision, int Command, int changeToStatusID, boolean allowChildRecords) {
        this.SagID = SagID;
        this.DataID = DataID;
        this.Revision = Revision;
        this.Command = Command;
        this.changeToStatusID = changeToStatusID;
        this.allowChildRecords = allowChildRecords;
    }

    public void setNewDataID(int DataID) {
        // Assigns only while DataID still holds the new-item sentinel: a token built as (5, cmd)
        // takes setNewDataID(42), and a later setNewDataID(43) keeps 42.
        if (this.DataID==NEW_DATAITEM) {
            this.DataID = DataID;
        }
    }

    public int getSagID() {
        return SagID;
    }

    public int getDataID() {
        return DataID;
    }

    public int getChangeStatusID() {
        return changeToStatusID;
    }

    public boolean allowChildRecords() {
        return allowChildRecords;
    }

    public void setAllowChildRecords() {
        allowChildRecords = true;
    }

    public boolean allowAnyRevision() {
        return Revision == ANY_REVISION;
    }

    // Checks if the operation matches the token's SagID, DataID and revision
    public boolean validateOperation(int SagID, int DataID, int Revision, int CommandID) {
        // A stored revision of -1 accepts any revision, while 3 accepts only 3. A token whose
        // DataID is still -1 matches only a requested DataID of -1.
        return this.SagID == SagID && this.DataID == DataID &&
                (this.Revision == Revision || this.Revision == ANY_REVISION);
    }
}
