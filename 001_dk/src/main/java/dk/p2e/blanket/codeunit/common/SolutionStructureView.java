/*
 * Returns an HTML tree of the solution named by the SagID request parameter, built by
 * FormCollectionPrinter on the command's connection.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.builder.persist.FormCollectionPrinter;
import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class SolutionStructureView extends CodeunitPagecontent  {
  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    int SagID = Parser.getInteger(parameters.get(HttpNames.REF_SAGID));

    // A SagID of 0 returns a prompt instead of a tree.
    if (SagID == 0)
      return "Please specify SagID as parameter";

    FormCollectionPrinter fcp = new FormCollectionPrinter();
    return fcp.getTreeHtml(SagID, command.getConnection()).toString();
  }
}
