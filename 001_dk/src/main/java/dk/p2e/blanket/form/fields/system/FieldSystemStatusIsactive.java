package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

/**
 * Same as adding IsActive, Locked as fields perse. Needed for unification when
 * generating help list lookup queries. Also adding the StatusID_lookup.IsActive
 * ensures that the table alias name - needed for help lookups queries - are
 * created in the lookup field modules. It solves the problem where join is used
 * for expressions - and resuse of alias names.
 */
public class FieldSystemStatusIsactive extends Field {

    /**
     * Virtual field exposing the current status's IsActive flag through the StatusID_lookup join
     * alias.
     */
    public FieldSystemStatusIsactive() {
        isValueVirtual = true;
        isValueSelect = false;
        isSearchable = true;
    }
    boolean isBeingEdited = false;

    @Override
    public void initialize(Command c, Security s) {
        if (c.itemEdit) {
            isBeingEdited = true;
        }
    }

    /**
     * When changing the status ensures always the latest IsActive settings using
     * the IsActive field from status table for the particular status set for
     * the duration of the transaction.
     *
     * @param tablename
     * @return
     */
    @Override
    public String getFieldDefinitionSQL(String tablename) {
        if (isBeingEdited) {
            // While editing, the flag is read from the status table by a subquery so the query does
            // not depend on the lookup alias during the change.
            return "(SELECT IsActive FROM " + DbNames.FORMSTATUS + " WHERE StatusID=" + tablename + ".StatusID)";
        } else {
            return "StatusID_lookup.IsActive";
        }
    }

}
