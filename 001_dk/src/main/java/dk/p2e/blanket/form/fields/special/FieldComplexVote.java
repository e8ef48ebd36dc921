/*
 * A text field whose show and edit output is the same fixed vote-summary string; no value is read
 * or stored.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.fields.Field;

public class FieldComplexVote extends Field {

    public FieldComplexVote() {
        isTypeText = true;
    }

    @Override
    public String renderItemShow() {
        return "Positive 60% (6/3/1)";
    }

    @Override
    public String renderItemEdit() {
        return renderItemShow();
    }

}
