/*
 * Holds fixed column-name strings for the row id, audit times and users, revision, status,
 * grouping, parent link and active flag. These are compile-time constants, so code that uses them
 * gets the value copied in and must be recompiled after a change.
 */
package dk.p2e.blanket.database;

public class DbNamesField
{
    /**
     * Matches the DataID column that the Oracle and ODBC getLastInsertId(String) queries take the
     * maximum of.
     */
    public static final String DATAID = "DataID";
    public static final String RESUME = "Resume";

    public static final String CREATED_AT = "CreatedAt";
    public static final String CREATED_BY = "CreatedBy";
    public static final String MODIFIED_AT = "ModifiedAt";
    public static final String MODIFIED_BY = "ModifiedBy";
    public static final String COMPLETE_AT = "CompletedAt";
    public static final String COMPLETE_BY = "CompletedBy";

    public static final String STATUSSET_AT = "StatusSetAt";
    public static final String STATUSSET_BY = "StatusSetBy";
    
    public static final String REVISION = "Revision";
    public static final String STATUSID = "StatusID";
    public static final String EXCLUSIVE = "ExclusiveGroupID";
    public static final String PARENTDATA = "ParentDataID";
    public static final String ISACTIVE = "IsActive";
    
}
