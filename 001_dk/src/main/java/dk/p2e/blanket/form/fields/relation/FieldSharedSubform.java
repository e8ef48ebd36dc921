package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.view.FormViewListSubform;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

/**
 * Displays a subform with link to create new rows
 * Use createType to configure the behaviour of showing a create link or button
 * <ul>
 * <li> 1. Create a link to create new record, labelled with the subform add text
 * <li> 3. Create a button to create new record; shown inline only when the subform list is empty
 * <li> Other values: create a link labelled with the create button text
 * </ul>
 */
public class FieldSharedSubform extends FieldSubformList {

  @Override
  public String renderItemEdit() {
    String subitemTable = renderItemShow();
    String createLink = "";
    // Needs both create permission on the subform and allowCreate on the field.
    if (s.createSolutions.allow(subformSagID) && allowCreate) {
      if (createType == CREATE_BUTTON) {
        String name = c.language.FieldSubformAddPrefix + " " + this.getDisplayName();
        String link;
        link = ElementCommand.getCreateFromSharedParentButton(name, subformSagID, subformFieldname, c.SagID, c.DataID);
        // Without display permission renderItemShow returns the permission-denied text. That
        // counts as non-empty, so the button goes to the shared button area.
        if (Parser.isEmpty(subitemTable)) {
          createLink = link;
        } else {
          c.getSharedContent().addButtonCode(link);
        }
      } else {
        // CREATE_TEXT uses the subform add text; any other non-button type uses ButtonCreate.
        String name = (createType == CREATE_TEXT ? c.language.FieldSubformAdd : c.style.ButtonCreate);
        createLink = ElementCommand.getCreateFromSharedParentLink(name, subformSagID, subformFieldname, c.SagID, c.DataID);
      }
    }
    return subitemTable + createLink;
  }

  @Override
  public String renderItemShow() {
    // Only show subform list if access
    if (s.displaySolutions.allow(subformSagID)) {
      Systemout.printsql("Subform output start");
      Command subCommand = CommandFactory.getListCommand(c, subformSagID);
      subCommand.flagInclude = true;
      subCommand.flagNoLinks = c.flagNoLinks;
      subCommand.setLimit("" + Policy.subformLinesDefault);
      if (hasSortOrder) {
        subCommand.setSortOrder(this.sortOrder, this.sortOrderDescending);
      }
      FormViewListSubform subForm = new FormViewListSubform(subCommand, s);
      // Lists subform rows whose subformFieldname points to the current SagID and DataID.
      String table = subForm.showSharedSubformList(subformFieldname, c.SagID, c.DataID, this.parameters).toString();
      Systemout.printsql("Subform output end");
      return table;
    } else {
      return c.language.ErrorPermissionDenied;
    }
  }

}
