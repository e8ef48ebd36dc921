/*
 * Maps numeric field type codes to Field implementation classes and creates Field instances from
 * them. loadConfigurations reads rows of type ID, package and class name from the database. It
 * keeps each class that can actually be loaded in a static table and runs only until one load
 * completes. getFormField calls it first, then creates the registered class by reflection, falling
 * back to a plain text field. The system and task builders call getFormField and then apply fixed
 * settings to the new field.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.codeunit.JarClassLoader;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.basic.FieldText;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Central factory class for creating fields by using field ID values. Some
 * fields can only be created by using specialized methods.
 *
 */
public class Factory {

    /**
     * Set only after the type query and loop finish without an exception, so a failed database
     * read leaves it false and the next call retries; a single class that fails to load does not
     * stop it being set.
     */
    public static boolean isLoaded = false;
    /**
     * Maps a type ID held as its decimal String (for example "30") to a fully qualified class
     * name; it is filled only by loadConfigurations and shared by all callers.
     */
    private static Hashtable fieldlist = new Hashtable();

    /**
     * Type codes passed to getFormField and the builders; whether a code has a class depends on
     * the rows read by loadConfigurations.
     */
    public final static int FIELDTYPE_INTEGER = 10;
    public final static int FIELDTYPE_DECIMAL = 11;
    public final static int FIELDTYPE_BOOLEAN = 13;
    public final static int FIELDTYPE_DATE = 20;
    public final static int FIELDTYPE_DATETIME = 22;
    public final static int FIELDTYPE_TEXT = 30;
    public final static int FIELDTYPE_TEXTLONG = 31;
    public final static int FIELDTYPE_TEXTHTML = 32;
    public final static int FIELDTYPE_EMAIL = 34;
    public final static int FIELDTYPE_URL = 35;
    public final static int FIELDTYPE_PHONE = 40;
    public final static int FIELDTYPE_LOOKUP_SHARE = 60;
    public final static int FIELDTYPE_LOOKUP_LOCAL = 61;
    public final static int FIELDTYPE_CATEGORIES = 62;
    public final static int FIELDTYPE_USER = 63;
    public final static int FIELDTYPE_USEREXCLUSIVE = 1063;
    public final static int FIELDTYPE_DEPEND_LOCAL = 71;
    public final static int FIELDTYPE_TABEL = 100;
    public final static int FIELDTYPE_TABEL_ID = 101;
    public final static int FIELDTYPE_TABEL_ORDER = 102;
    public final static int FIELDTYPE_TABLE_INFO = 103;
    public final static int FIELDTYPE_TASK = 110;
    public final static int FIELDTYPE_TASK_STATUS = 111;
    public final static int FIELDTYPE_TASK_PRIMARYKEY = 112;
    public final static int FIELDTYPE_FILE_NAME = 120;
    public final static int FIELDTYPE_FILE_TYPE = 121;
    public final static int FIELDTYPE_FILE_SIZE = 122;
    public final static int FIELDTYPE_NAME = 130;
    public final static int FIELDTYPE_NAME_PRIMARYKEY = 131;
    public final static int FIELDTYPE_MAIL = 160;
    public final static int FIELDTYPE_MAIL_PRIMARYKEY = 161;
    public final static int FIELDTYPE_MAIL_ATTACHMENT = 162;
    public final static int FIELDTYPE_RECORD_MASTER = 201;
    public final static int FIELDTYPE_SHARED_MASTER = 250;
    public final static int FIELDTYPE_RECORD_LOOKUP = 561;
    public final static int FIELDTYPE_RECORD_LOOKUP2 = 571;

    public final static int FIELDTYPE_PRIMARYKEY = 1000;
    public final static int FIELDTYPE_REVISION = 1001;
    public final static int FIELDTYPE_USERREF = 1002;
    public final static int FIELDTYPE_STATUS = 1004;
    public final static int FIELDTYPE_ISACTIVE = 1005;
    public final static int FIELDTYPE_RESUME = 1006;
    public final static int FIELDTYPE_TIME_CREATED = 1010;
    public final static int FIELDTYPE_TIME_MODIFIED = 1011;
    public final static int FIELDTYPE_TIME_COMPLETE = 1012;
    public final static int FIELDTYPE_TIME_STATUSSET = 1013;
    public final static int FIELDTYPE_USER_CREATED = 1020;
    public final static int FIELDTYPE_USER_MODIFIED = 1021;
    public final static int FIELDTYPE_USER_COMPLETE = 1022;
    public final static int FIELDTYPE_USER_STATUSSET = 1023;
    public final static int FIELDTYPE_STATUSMASTER = 1030;
    public final static int FIELDTYPE_FORMTYPE = 1040;
    public final static int FIELDTYPE_EXCLUSIVEGROUP = 1050;

