package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.EvaluateExpression;

public class StatusRouting {
    int FieldID;//SagFeltID
    int Operator;
    String FieldExpression;
    int PositiveStatusID;
    int NegativeStatusID;

    public StatusRouting(int id, int operator, String expression, int posStatus, int negStatus) {
        FieldID = id;
        Operator = operator;
        FieldExpression = expression;
        PositiveStatusID = posStatus;
        NegativeStatusID = negStatus;
    }

    /**Tests the field value against the expression and sets the StatusID field
     * to the positive or negative status when that status is set.
     * @param fields the fields of the form
     * @return true if the status was changed
     */
    public boolean evaluateAndUpdate(FieldCollection fields) {
        // Returns false and leaves StatusID unchanged when the field is missing, there is no
        // expression, or the matching target status is 0 or below.
        Field f = fields.getElementByFieldId(FieldID);
        if (f != null) {
            if (FieldExpression != null) {
                boolean test = EvaluateExpression.test(f.FieldValue, Operator, FieldExpression);
                // A true test uses the positive status and a false test the negative one; a status
                // of 0 means no routing for that outcome.
                if (test && PositiveStatusID > 0) {//if right and destination exists
                    fields.getElementByFieldName("StatusID").updateValue(""+PositiveStatusID);
                    return true;
                }
                if (!test && NegativeStatusID > 0) {
                    fields.getElementByFieldName("StatusID").updateValue(""+NegativeStatusID);
                    return true;
                }
            } else {
                if (f.hasErrors) {
                    return false;
                }
            }
        }
        return false;
    }
}
