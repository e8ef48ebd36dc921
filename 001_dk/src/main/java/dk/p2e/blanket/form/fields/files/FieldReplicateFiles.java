package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

// Denne klasse bruges til visning kun. Her kobles feltet til et andet
// fil-felt i en anden definition.
//
public class FieldReplicateFiles extends Field
{
    Security security;

    /**
     * This field only displays a value: it is never stored, searched, listed or quick-filtered.
     */
    public FieldReplicateFiles() {
        isValueSelect = false;
        isValueVirtual = true;
        isSearchable = false;
        isInLists = false;
        isQuickFilter = false;
        isTypeCalculated = true;
    }

    /* FieldConfig1:
       Navn på feltet i "hoved-skemaet" hvis værdi angiver DataID
       på posten i den anden definition.
    */

    /* FieldConfig2:
      Sæt denne til et syntaks
      <definition-navn>.<fil-felt>
      Så finder man filerne som er indsat i posten i den anden definition.
    */

    public void initialize(Command c, Security s) {
        security = s;
       super.initialize(c,s);
    }

    public String renderItemShow() {
        // FieldConfig2 must hold a dot, or remoteParts[1] throws.
        String[] remoteParts = FieldConfig2.split("\\.");
        String remoteSolutionName = remoteParts[0];
        String remoteFieldName = remoteParts[1];
        int rSagID = c.getDefinition(remoteSolutionName).FORMID;

        int rFieldID = c.cache.getFieldID(remoteSolutionName, remoteFieldName, c.getConnection());

        // Tag FieldValue fra feltet i FieldConfig1; er den ikke et tal,
        // brug dLookup...
        String parentFieldValue = c.fields.getElementByFieldName(FieldConfig1).FieldValue;
        int rDataID = Parser.getInteger(parentFieldValue);
        // The DataID is read from the database only when the value is non-empty but not a number;
        // an empty value yields 0 and nothing is rendered.
        if( rDataID == 0 && !Parser.isEmpty(parentFieldValue) ) {
            String table = DbNames.DATA_PREFIX + c.getDefinition().FORMSYSTEMNAME;
            String where = "DataID='"+c.DataID+"'";
            rDataID = DbConnection.dLookupInt(FieldConfig1, table, where, c.getConnection());
        }
        if( rDataID > 0 ) {
            // A FieldFiles is rendered for the remote record through an update command, so its
            // files are displayed in the context of that record.
            Command subCommand = CommandFactory.getUpdateCommand(c, rSagID, rDataID);
            FieldFiles rf = new FieldFiles();
            rf.FeltID = rFieldID;
            rf.c = subCommand;
            rf.initialize( subCommand, security );
            return rf.renderItemShow();
        } else {
            return "";
        }

    }

    public String renderItemEdit() {
        // Edit mode shows the same read-only list, so the remote files cannot be changed from
        // here.
        return renderItemShow();
    }
}
