/*
 * Builds a button that opens the list view of another definition, filtered by a long-join query on
 * a grandchild field with the value "subSelectField=DataID".
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ElementCommand;

public class FieldGrandChildSearch extends FieldButtonAction {

    public FieldGrandChildSearch() {
    }

    @Override
    public void initializeAction(Command c, Security s) {
        String grandChild;
        String parts[];
        Definition def;
        String queryValue;
        String subSelectField;
        // Two layouts are accepted: "Def.Child" in `FieldConfig1` with the sub-select field in
        // `FieldConfig2`, or the definition in `FieldConfig1`, the child in `FieldConfig2` and the
        // sub-select field in `FieldConfig3`. Only the first two dot-separated parts are read.
        if (FieldConfig1.contains(".")) {
            parts = FieldConfig1.split("\\.");
            def = c.getDefinition(parts[0]);
            grandChild = parts[1];
            subSelectField = FieldConfig2;
        } else {
            def = c.getDefinition(FieldConfig1);
            grandChild = FieldConfig2;
            subSelectField = FieldConfig3;
        }
        
        // For example, "Orders.Lines" with `FieldConfig2` "OrderID" and `DataID` 5 gives
        // `QUERY_FIELD_1`=Lines and `QUERY_VALUE_1`=OrderID=5.
        queryValue = subSelectField + "=" + c.DataID;
        
        StringBuilder url = new StringBuilder();
        url.append("main?command=list&SagID=").append(def.FORMID);
        url.append("&QUERY_FIELD_1=").append(grandChild);
        url.append("&QUERY_OPERATOR_1=").append(QueryPart.LONGJOIN);
        url.append("&QUERY_VALUE_1=").append(queryValue);
        url.append("&QUERY_NEW=1");
        String button = ElementCommand.wrapCodeunitButton(DisplayName, url.toString());
        addButtonCode(button);

    }
}
