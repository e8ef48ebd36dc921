/*
 * Narrows the template query of the parent copier, so only template records whose filter field
 * matches this record's filter value, or holds the configured catch-all value, are cloned as child
 * records. The extra settings are read in the overridden getConfigurations, which the parent's
 * needsRecords calls before the query is built.
 */
package dk.p2e.blanket.codeunit.common;

import dk.lanlarex.api.Session;
import dk.lanlarex.api.SolutionQuery;

/**
 *
 *  Exactly as the normal copier, but only copy records that have the field search value equal to the value of template field.
 *
 */

public class BuildChildRecordsFromTemplateFiltered extends BuildChildRecordsFromTemplate {

    String templateFilterField;
    String instanceFilterField;
    String templateAllValue;
    String instanceAllValue;

    @Override
    public void getConfigurations() {
        super.getConfigurations();
        instanceFilterField = getConfigurationValue("instanceFilterField", "");
        templateFilterField = getConfigurationValue("templateFilterField", "");
        instanceAllValue = getConfigurationValue("instanceFilterAllValue", "");
        templateAllValue = getConfigurationValue("templateFilterAllValue", "");
    }

    @Override
    protected SolutionQuery getQueryTemplateRecords(Session session) {
        try {
            SolutionQuery opsaetning = super.getQueryTemplateRecords(session);
            String instanceFilterValue = c.fields.getElementByFieldName(instanceFilterField).FieldValue;
            // When this record's value equals the template catch-all value, no criterion is added
            // and every template under the parent template is copied; e.g. catch-all "ALL" and
            // record value "ALL" keep the base query.
            if (!instanceFilterValue.equals(templateAllValue)) {
                opsaetning.addWhereAND();
                opsaetning.addWhereCriterion(templateFilterField, instanceFilterValue);
                opsaetning.addWhereOR();
                opsaetning.addWhereCriterion(templateFilterField, templateAllValue);
            }
            return opsaetning;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
