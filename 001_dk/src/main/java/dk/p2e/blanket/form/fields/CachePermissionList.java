/*
 * Holds the permission items collected for one case ID, status ID and group list, and derives a
 * string key that identifies that combination; items stay in the order added, and getList returns
 * the live list.
 */
package dk.p2e.blanket.form.fields;

import java.util.ArrayList;

public class CachePermissionList {

    int SagID;
    int StatusID;
    String groupList;
    ArrayList<CachePermissionItem> fieldPermissions = new ArrayList<CachePermissionItem>();

    protected CachePermissionList(int SagID, int StatusID, String groupList, boolean isQuestionaire) {
        this.SagID = SagID;
        this.StatusID = StatusID;
        this.groupList = groupList;
        if (isQuestionaire) {
            this.groupList += "@Q";
        }
    }

    /**
     * For example, SagID 5, StatusID 2 and group list "1,3" for a questionnaire give "5.2@1,3@Q".
     */
    protected String getKey() {
        return SagID + "." + StatusID + "@" + groupList;
    }

    protected void addItem(CachePermissionItem fieldPermission) {
        fieldPermissions.add(fieldPermission);
    }

    public ArrayList<CachePermissionItem> getList() {
        return fieldPermissions;
    }

    /**
     * Returns the item at position FieldID in insertion order; a value out of range throws
     * IndexOutOfBoundsException.
     */
    protected CachePermissionItem getItem(int FieldID) {
        return fieldPermissions.get(FieldID);
    }

}
