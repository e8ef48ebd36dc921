/*
 * Task list shown inside a record as a sub-table, whose own value stores the number of open tasks.
 * initialize builds the columns and a FormTableTask model when display is allowed and the model is
 * missing or was just updated. parseTemplateForItem may first auto-create tasks from the lookup
 * named in FieldConfig2, rebuilding the model, and then renders through FieldTable.
 * updateValuesFromParameter lets FieldTable apply the posted lines, then recounts open tasks to
 * decide whether the parent value changes. The field-definition methods also try to create the
 * task table.
 */
package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.TaskBuilder;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.blanket.form.view.FormTableTask;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class FieldTask extends FieldTable {

    /**
     * These option names are matched as substrings of FieldConfig3, so several can be combined
     * there. The create option's text is "AllwaysCreate", not the constant's name.
     */
    public static String OPTION_HideExport = "HideExport";
    public static String OPTION_HidePrint = "HidePrint";
    public static String OPTION_NoTitleEdit = "NoTitleEdit";
    public static String OPTION_AjaxLookups = "AjaxLookups";
    public static String OPTION_UseDeadline = "UseDeadline";
    public static String OPTION_UseComment = "UseComment";
    public static String OPTION_CreateAllways = "AllwaysCreate";
    
    /**
     * Columns of the task sub-table, rebuilt by createFieldCollection and handed to the model;
     * updateValuesFromParameter reads posted status and title values from it.
     */
    FieldCollection tablefields;

    public FieldTask() {
        isValueUpdateField = true;
        isInLists = true;
        isSearchable = true;
        isComparable = true;
        
        isValueSelect = true;
    }

    /**
     * Always false in list mode. Otherwise the table is hidden only for export output when
     * HideExport is set, or when flagNoLinks is on and HidePrint is set.
     */
    public boolean allowDisplay() {
        
        if(c.listMode) return false; // ikke i list mode
        
        if (Parser.isEmpty(FieldConfig3)) {
            return true;
        }
        if (c.flagExport && FieldConfig3.contains(OPTION_HideExport)) 
            return false;
        if (c.flagNoLinks && FieldConfig3.contains(OPTION_HidePrint)) 
            return false;
        
        return true;
    }
    
    public void initialize(Command c, Security s) {

        // Task tables render without line buttons in every mode.
        allowButtons = false;

        // The model is rebuilt after an error-free update set hasBeenUpdated, so the table
        // reflects the posted lines; isLoaded alone stops repeated rebuilds.
        if (allowDisplay() && ( isLoaded == false || hasBeenUpdated == true)) {
            
            displayHistory = !Parser.doesContain(FieldConfig3, OPTION_DisableHistory);
            
            // disable create of new records
            if (Parser.doesContain(FieldConfig3, OPTION_DisableCreate)) {
                allowNewLines = false;
            }
            
            createTaskTable(s);
        }
        
        if (c.itemEdit) c.requireScriptTableHandler = true;
    }
    
    /**
     * The columns are built first so setFieldCollection receives them before showTable runs.
     * isLoaded then marks the model as present.
     */
    private void createTaskTable(Security s) {
            
        createFieldCollection();
            
        table = new FormTableTask();
        table.setFieldCollection(tablefields);
        table.showTable(c, s, this.FeltID, this.FieldName, c.getConnection(), allowNewLines, displayHistory);
        isLoaded = true;
    }
    
    /**
     * Auto-creation runs only in item edit, when FieldConfig2 is set and either the stored count
     * parses to 0 or AllwaysCreate is configured. It also needs zero AutoCreated=1 rows for this
     * record and field, so a second edit does not create the tasks again.
     */
    public void parseTemplateForItem(Security s, TemplateParser output)  {
        
        // opdater hoveddata med auto-oprettede tasks
        if(c.itemEdit) 
        if( Parser.isEmpty(FieldConfig2) == false  // lookup tabel eksisterer
        && ( Parser.getInteger(FieldValue) == 0 || Parser.doesContain(FieldConfig3, OPTION_CreateAllways) ) // FieldValue = antal tasks open (ikke sat)
            ) {
            // hentet antal af eksisterende tasks
              int tasksExisting = DbConnection.dLookupInt(
                "COUNT(ID)",
                c.tablename + DbNames.TASKLIST_POSTFIX,
                "DataID="+c.DataID +" AND FeltID="+FeltID + " AND AutoCreated=1",
                c.getConnection()
              );
              if (tasksExisting == 0) {
                    // The result of createTasks becomes FieldValue, and the model is rebuilt so
                    // the rendered table includes the new rows.
                    FieldValue = ""+ TaskBuilder.createTasks( FieldConfig2, c.DataID, c.tablename, this.FeltID, this.FieldName, c.getConnection());
                    // opdater table model - med nyoprettede tasks
                    createTaskTable(s);
                    } // if created
            } // lookup tabel and legal config
        // FieldTable does the rendering and also turns off new lines and buttons when the field is
        // not editable.
        super.parseTemplateForItem(s, output);
    }
    
    public void createFieldCollection() {
        tablefields = new FieldCollection();
        
        Field field = null;
        
        // The hidden ID column is left out for export and no-links output, so column positions
        // shift in those modes.
        if (c.flagNoLinks == false && c.itemExportFile == false) { // ikke ved export
            field = Factory.SystemFieldFactory(c, "&nbsp;", "ID", Factory.FIELDTYPE_TASK_PRIMARYKEY);
            tablefields.add(field);
        }
        
        field = Factory.TaskFieldFactory(c, c.language.TaskTitle, "TaskTitle", Factory.FIELDTYPE_TEXT, this.editField);
        tablefields.add(field);
        
            // NoTitleEdit makes only the title column read-only, because field still refers to it
            // here.
            if (Parser.doesContain(FieldConfig3, OPTION_NoTitleEdit)) {
                field.editField = false;
            }
        
        if(Parser.doesContain(FieldConfig3, OPTION_UseComment)) {
            field = Factory.TaskFieldFactory(c, c.language.TaskNotes, "TaskComment", Factory.FIELDTYPE_TEXTLONG, this.editField);
            tablefields.add(field);
        }
        
        // A solver column appears only when FieldConfig1 is set, and that value passes on to the
        // user field. AjaxLookups sets the user field's FieldConfig3 to "1" to request
        // autocomplete.
        if(Parser.isEmpty(FieldConfig1) == false) { 
        field = Factory.TaskFieldFactory(c, c.language.TaskSolveBy, "TaskSolveBy", Factory.FIELDTYPE_USER, this.editField);
        tablefields.add(field);
        
            field.FieldConfig1 = this.FieldConfig1; // videregiv config1 til formfelt
        
        // configuration: FieldConfig3 / selektstype
                //  == '1' betyder anvend autocomplete
        if (Parser.doesContain(FieldConfig3, OPTION_AjaxLookups)) {
                field.FieldConfig3 = "1";
            } // FieldConfig3 == '1'        
        } // if config1 is specified
        
        if (Parser.doesContain(FieldConfig3, OPTION_UseDeadline)) {
        field = Factory.TaskFieldFactory(c, c.language.TaskSolveAt, "TaskSolveAt", Factory.FIELDTYPE_DATE, this.editField);
        tablefields.add(field);
        }
        
        // Status is always added, and updateValuesFromParameter looks it up by name rather than by
        // position.
        field = Factory.TaskFieldFactory(c, c.language.TaskStatus, "TaskStatus", Factory.FIELDTYPE_TASK_STATUS, this.editField);
        tablefields.add(field);
    }

    /**
     * Modify update from table - field values
     * @param values HTTP input method & http post form fields
     */
    public int updateValuesFromParameter(Hashtable values) {

        // The old open count is compared at the end to decide whether FieldValue changes.
        int openTasksOld = Parser.getInteger(FieldValue);
        int openTasksNew = 0;
        
        int updateResult = super.updateValuesFromParameter(values);
        
        // Counting happens only when every posted line passed, so a failed update leaves
        // FieldValue unchanged.
        if (updateResult == 0) {
            
            // count number of open tasks (status below 'Completed')
            Field taskStatus = tablefields.getElementByFieldName("TaskStatus");
            int taskCount = taskStatus.getNumberOfValueLines();
            for (int i = 0; i < taskCount; i++) {
                int itemStatus = Parser.getInteger(taskStatus.getItemValue(i));
                // Codes 0 (new) and 1 (in progress) count as open; 2 and 3 do not.
                if (itemStatus < 2) {
                    openTasksNew++;
                }
            }
            
            // correct the count of open tasks if last task line is empty and not created
            if (taskCount >= 1) {
                Field taskTitle = tablefields.getElementByFieldName("TaskTitle");
                String lastTaskName = taskTitle.getItemValue(taskCount - 1);
                // A trailing line with an empty title is not a task but still counted. Example:
                // statuses 0,1,2,0 give 3 open; with an empty last title the result is 2.
                if (Parser.isEmpty(lastTaskName)) {
                    openTasksNew--;
                }
            }
        } // updateResult == 0
        // transit update of field values in parent update                
        if (updateResult == 0 && openTasksNew != openTasksOld) {
            // Only a changed count is written back, e.g. old 3 and new 2 stores "2" and requests a
            // database update.
            this.FieldValue = "" + openTasksNew;
            this.needsDatabaseUpdate = true;
        } // update existed required
        
        return updateResult;
    }
    
    /**
     * List cells show the stored count followed by the open-status label.
     */
    public String renderItemList() {
        if (Parser.isEmpty(FieldValue)) return "";
        return FieldValue + " "+c.language.TaskStatusOpen;
    }
    
    
    private void createRelatedTable(String datatablename, Connection conn) throws SQLException {
        
        // A SQLException here is caught and discarded, so the definition change goes on whether or
        // not the task table was created.
        try {
            DbStructure.executeCreateTableTask(datatablename, conn);
        } catch(SQLException ex) {
            String error = datatablename +" for "+ c.tablename + " not created";
        }
    }
    
    // hvilken tabel skal efter krÊves
    public String executeFieldDefinitionCreate() throws SQLException {

        createRelatedTable(c.tablename, c.getConnection() );
        // Unlike FieldTable, this keeps a plain value column for the open count instead of
        // synchronising a sub-table definition.
        return super.executeFieldDefinitionCreateTableValue();
    }

    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {

        createRelatedTable(c.tablename, c.getConnection() );
        return super.executeFieldDefinitionUpdateTableValue( fieldDefinition);
    }
    
}
