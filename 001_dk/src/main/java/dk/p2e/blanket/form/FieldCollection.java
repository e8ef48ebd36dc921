/*
 * Holds the ordered list of Field objects for one form (command.SagID) and fills it from field
 * definitions. It either runs SQL and turns each result row into a Factory-made Field, or appends
 * lists taken from the definition's field cache. The Security-aware loaders fall back to the
 * unrestricted loader for system users. Each load with parentFeltID 0 then appends system fields:
 * active always, status and revision only when missing. Loading also sets hasAnyWriteAccess and
 * anyFieldsLoaded for callers, and the loaded list later drives column create/update SQL and the
 * wiring of dependencies between fields.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Cache;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldCollection {

    /**
     * Public, and reassigned by reorderSetFirst, so a reference taken from this field before a
     * reorder keeps the old order. Every lookup and loader casts the elements to Field.
     */
    public Vector fields = new Vector();

    public int size() {
        return fields.size();
    }

    public Object get(int nr) {
        return fields.get(nr);
    }

    public Object elementAt(int nr) {
        return fields.elementAt(nr);
    }

    public void add(Object o) {
        fields.add(o);
    }

    public Enumeration elements() {
        return fields.elements();
    }

    // Rearrange
    public void reorderSetFirst(String orderName) {

        // Gem rækkefølge i lister og sekventielle visninger
        Field orderBy = null;
        // Ordering by DataID leaves the list untouched; any other name moves that field to index
        // 1. For example, [A, B, C, D] ordered by "C" becomes [A, C, B, D].
        if (!orderName.equals("DataID")) {

            // Tildel rækkefølge visningsfelt
            orderBy = getElementByFieldName(orderName);

            // Manipulate the field list, move the field to the 2nd position (right after the first field)
            Vector fieldsNew = new Vector();
            // Index 0 always stays first, so the list must hold at least one element or
            // elementAt(0) throws ArrayIndexOutOfBoundsException.
            fieldsNew.add(fields.elementAt(0));
            fieldsNew.add(orderBy);
            for (int col = 1; col < fields.size(); col++) {
                Field f = (Field) fields.elementAt(col);
                // The identity comparison skips the moved field so it is not added a second time.
                if (f != orderBy) {
                    fieldsNew.add(f);
                }
            }
            fields = fieldsNew;

        }

    }

    // Remove by name
    public Field removeFromList(String name) {
        try {
            // Only the first field whose FieldName matches is removed and returned; null means no
            // field matched.
            for (int i = 0; i < fields.size(); i++) {
                Field tmp = (Field) fields.elementAt(i);
                if (tmp.FieldName.equals(name)) {
                    fields.removeElementAt(i);
                    return tmp;
                }
            }
            return null;
        } catch (Exception e) {
            // Any exception, such as a field with a null FieldName or an element that is not a
            // Field, ends the search and yields null as if nothing matched.
            return null;
        }
    }

    // Find by name
    public Field getElementByFieldName(String name) {
        // Linear scan that returns the first match by FieldName, so with duplicate names the later
        // fields are never found; exceptions are swallowed and give null, as in removeFromList.
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field tmp = (Field) fields.elementAt(i);
                if (tmp.FieldName.equals(name)) {
                    return tmp;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }

    }

    // Find by id
    public Field getElementByFieldId(int nr) {
        // Same scan as getElementByFieldName but keyed on FeltID; the first match wins and
        // exceptions give null.
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field tmp = (Field) fields.elementAt(i);
                if (tmp.FeltID == nr) {
                    return tmp;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * ALL FIELDS
     */
    private static String parseFeltDefinitionAll1
            = "SELECT *, 1 as 'ALLOWREAD', 1 as 'ALLOWWRITE', 0 as 'DENYREAD', 0 as 'DENYWRITE' FROM " + DbNames.FORMFELT
            + " WHERE " + DbNames.FORMFELT + ".SagID = ";
    /**
     * parseFeltDefinitionAll1 adds constant columns ALLOWREAD=1, ALLOWWRITE=1, DENYREAD=0 and
     * DENYWRITE=0. The row reader in parseFeltDefinition reads these permission columns, so every
     * field gets allow values and no deny values without a permission query.
     */
    private static String parseFeltDefinitionAll2
            = " AND " + DbNames.FORMFELT + ".IsActive = 1" + " AND parentFeltID=";
    private static String parseFeltDefinitionAll3
            = " ORDER BY SortOrder";

    /**
     * Unrestricted load that honours the cache setting; the Uncached variant below forces a direct
     * query.
     */
    public void parseFeltDefinitionAll(Command command, int parentFeltID) {
        parseFeltDefinitionAll(command, parentFeltID, false);
    }

    public void parseFeltDefinitionAllUncached(Command command, int parentFeltID) {
        parseFeltDefinitionAll(command, parentFeltID, true);
    }

    /**
     * The cache is bypassed when either the global Policy.fieldCacheDisabled flag or disableCache
     * is set; both paths append to fields rather than replace it.
     */
    public void parseFeltDefinitionAll(Command command, int parentFeltID, boolean disableCache) {
        // Use cache?
        if (Policy.fieldCacheDisabled || disableCache) {
            // The fragments join as 1 + SagID + 2 + parentFeltID + 3. For SagID 7 and parentFeltID
            // 0 the tail reads "SagID = 7 AND <FORMFELT>.IsActive = 1 AND parentFeltID=0 ORDER BY
            // SortOrder".
            StringBuilder sql = new StringBuilder();
            sql.append(parseFeltDefinitionAll1);
            sql.append(command.SagID);
            sql.append(parseFeltDefinitionAll2);
            sql.append(parentFeltID);
            sql.append(parseFeltDefinitionAll3);
            // parseFeltDefinition resets hasAnyWriteAccess and adds the system fields itself when
            // parentFeltID is 0, so this branch needs no further steps.
            parseFeltDefinition(command, parentFeltID, sql.toString(), command.getConnection());
        } else {
            try {
                Cache cache = command.getDefinition().getFieldCache();
                // An exception here is only printed and loading carries on, so the system fields
                // are still appended below.
                fields.addAll(cache.getFieldListAll(command, parentFeltID));
                hasAnyWriteAccess = cache.hasAnyWriteAccess();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Measured before the system fields are added, so more than one cached entry is needed
            // to count as loaded; the SQL path instead sets the flag on the first row.
            anyFieldsLoaded = fields.size() > 1;

            // Add system fields to the Vector
            if (parentFeltID == 0) {
                // Passing true for both flags lets addSystemFormFields look for status and
                // revision fields already in the list.
                addSystemFormFields(command, fields, true, true);
            }
        }
    }

    /**
     * Same query as the unrestricted loader but without the parentFeltID condition, so one result
     * covers every parent level of the form; the SQL is only returned, not run.
     */
    public static String getCachePermissionAllSql(Command command) {
        StringBuilder sql = new StringBuilder();
        sql.append(parseFeltDefinitionAll1);
        sql.append(command.SagID);
        sql.append(" AND " + DbNames.FORMFELT + ".IsActive = 1");
        sql.append(parseFeltDefinitionAll3);
        return sql.toString();
    }

    /*
     * WITH PERMISSIONS
     */
    private static String parseFeltDefinition1
            = " WHERE " + DbNames.FORMFELT + ".IsActive = 1 AND " + DbNames.FORMFELT
            + ".SagID = ";
    /**
     * For non-system users these fragments form only the WHERE part. Security.getAllowedFieldsSQL
     * builds the full query from it, and that query must yield the ALLOWREAD, ALLOWWRITE, DENYREAD
     * and DENYWRITE columns that parseFeltDefinition reads.
     */
    private static String parseFeltDefinition2
            = " AND parentFeltID=";

    public void parseFeltDefinition(Security security, Command command, int parentFeltID) {

        // System users skip permission filtering and load every active field through the
        // unrestricted, cache-aware loader.
        if (security.isSystemUser()) {

            // Just continue as Admin
            parseFeltDefinitionAll(command, parentFeltID);

        } else {

            if (Policy.fieldCacheDisabled) {

                StringBuilder where = new StringBuilder();
                where.append(parseFeltDefinition1);
                where.append(command.SagID);
                where.append(parseFeltDefinition2);
                where.append(parentFeltID);
                String sql = security.getAllowedFieldsSQL(command.SagID, command.getStatusID(), command.tablename, where.toString());

                parseFeltDefinition(command, parentFeltID, sql, command.getConnection());

            } else {

                // Write access is derived by scanning the whole list, including fields already
                // present before this call. This path only ever sets it to true, never back to
                // false.
                fields.addAll(command.getDefinition().getFieldCache().getFieldListNormal(command, security, parentFeltID));
                anyFieldsLoaded = fields.size() > 1;
                for (int i = 0; i < fields.size(); i++) {
                    if (((Field) fields.elementAt(i)).allowEdit()) {
                        hasAnyWriteAccess = true;
                    }
                }

                if (parentFeltID == 0) {
                    
                    // Add system fields to the Vector
                    addSystemFormFields(command, fields, true, true);

                }

            }

        }

    }

    /**
     * Permission SQL without the parentFeltID condition, covering every parent level of the form
     * in one query.
     */
    public static String getCachePermissionSql(Command command, Security security) {

        StringBuilder where = new StringBuilder();
        where.append(parseFeltDefinition1);
        where.append(command.SagID);
        return security.getAllowedFieldsSQL(command.SagID, command.getStatusID(), command.tablename, where.toString());

    }

    /*
     * ORDER BY QUESTION ORDER
     */
    public void parseFeltDefinitionQuestionOrdered(Security security, Command command, int parentFeltID) {

        if (security.isSystemUser()) {

            // Just continue as Admin
            parseFeltDefinitionAll(command, parentFeltID);

        } else {

            if (Policy.fieldCacheDisabled) {

                StringBuilder where = new StringBuilder();
                where.append(parseFeltDefinition1);
                where.append(command.SagID);
                where.append(parseFeltDefinition2);
                where.append(parentFeltID);
                // This is the same permission query as in parseFeltDefinition. The following
                // replace puts QuestionOrder first in every ORDER BY clause, so " ORDER BY X"
                // becomes " ORDER BY QuestionOrder, X"; SQL without " ORDER BY " stays unchanged.
                String sql = security.getAllowedFieldsSQL(command.SagID, command.getStatusID(), command.tablename, where.toString());

                // Insert question order
                sql = sql.replace(" ORDER BY ", " ORDER BY QuestionOrder,");

                // Execute
                parseFeltDefinition(command, parentFeltID, sql, command.getConnection());

            } else {

                // Cached questionnaire list; write access and the loaded flag follow the same
                // rules as in the permission loader above.
                fields.addAll(command.getDefinition().getFieldCache().getFieldListQuestionaire(command, security, parentFeltID));
                anyFieldsLoaded = fields.size() > 1;
                for (int i = 0; i < fields.size(); i++) {
                    if (((Field) fields.elementAt(i)).allowEdit()) {
                        hasAnyWriteAccess = true;
                    }
                }

                if (parentFeltID == 0) {

                    // Add system fields to the Vector
                    addSystemFormFields(command, fields, true, true);

                }

            }

        }

    }

    public static String getCachePermissionQuestionaireSql(Command command, Security security) {
        // Reuses the permission SQL and applies the same QuestionOrder rewrite as the uncached
        // questionnaire path.
        return getCachePermissionSql(command, security).replace(" ORDER BY ", " ORDER BY QuestionOrder,");
    }

    /**
     * True once any loaded field allows editing. Only the SQL row reader resets it to false, and
     * the unrestricted cached path copies it from the cache.
     */
    boolean hasAnyWriteAccess = false;

    public boolean hasAnyWriteAccess() {
        return hasAnyWriteAccess;
    }

    /*
     * EXECUTE SQL
     */
    public boolean anyFieldsLoaded = false;

    /**
     * Runs sql on conn and turns each row into a Field. The FeltTypeID column picks the Field
     * subclass through Factory.getFormField, and the remaining columns fill names, configuration,
     * validation, permissions, dependency and merge settings. The result must contain every column
     * read below; a missing column throws and ends the loop.
     */
    public void parseFeltDefinition(Command c, int parentFeltID, String sql, Connection conn) {

        // Andre felter
        boolean statusNotFound = true;
        // Cleared when a status or revision row appears, so addSystemFormFields does not add a
        // second one.
        boolean revisionNotFound = true;
        // Reset so a previous load's value does not carry over; any single editable row sets it
        // again for the whole collection.
        hasAnyWriteAccess = false;

        ResultSet rs = null;
        try {

            rs = conn.createStatement().executeQuery(sql);

            // Få alle felter
            while (rs.next()) {

                // Der er felter
                anyFieldsLoaded = true;

                // Identificer feltet
                int fieldType = rs.getInt("FeltTypeID");
                if (fieldType == Factory.FIELDTYPE_STATUS) {
                    statusNotFound = false;
                }
                if (fieldType == Factory.FIELDTYPE_REVISION) {
                    revisionNotFound = false;
                }

                Field field = Factory.getFormField(fieldType);
                field.setCommand(c);
                field.FieldType = fieldType;
                field.FeltID = rs.getInt("FeltID");

                // Register pageID
                int pageID = rs.getInt("PageID");
                // Only positive PageID values are copied; zero or negative values leave the
                // field's PageID as it was.
                if (pageID > 0) {
                    field.PageID = pageID;
                }

                // Names
                field.FieldName = rs.getString("FeltSystemNavn");
                field.setDisplayName(rs.getString("FeltNavn"));
                field.FieldDefault = rs.getString("DefaultValue");
                field.setHelpText(rs.getString("Helptext"));

                // Konfigurationer
                field.FieldConfig1 = rs.getString("Configuration1");
                field.FieldConfig2 = rs.getString("Configuration2");
                field.FieldConfig3 = rs.getString("Configuration3");
                field.isResume = rs.getBoolean("IsResume");
                field.isStandard = rs.getBoolean("IsStandard");
                field.isSubforms = rs.getBoolean("IsSubforms");
                field.isHeatmap = rs.getBoolean("IsHeatmap");

                // Unique?
                if (c.getDefinition().DOUNIQUETEST) {
                    // IsUniquePart is read only when the definition performs unique tests;
                    // otherwise isUniqueKey keeps its default.
                    field.isUniqueKey = rs.getBoolean("IsUniquePart");
                    if (field.isUniqueKey) {
                        field.getValidator().setPartOfUniqueKey();
                    }
                }

                field.HasIndex = rs.getBoolean("IsIndexed");

                // STYLING
                field.HasStyling = rs.getBoolean("IsStyling");
                // Styling label and value are read only for styled fields.
                if (field.HasStyling) {
                    field.StylingLabel = rs.getString("StylingLabel");
                    field.StylingValue = rs.getString("StylingValue");
                }

                // Questionaire
                field.QuestionOrder = rs.getInt("QuestionOrder");

                // DEPENDENCY
                field.setDependency(rs.getString("DependReference"), rs.getInt("DependOperator"), rs.getString("DependExpression"));

                // PERMISSIONS
                field.setPermissions(rs.getInt("ALLOWREAD"), rs.getInt("ALLOWWRITE"), rs.getInt("DENYREAD"), rs.getInt("DENYWRITE"));
                // Är det skrivbar?
                if (field.allowEdit()) {
                    hasAnyWriteAccess = true;
                }

                // VALIDATING
                field.setValidator(rs.getBoolean("ValidateActive"), rs.getBoolean("ValidateAllowNull"), rs.getString("ValidateMinValue"), rs.getString("ValidateMaxValue"), rs.getString("ValidateExpression"), rs.getString("ScriptOnChange"));
                // Help
                field.HelpExtension = rs.getString("HelptextExtension");
                field.HelpReference = rs.getString("HelptextReference");

                // Merge
                field.MergeType = rs.getInt("MergeType");
                field.MergeField = rs.getString("MergeField");

                // Set values
                if (Policy.propertiesSetValues) {

                    // Source
                    field.PropertySource = rs.getString("PropertySource");
                    // PropertySource is read only when Policy.propertiesSetValues is on, and
                    // hasPropertySource becomes true only for a source that Parser.isEmpty judges
                    // non-empty.
                    if (!Parser.isEmpty(field.PropertySource)) {
                        field.hasPropertySource = true;
                    }

                }

                // Is read-only?
                field.IsReadonly = rs.getBoolean("IsReadOnly");

                // Is set once
                field.IsSetOnce = rs.getBoolean("IsSetOnce");

                // Tilføj
                fields.add(field);

            }

        } catch (Exception e) {
            // On any error, the rows already read stay in fields; the error is logged and the
            // system fields are still added below.
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading/parsing fields for SagID=" + c.SagID, null, e);
        } finally {
            // Closes the result set on both the normal and the error path.
            DbClose.close(rs);
        }

        // Add the system fields that were not found in the definitions
        if (parentFeltID == 0) {
            // Only the top level (parentFeltID 0) gets system fields; nested field lists are left
            // as loaded.
            this.addSystemFormFields(c, fields, statusNotFound, revisionNotFound);
        }

    }

    /**
     * Appends up to three system fields in this order: status if missing, the IsActive field
     * always, revision if missing. The fields parameter is the list appended to, and the callers
     * here pass this.fields.
     */
    protected void addSystemFormFields(Command c, Vector fields, boolean statusNotFound, boolean revisionNotFound) {
        // The cached field lists pass true: a status or revision field of the definition counts too
        for (Object f : fields) {
            // &= can only turn a flag off. With statusNotFound true and a status-typed field
            // present, it ends false and no second status field is added.
            statusNotFound &= ((Field) f).FieldType != Factory.FIELDTYPE_STATUS;
            revisionNotFound &= ((Field) f).FieldType != Factory.FIELDTYPE_REVISION;
        }

        if (statusNotFound) {

            // Set status in formsolution
            fields.add(Factory.SystemFieldFactory(c, c.language.FieldNameStatus, "StatusID", Factory.FIELDTYPE_STATUS));

        }

        // Vis altid
        fields.add(Factory.SystemFieldFactory(c, c.language.FieldNameActive, "IsActive", Factory.FIELDTYPE_ISACTIVE));
        
        if (revisionNotFound) {
            fields.add(Factory.SystemFieldFactory(c, c.language.FieldNameRevision, "Revision", Factory.FIELDTYPE_REVISION));
        }

    }

    // SQL BUILDERS
    public String structureCreateFields(Command c) throws SQLException {
        // Concatenates the create SQL of every field that is neither a system nor a virtual field,
        // logging each one.
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < this.fields.size(); i++) {
            Field field = (Field) fields.elementAt(i);
            if (!field.isSystem && !field.isValueVirtual) {
                Systemout.println("Creating new field " + c.tablename + "." + field.FieldName);
                output.append(field.executeFieldDefinitionCreate());
            }
        }
        return output.toString();
    }

    public String structureUpdateFields(Command c, Hashtable metadata) throws SQLException {
        StringBuilder output = new StringBuilder();

        Field field;
        for (int i = 0; i < this.fields.size(); i++) {
            field = (Field) fields.elementAt(i);
            if (!field.isSystem && !field.isValueVirtual) {
                // metadata is keyed by field name; a field with no entry passes null, which
                // executeFieldDefinitionUpdate receives as is.
                String fieldDb = (String) metadata.get(field.FieldName);
                Systemout.println("Synchronizing field " + c.tablename + "." + field.FieldName);
                output.append(field.executeFieldDefinitionUpdate(fieldDb));
                // The index is created right away on the command's connection, not returned in the
                // SQL string.
                if (field.HasIndex) {
                    DbConnection.createIndex(c.tablename, field.FieldName, c.getConnection());
                }
            }
        }
        return output.toString();
    }

    // CONSTRUCT STRUCTURE
    public void setDependencyCheck(Field field) {

        // Links field to the fields its dependency refers to. A normal dependency names one field;
        // any other kind is searched for field references in its expression.
        Validator validator = field.getValidator();
        if (validator.hasDependency()) {

            if (validator.hasDependecyNormal()) {

                Field fieldToTest = getElementByFieldName(validator.getDependsReference());
                setFieldToTest(field, fieldToTest);

            } else {

                try {

                    // Get expression used for activation of script on changed value
                    String expression = validator.getDependsExpression();

                    // Process according to pattern
                    // &[sartValue] &<$variCrmOrgCurrent$> &[currentValue]
                    Matcher matcher = pattern.matcher(expression);
                    // Each match yields one referenced name in group 2, so "&[a] &<$b$>" looks up
                    // a and then b.
                    while (matcher.find()) {

                        // Get field
                        String fieldRef = matcher.group(2);

                        // Get field
                        Field fieldToTest = getElementByFieldName(fieldRef);

                        // Test
                        setFieldToTest(field, fieldToTest);

                    }

                } catch (Exception e) {
                    // An exception stops processing of this field's remaining references only.
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Matches a name of letters, digits and underscores wrapped in [ ] or <$ $>; compiled once per
     * FieldCollection instance.
     */
    Pattern pattern = Pattern.compile("(\\[|\\<\\$)([a-zA-Z0-9_]+)(\\$\\>|])");

    /**
     * A null fieldToTest, as returned for an unknown reference, is ignored.
     */
    private static void setFieldToTest(Field field, Field fieldToTest) {
        if (fieldToTest != null) {

            // Create dependency for active script
            Validator validator = field.getValidator();
            validator.setDependencyField(fieldToTest);
            if (fieldToTest.editField) {
                validator.setDynamicDependency();
            }

            // Add to list for show/hide activation
            fieldToTest.addDependant(field.getFieldName(), validator.getDependsOperation(), validator.getDependsExpression());

        }
    }

}