    /**
     * Does nothing once isLoaded is true. Each class is loaded through the same loader that
     * getFormField uses, so a class that cannot be found is logged and left out instead of failing
     * later when a field is created.
     */
    public static void loadConfigurations() {
        if (!isLoaded) {
            boolean hasErrors = false;
            // Joins the type table to the package table so each type ID comes with its package and
            // class name.
            String sql = "SELECT FelttypeID, Package, ClassName FROM " + DbNames.DATATYPE + " JOIN " + DbNames.PACKAGE + " ON " + DbNames.DATATYPE + ".PackageID = " + DbNames.PACKAGE + ".PackageID";
            Connection conn = null;
            ResultSet rs = null;
            try {
                conn = DbConnection.getConnectionLive();
                rs = conn.createStatement().executeQuery(sql);
                while (rs.next()) {
                    String ID = rs.getString("FeltTypeID");
                    String ClassName = rs.getString("ClassName");
                    String ClassPath = rs.getString("Package") + "." + ClassName;
                    try {
                        // Only registered when the class can actually be loaded
                        if (Policy.codeunitLoadExternal) {
                            JarClassLoader.forName(ClassPath);
                        } else {
                            Class.forName(ClassPath);
                        }
                        // Keyed by the ID as read, a String, which is why getFormField turns its
                        // int into a String before lookup; a repeated ID overwrites the earlier
                        // class name.
                        fieldlist.put(ID, ClassPath);
                    } catch (ClassNotFoundException ex) {
                        hasErrors = true;
                        EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading field definition: " + ClassPath, null, ex);
                    }
                }
                isLoaded = true;
            } catch (Exception e) {
                EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_CRITICAL, "Error loading field definitions", null, e);
            } finally {
                DbClose.close(conn, rs);
            }
            // hasErrors is set only by class-loading failures inside the loop, not by the outer
            // catch.
            if (!hasErrors) {
                EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "All fieldtypes loaded succesfully");
            }
        }
    }

    /**
     * Always returns a Field. An unknown type code, or a failure to load or instantiate the class,
     * is logged and yields a new FieldText. The class is resolved again and a fresh instance is
     * made on every call.
     */
    public static Field getFormField(int fieldtype) {
        loadConfigurations();
        // Keys were stored as Strings, so 30 becomes "30" for the lookup.
        String FieldKey = "" + fieldtype;
        Field f;
        Class codeunit;
        String className = "";
        if (fieldlist.containsKey(FieldKey)) {
            try {
                className = (String) fieldlist.get(FieldKey);
                if (Policy.codeunitLoadExternal) {
                    codeunit = JarClassLoader.forName(className);
                } else {
                    codeunit = Class.forName(className);
                }
                // Needs an accessible no-argument constructor; a class that is not a Field raises
                // ClassCastException, which the catch below turns into the FieldText fallback.
                f = (Field) codeunit.newInstance();
                return f;
            } catch (Exception ex) {
                EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Cannot create field instance: " + className, null, ex);
                return new FieldText();
            }
        } else {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Fieldtype i unknown by system: " + fieldtype, null, null);
            return new FieldText();
        }
    }

    /**
     * Builds a system field through SystemFieldFactory and makes it visible on pages and in lists,
     * with the standard and searchable flags taken from the caller.
     */
    public static Field SystemFieldFactoryNoSecurity(Command c, String displayname, String name, boolean isStandard, boolean isSearchable, int type) {
        Field ff = SystemFieldFactory(c, displayname, name, type);
        ff.showField = true;
        ff.listField = true;
        ff.isInLists = true;
        ff.isStandard = isStandard;
        ff.isSearchable = isSearchable;
        return ff;
    }

    /**
     * Gives an empty display name, hides the field and keeps it out of lists, standard fields and
     * search.
     */
    public static Field SystemFieldFactoryNoSecurityHidden(Command c, String name, int type) {
        Field ff = SystemFieldFactory(c, "", name, type);
        ff.hideField = true;
        ff.isInLists = false;
        ff.isStandard = false;
        ff.isSearchable = false;
        return ff;
    }

    /**
     * Every system field gets isSystem and the same PageID 999999. FieldType is set to the
     * requested code even when getFormField returned the FieldText fallback.
     */
    public static Field SystemFieldFactory(Command c, String displayname, String name, int type) {
        Field ff = getFormField(type);
        ff.isSystem = true;
        ff.FieldName = name;
        ff.DisplayName = displayname;
        ff.FieldType = type;
        ff.PageID = 999999;
        ff.setCommand(c);
        return ff;
    }

    /**
     * Task fields are shown, editable as the caller decides, and get their validator set with both
     * flags false and no further settings in the command's language; c must not be null because
     * c.language is read.
     */
    public static Field TaskFieldFactory(Command c, String displayname, String name, int type, boolean editField) {
        Field ff = getFormField(type);
        ff.FieldName = name;
        ff.DisplayName = displayname;
        ff.FieldType = type;
        ff.setCommand(c);
        ff.showField = true;
        ff.editField = editField;
        ff.validator.setValidator(false, false, null, null, null, c.language);
        return ff;
    }

    /**
     * Copies identity, visibility and command from source to target and gives the target a
     * suffixed name, so "Amount" with postfix "2" becomes "Amount_2"; other settings of target are
     * left unchanged.
     */
    public static void cloneForSubview(Field source, Field target, String namePostFix) {
        target.FeltID = source.FeltID;
        target.FieldName = source.FieldName + "_" + namePostFix;
        target.editField = source.editField;
        target.showField = source.showField;
        target.hideField = source.hideField;
        target.c = source.c;
    }

    /**
     * True only for codes 201, 561 and 571, the record master and the two record lookups.
     */
    public static boolean isFieldTypeRecordReference(int dataType) {
        switch (dataType) {
            case FIELDTYPE_RECORD_MASTER:
                return true;
            case FIELDTYPE_RECORD_LOOKUP:
                return true;
            case FIELDTYPE_RECORD_LOOKUP2:
                return true;
            default:
                return false;
        }
    }

    /**
     * A plain cast, so a field whose class does not implement InterfaceRecordReference throws
     * ClassCastException.
     */
    public static InterfaceRecordReference getReferenceField(Field f) {
        return (InterfaceRecordReference) f;
    }

    /**
     * Entry point that runs only loadConfigurations, whose outcome shows up through the event
     * handler.
     */
    public static void main(String args[]) {
        loadConfigurations();
    }
}
