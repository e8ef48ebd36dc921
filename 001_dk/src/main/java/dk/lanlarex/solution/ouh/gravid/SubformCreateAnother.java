/*
 * Expands one record into several sibling records of the same form. The selected option in a count
 * field is translated to a number N, and when a record with no ancestry says N, N-1 copies are
 * created. Each copy gets the listed field values, an ancestry field pointing back to the
 * original, and a numbered title. The user is redirected to the first copy, and each copy, when
 * saved, redirects to the next sibling with a higher DataID, so all siblings are visited in turn.
 * Configuration and the translator are rebuilt on every save.
 */
package dk.lanlarex.solution.ouh.gravid;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecordNew;

import java.util.ArrayList;
import java.util.Hashtable;

public class SubformCreateAnother extends CodeunitFormevents {

    String fieldsToClone = "MOR,ÅR,UDKOM,DETALJER,FDESTED";

    ArrayList<String> fieldcopy;
    String fieldNameRecordCount = "DETALJER";
    /**
     * inputValues and outputValues are parallel lists: the n-th option maps to the n-th number, so
     * with the defaults option 103257 means 2 records.
     */
    String inputValues = "103256,103257,103258,103259";
    String outputValues = "1,2,3,4";
    Hashtable<String, Integer> translator;

    String fieldNameRecordAncestry = "CREATORID";
    String fieldNameTitle = "TITEL";
    String titlePrefix = "Barn";

    public void getConfigurations() {

        fieldsToClone = getConfigurationValue("fieldsToClone", "MOR,ÅR,UDKOM,DETALJER,FDESTED");
        inputValues = getConfigurationValue("inputValues", "103256,103257,103258,103259");
        outputValues = getConfigurationValue("outputValues", "1,2,3,4");
        fieldNameRecordCount = getConfigurationValue("fieldNameRecordCount", "DETALJER");
        fieldNameRecordAncestry = getConfigurationValue("fieldNameRecordAncestry", "CREATORID");
        fieldNameTitle = getConfigurationValue("fieldNameTitle", "TITEL");
        titlePrefix = getConfigurationValue("titlePrefix", "Barn");

        // make translator
        translator = new Hashtable<String, Integer>();
        // outputValues needs at least as many entries as inputValues, otherwise oV[i] throws
        // ArrayIndexOutOfBoundsException.
        String[] iV = inputValues.split(",");
        String[] oV = outputValues.split(",");
        for (int i = 0; i < iV.length; i++) {
            translator.put(iV[i], Parser.getInteger(oV[i]));
        }

        // make arraylist of fields to copy
        fieldcopy = new ArrayList<String>();
        String[] cF = fieldsToClone.split(",");
        for (int i = 0; i < cF.length; i++) {
            fieldcopy.add(cF[i]);
        }


    }

    public void beforeUpdateItem() throws Exception {

        getConfigurations();
        // Zero ancestry marks an original record; copies hold the original's DataID in this field.
        long thisAncestry = Parser.getInteger(c.fields.getElementByFieldName(fieldNameRecordAncestry).getFieldValue());

        if (thisAncestry == 0) {
            // get number of copies
            String countIndicator = c.fields.getElementByFieldName(fieldNameRecordCount).getFieldValue();

            // try to get number of copies
            if (translator.containsKey(countIndicator)) {

                int numbersBorn = translator.get(countIndicator);

                // Existing copies mean this original was already expanded, so a later save creates
                // nothing more.
                long existsAllready = countCopies();
                if (existsAllready > 0) {
                    return;
                }


                // With 3, this record becomes "Barn 1", two copies become "Barn 2" and "Barn 3",
                // and the user is sent on to the first copy.
                if (numbersBorn > 1) {
                    c.fields.getElementByFieldName(fieldNameTitle).updateValue(titlePrefix + " " + 1);
                    cloneDataItem(numbersBorn - 1, titlePrefix, 1);
                    // Among this record's copies, finds the smallest DataID above this record's
                    // own.
                    long firstCreatedDataID = getNextCopyOf(c.DataID);
                    redirectTo(firstCreatedDataID);
                    return;
                } else if (numbersBorn > 0) {
                    // first record gets generic number
                    c.fields.getElementByFieldName(fieldNameTitle).FieldValue = titlePrefix + " " + 1;
                }
            }
        } else {
            // continue with the next sibling created from the same ancestor
            long nextSiblingDataID = getNextCopyOf(thisAncestry);
            // A result of 0 or less means no later sibling was found, and the save goes on
            // normally.
            if (nextSiblingDataID > 0) {
                redirectTo(nextSiblingDataID);
                return;
            }
        }


    }

    /**
     * Cloned values and the ancestry are set once on a single new-record object; each loop pass
     * only changes the title before persisting. Exceptions are printed and swallowed, and the
     * session is closed in finally.
     */
    private long cloneDataItem(int numberOfCopies, String titlePrefix, int numberOffset) {

        Session session = SessionFactory.getSession(this);
        try {
            String mySolutionName = c.getDefinition().FORMSYSTEMNAME;
            SolutionRecordNew instance = session.getSolutionRecordNew(mySolutionName);

            // copy values
            for (int fi = 0; fi < fieldcopy.size(); fi++) {
                String name = fieldcopy.get(fi);
                String value = c.fields.getElementByFieldName(name).getFieldValue();
                instance.setValue(name, value);
            }

            // set ancestor
            instance.setValueInteger(fieldNameRecordAncestry, c.DataID);

            // create copies
            for (int create = 0; create < numberOfCopies; create++) {
                // With offset 1, the first pass (create 0) gives 2, so numbering continues after
                // the original's 1.
                int displayNumber = 1 + create + numberOffset;
                instance.setValue(fieldNameTitle, titlePrefix + " " + displayNumber);
                instance.persistChanges();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            session.close();
        }
        return 0;
    }

    private long countCopies() {
        // Counts the records whose ancestry field holds this record's DataID.
        String where = fieldNameRecordAncestry + "=" + c.DataID;
        return DbConnection.dLookupInt("COUNT(DataID)", c.tablename, where, c.getConnection());
    }

    /**
     * Returns the smallest DataID above the current record's among records with the given
     * ancestor, so siblings are visited in increasing DataID order.
     */
    private long getNextCopyOf(long ancestorId) {
        String where = fieldNameRecordAncestry + "=" + ancestorId + " AND DataID > " + c.DataID;


        return DbConnection.dLookupInt("MIN(DataID)", c.tablename, where, c.getConnection());
    }

    private void redirectTo(long DataID) {

        // The subform session flag is appended to the edit URL for the target record.
        String url = ElementCommand.getDataEditRedirect(c.SagID, DataID) + "&" + HttpNames.SUBFORM_SESSION + "=1";
        setRedirect(url);
    }
}
