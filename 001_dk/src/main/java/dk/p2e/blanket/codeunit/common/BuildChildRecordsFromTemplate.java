package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecordNew;

import java.util.ArrayList;

/**
 *  Simplest use case:
 *
 * AFTER the record is updated we make a query against the template to build the copies out of,
 * and clone the template records as child records of this record, if possible (input checks with the FK)
 *
 */

public class BuildChildRecordsFromTemplate extends CodeunitFormevents {

    /**
     * Runs after the record is stored, so c.DataID is the key every new child row points back to.
     */
    @Override
    public void afterUpdateItem() throws Exception {
        if (needsRecords()) {
            createRecords();
            subRecordsCreated = true;
        }
    }

    boolean subRecordsCreated = false;

    /* switch off default functionality */

    @Override
    public boolean afterUpdateRedirectActive() {
        return false;
    }

    /**
     * Query string that reopens this record in edit mode, built from its case ID and data ID.
     */
    @Override
    public String afterUpdateRedirectContent() {
        return "?"+HttpNames.REF_SAGID+"="+c.SagID + "&"+HttpNames.REF_DATAID+"="+c.DataID + "&"+HttpNames.COMMAND+"="+HttpNames.COMMAND_EDIT;
    }

    /* SQL like setup of tables */

    String templateSolutionName = ""; String templateKeyToParentTemplate = "";

    String instanceSolutionName = ""; String instanceKeyToTemplate = ""; String instanceKeyToParent="";

    String thisKeyToParentTemplate = ""; // The field within the parent to a linked template, with the parents restriction - a link to a template restricted to the parent

    int instanceSolutionID;

    /**
     * Field lists are space-separated and matched by position: with templateFieldList "A B" and
     * instanceFieldList "X Y", A is copied into X and B into Y.
     */
    public void getConfigurations() {
        templateSolutionName = getConfigurationValue("templateSolutionName", "");
        instanceSolutionName = getConfigurationValue("instanceSolutionName", "");

        thisKeyToParentTemplate = getConfigurationValue("thisKeyToParentTemplate", "");
        // The configuration key is templateKeyToTemplate, but it fills
        // templateKeyToParentTemplate.
        templateKeyToParentTemplate = getConfigurationValue("templateKeyToTemplate", "");

        instanceKeyToParent = getConfigurationValue("instanceKeyToParent", "");
        instanceKeyToTemplate = getConfigurationValue("instanceKeyToTemplate", "");

        String templateFieldList = getConfigurationValue("templateFieldList", "");
        String instanceFieldList = getConfigurationValue("instanceFieldList", "");

        String [] tfl = templateFieldList.trim().split(" ");
        for (int i=0; i<tfl.length; i++) {
            fieldsTemplate.add(tfl[i]);
        }

        String [] ifl = instanceFieldList.trim().split(" ");
        for (int i=0; i<ifl.length; i++) {
            fieldsInstance.add(ifl[i]);
        }

        instanceSolutionID = c.getDefinition(instanceSolutionName).FORMID;
    }

    ArrayList<String> fieldsTemplate = new ArrayList<>();
    ArrayList<String> fieldsInstance = new ArrayList<>();


    /* process descriptions */

    private boolean needsRecords() {

        thisKeyToParentTemplate = getConfigurationValue("thisKeyToParentTemplate", "");
        if (Parser.isEmpty(thisKeyToParentTemplate)) {
            getConfigurations(); // fail hard, to pick up error
            return false;
        }

        // is a template set
        if (Parser.isEmpty(c.fields.getElementByFieldName(thisKeyToParentTemplate).FieldValue)) {
            // No template is chosen in this record, so there is nothing to copy.
            return false;
        }

        // still building
        String thisFieldSubrecords = getConfigurationValue("thisFieldSubrecords", "");
        // While the subrecords field has rendered output, the record counts as still being built
        // and no copies are made.
        if (!Parser.isEmpty(thisFieldSubrecords) && c.fields.getElementByFieldName(thisFieldSubrecords).output.length() > 0) {
            return false;
        }

        // Loads names and field lists here, because the count below needs instanceSolutionName and
        // instanceKeyToParent.
        getConfigurations();

        // sub-records already exists
        if (DbConnection.dLookupInt("count(*)", DbNames.DATA_PREFIX+instanceSolutionName, instanceKeyToParent+"="+c.DataID, c.getConnection()) > 0) {
            // Copies are made only once per parent, since any existing child row blocks a second
            // run.
            return false;
        }

        // no fields set
        if (fieldsTemplate.size() > 0 && fieldsInstance.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates one new instance per template row. Errors are printed and not rethrown, and the
     * session is closed in every case.
     */
    private void createRecords() {

        Session session = SessionFactory.getSession(this);
        try {

            // create the query to get all template records
            SolutionQueryResultSet recordsToCopy = getQueryTemplateRecords(session).executeQuery();

            // clone new instances out of the template-records
            int recordCount = recordsToCopy.size();
            for (int i = 0; i < recordCount; i++) {

                // create the new record
                 SolutionRecordNew instance = session.getSolutionRecordNew(instanceSolutionName);

                // add any fields wanted
                for (int fi=0; fi<fieldsTemplate.size(); fi++) {
                    // The value is picked by position, so fieldsInstance needs at least as many
                    // entries as fieldsTemplate.
                    String value = recordsToCopy.getRecordValue(i, fieldsTemplate.get(fi));
                    instance.setValue(fieldsInstance.get(fi), value);
                }

                // add the foreign key to the parent
                instance.setValueInteger(instanceKeyToParent, c.DataID);

                // and back to the template-record, unless we do this as an 1-to-1 link
                if (!Parser.isEmpty(instanceKeyToTemplate)) {
                    instance.setValueInteger(instanceKeyToTemplate, recordsToCopy.getReference(i));
                }
                // Each instance is persisted on its own, so rows saved before an exception stay.
                instance.persistChanges();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            session.close();
        }
    }

    /* This query can be overwritten to restrict the query to exactly what is relevant*/
    protected SolutionQuery getQueryTemplateRecords(Session session) {

        // Selects only the configured template fields, from rows whose templateKeyToParentTemplate
        // equals the template ID held in this record.
        int parentTemplateDataID = Parser.getInteger(c.fields.getElementByFieldName(thisKeyToParentTemplate).FieldValue);

        SolutionQuery opsaetning = session.getSolutionQuery(templateSolutionName);

        for (int i=0; i<fieldsTemplate.size(); i++) {
            opsaetning.addSelectField(fieldsTemplate.get(i));
        }

        opsaetning.addWhereCriterion(templateKeyToParentTemplate, parentTemplateDataID);
        return opsaetning;
    }
}
