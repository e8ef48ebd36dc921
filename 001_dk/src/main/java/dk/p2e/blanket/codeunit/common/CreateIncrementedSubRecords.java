/*
 * Reads settings for two kinds of sub-records, type A and type B, before a record is updated: a
 * selector field on the main form with a value for each type, and per type a sub-record form, a
 * number field and a count.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.util.Parser;

public class CreateIncrementedSubRecords extends CodeunitFormevents {

    @Override
    public void beforeUpdateItem() throws Exception {
        getParameters();
    }

    String MainFormFieldSelector = "";
    String MainFormFieldValueTypeA = "";
    String MainFormFieldValueTypeB = "";
    
    /**
     * The type A values here serve as defaults: each getConfigurationValue call passes the field's
     * current value as the fallback.
     */
    String SubrecordFormTypeA = "kontrolgruppedgn1tildgn7";
    String SubrecordFormTypeB = "";

    String SubrecordFieldNumberTypeA = "PROJEKTDGN24TIMER";
    String SubrecordFieldNumberTypeB = "";
    
    int SubrecordCountTypeA = 7;
    int SubrecordCountTypeB = 7;
    
    private void getParameters() {
        MainFormFieldSelector = getConfigurationValue("MainFormFieldSelector", MainFormFieldSelector);
        MainFormFieldValueTypeA = getConfigurationValue("MainFormFieldValueTypeA", MainFormFieldValueTypeA);
        MainFormFieldValueTypeB = getConfigurationValue("MainFormFieldValueTypeB", MainFormFieldValueTypeB);

        SubrecordFormTypeA = getConfigurationValue("SubrecordFormTypeA", SubrecordFormTypeA);
        SubrecordFormTypeB = getConfigurationValue("SubrecordFormTypeB", SubrecordFormTypeB);

        SubrecordFieldNumberTypeA = getConfigurationValue("SubrecordFieldNumberTypeA", SubrecordFieldNumberTypeA);
        SubrecordFieldNumberTypeB = getConfigurationValue("SubrecordFieldNumberTypeB", SubrecordFieldNumberTypeB);

        // Counts arrive as text and are parsed; the fallback is the current count written as a
        // string, e.g. "7".
        SubrecordCountTypeA = Parser.getInteger(getConfigurationValue("SubrecordCountTypeA", ""+SubrecordCountTypeA));
        SubrecordCountTypeB = Parser.getInteger(getConfigurationValue("SubrecordCountTypeB", ""+SubrecordCountTypeB));
    }

    private void createSubRecords(int SagID) {

    }
}
