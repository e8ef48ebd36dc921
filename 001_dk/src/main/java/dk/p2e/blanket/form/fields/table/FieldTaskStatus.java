/*
 * Stores a task's status as one of four string codes, 0 to 3. initialize swaps the built-in
 * English names for language-pack labels, which show, edit and search then use. FieldTask counts
 * codes 0 and 1 as open tasks.
 */
package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

public class FieldTaskStatus extends Field {

    /**
     * nameList and valueList are parallel, so index i pairs a label with its code.
     */
    String nameList[] = {"New task", "In progress", "Completed", "Cancelled"};
    String valueList[] = {"0", "1", "2", "3"};

    /**
     * st√§ndardv√§rdier
     */
    public void initialize(Command c, Security s) {

        // startstatus f√∏r der oprettes task-data
        this.FieldDefault = "0";

        // language pack enkelt element
        nameList[0] = c.language.TaskStatusNew;
        nameList[1] = c.language.TaskStatusProgress;
        nameList[2] = c.language.TaskStatusSolved;
        nameList[3] = c.language.TaskStatusCancelled;
    }

    public String renderItemShow() {

        for (int i = 0; i < nameList.length; i++) {
            // A value outside the four codes, such as "5", shows as empty text.
            if (this.FieldValue.equals(valueList[i])) {
                return nameList[i];
            }
        }
        return "";
    }

    public String renderItemEdit() {
        return ElementInput.renderSelectBox(getFieldName(), this.FieldValue, nameList, valueList, false);
    }

    public String renderItemSearchField(int i) {
        return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", this.nameList, valueList, true);
    }

    protected boolean validateValue( String newValue) {
            int value = Parser.getInteger(newValue);
            // Only codes 0 to 3 pass, so 4 and -1 are both rejected.
            if (value >= 4 || value < 0) {
                return false;
            }
            return true;
    }
}
