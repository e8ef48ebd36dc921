package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;

/**
 * Skjult primÊrnøgle for en linje i en undertabel.
 */
public class FieldTablePrimaryKey extends Field {

    public FieldTablePrimaryKey() {

        editField = true;
        showField = true;

        isSearchable = false;
        isValueUpdateField = false;

    }

    public void initialize(Command c, Security s) {
        super.initialize(c, s);

        if (c.itemEdit == false) {
            showField = false;
        }
    }

    public String renderItemShow() {
        return "";
    }

    public String renderItemList() {
        return "";
    }

 public String renderItemEdit() {
        return ElementInput.htmlHidden(this.getFieldName(), this.FieldValue);
    }

    /**
     * Sets the value for the field, only when the new id is the negated old id.
     *
     * @param nr  Number of wanted value line
     * @param value  Value of the row value
     */
    public void setItemValue( int nr, String value) {
        // update kun hvis id er det modsatte v√¶rdi
        int idOld = Parser.getInteger(super.getItemValue(nr));
        int idNew = Parser.getInteger(value);
        // Only a value equal to the negated stored id replaces it, for example stored -5 accepts
        // 5; any other value, including a repost of the same id, is ignored. Both 0 pass.
        if( idOld == (idNew * -1) ) {
            super.setItemValue( nr, value);
        }
    }


}
