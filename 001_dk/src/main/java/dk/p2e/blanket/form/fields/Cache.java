/*
 * Builds lists of form field instances by joining two caches: a permission list, keyed on SagID,
 * StatusID, the security group list and questionnaire mode, decides which FieldIDs appear and in
 * what order, and the per-SagID field definitions supply a template for each. Templates are
 * filtered by parent field ID, so one call returns only the fields under one parent.
 * getFieldListAll uses a permission list that ignores user groups and also records whether any
 * definition allows editing.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Creates a Vector full of form field instances according to the command, security and form requirements given.
 */
public class Cache {
    CacheField cacheField = new CacheField();
    CachePermission cachePermission = new CachePermission();

    public Vector getFieldListNormal(Command command, Security security, int parentFeltID) {
        return getFieldList(command, security, parentFeltID, false);
    }

    public Vector getFieldListQuestionaire(Command command, Security security, int parentFeltID) {
        return getFieldList(command, security, parentFeltID, true);
    }

    /**
     * Returns null rather than an empty Vector when any lookup or database read fails, so callers
     * must test for null; a permission whose FieldID has no loaded definition is skipped.
     */
    public Vector getFieldList(Command command, Security security, int parentFeltID, boolean isQuestionaire) {
        try {
            CachePermissionList permissionList = cachePermission.getPermissionList(command, security, isQuestionaire);
            Vector<Field> result = new Vector();
            ArrayList<CachePermissionItem> fields = permissionList.getList();
            Field f;
            CachePermissionItem permission;

            for (int i = 0; i < fields.size(); i++) {
                permission = fields.get(i);
                CacheFieldItem fieldtemplate = cacheField.getCacheFieldItem(permission.FieldID, command);
                if (fieldtemplate != null) {
                    if (fieldtemplate.filter_parentFeltID != parentFeltID) continue;
                    f = fieldtemplate.getInstance(command, permission);

                    result.add(f);
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Set by getFieldListAll and never reset, so once any definition seen by this Cache allows
     * editing it stays true for later calls too.
     */
    boolean hasAnyWriteAccess = false;

    public boolean hasAnyWriteAccess() {
        return hasAnyWriteAccess;
    }

    CachePermissionALL cachePermissionAll = new CachePermissionALL();

    public Vector getFieldListAll(Command command, int parentFeltID) {
        try {
            CachePermissionList permissionList = cachePermissionAll.getPermissionList(command);
            Vector<Field> result = new Vector();
            ArrayList<CachePermissionItem> fields = permissionList.getList();
            Field f;
            CachePermissionItem permission;
            for (int i = 0; i < fields.size(); i++) {
                permission = fields.get(i);
                CacheFieldItem fieldtemplate = cacheField.getCacheFieldItem(permission.FieldID, command);
                if (fieldtemplate != null && fieldtemplate.filter_parentFeltID == parentFeltID) {
                    f = fieldtemplate.getInstance(command, permission);

                    result.add(f);
                }
                // Checked for every template, including those filtered out by parent above, so
                // write access counts across the whole form.
                if (fieldtemplate != null && fieldtemplate.allowEdit()) hasAnyWriteAccess=true;
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
