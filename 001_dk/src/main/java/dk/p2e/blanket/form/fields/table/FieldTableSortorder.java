/*
 * Integer field that holds a sub-table line's sort order, starting at 0. It never shows as text
 * and is carried through edit as a hidden input.
 */
package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.blanket.html.ElementInput;

/**
 * egenskaber de enkelte feltvÊrdier (simple felter)
 *
 * bruger 0 som udg†ngspunkt
 */
public class FieldTableSortorder extends FieldNumberInteger {

    public FieldTableSortorder() {
        editField = true;
        showField = true;

        isSearchable = false;
        isValueUpdateField = false;

        FieldDefault = "0";
    }

 public String renderItemShow() {
        return "";
    }

    public String renderItemEdit() {
        return  ElementInput.htmlHidden(this.getFieldName(), this.FieldValue);
    }
}
