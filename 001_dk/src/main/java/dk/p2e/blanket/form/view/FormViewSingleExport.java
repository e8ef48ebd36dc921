/*
 * Renders a record into a file template instead of HTML. showForm collects the data, gets the
 * template by the command's template ID, runs beforeRenderItem, fills the template field by field
 * and renders it to Policy.folderTemplateSave. The file reference is stored on the command, passed
 * to handleSaveFile and returned; any exception prints its trace and returns null.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.template.FileTemplateFactory;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

public class FormViewSingleExport extends FormViewSingle {

  AbstractTemplate exportTemplate;

  @Override
  public StringBuilder showForm(Command command, Security security, Hashtable parameters) {
    initialize(command, security, parameters);
    try {
      handleDataCollection(parameters);
      exportTemplate = FileTemplateFactory.getTemplate(command.getTemplateID());
      // Unlike the save and load views, this checks only formCodeunitActive, not
      // Policy.integrationInvokeCodeunit.
      if( formCodeunitActive )
        formCodeunit.beforeRenderItem();
      String fileRef = renderExportTemplate();
      command.setTemplateAttributes(exportTemplate, fileRef);
      StringBuilder fileReference = new StringBuilder(fileRef);
      handleSaveFile(fileReference);
      // A copy is taken after handleSaveFile, so any change it made to the builder is what gets
      // returned.
      return new StringBuilder(fileReference);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  protected String renderExportTemplate() throws Exception {
    renderFormFields();
    return exportTemplate.render(Policy.folderTemplateSave);
  }

  @Override
  protected void renderFormFields() {
    for( int i=0; i<fields.size(); i++ ) {
      Field field = (Field)fields.elementAt( i );
      try {
        if( field.showField && field.dependencyTest(!command.itemEdit) ) {
          try {
            field.renderItemExport(exportTemplate, false);
          } catch (Exception e) {
            exportTemplate.addEmpty(field.FieldName);
          }
        } else { 
          exportTemplate.addEmpty(field.FieldName);
        }
      } catch (Exception e) {
        try {
          exportTemplate.addEmpty(field.FieldName);
        } catch (Exception ee) {
          Systemout.println("ERROR IN >>> "+field.getDisplayName());
        }
        EventHandler.addEventSolutionFieldError(command, field, e, security.getUserID());
      }
    }
  }

}
