package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.EvaluateExpression;

public class StatusDependency {
    int FieldID;//SagFelt
    int Operator;
    String FieldExpression;

    public StatusDependency(int id, int operator, String expression) {
        FieldID = id;
        Operator = operator;
        FieldExpression = expression;
    }

    /**Tests the field value against the expression when an expression is set.
     * Without an expression, or when the field is not found, the dependency fails.
     * @param fields the fields of the form
     * @return true if the expression holds
     */
    public boolean evaluate(FieldCollection fields) {
        // A dependency without an expression never holds, whether or not the field has errors; a
        // field not found also fails it.
        Field f = fields.getElementByFieldId(FieldID);
        if (f != null) {
            if (FieldExpression != null) {
                return EvaluateExpression.test(f.FieldValue, Operator, FieldExpression);
            } else {
                if (f.hasErrors) {
                    return false;
                }
            }
        }
        return false;
    }
    
}
