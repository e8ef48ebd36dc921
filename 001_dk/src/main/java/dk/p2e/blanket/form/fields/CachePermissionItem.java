/*
 * Holds one field's permission values as read from the ALLOWREAD, ALLOWWRITE, DENYREAD and
 * DENYWRITE columns, keyed by FieldID.
 */
package dk.p2e.blanket.form.fields;

public class CachePermissionItem {
    int FieldID;
    int allowRead, denyRead, allowWrite, denyWrite;
    
    protected CachePermissionItem(int FieldID,int allowRead,int allowWrite,int denyRead,int denyWrite) {
        this.FieldID = FieldID;
        this.allowRead = allowRead;
        this.allowWrite = allowWrite;
        this.denyRead = denyRead;
        this.denyWrite = denyWrite;
    }
}
