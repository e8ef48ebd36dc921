/*
 * Primary key of a task line; initialize sets the export command and icon used to export the task
 * to a card.
 */
package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.vGeneral;

public class FieldTaskPrimaryKey extends AbstractPrimaryKey {

    public void initialize(Command c, Security s) {
        // export via tekst - FÊrdig til kort
    ExportCommand = vGeneral.EXPORT_TASKITEM;
    ExportIcon = c.style.FieldExportToCard;
    }


}
