package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.template.FileTemplateFactory;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Export of all records of the list (no paging). Without a template ID the list table is the
 * output (a spreadsheet with format=xls); with one, the rows fill a table in the file template
 * (key: the form system name, plus the text RecordCount) and the rendered file is returned.
 */
public class FormViewListExport extends FormViewList {

    AbstractTemplate exportTemplate;

    public FormViewListExport(Command _command, Security _security) {
        super(_command, _security);
    }

    @Override
    public StringBuilder showList(Hashtable parameters) {
        // Without a template ID, export is the ordinary list output.
        if (!command.hasTemplateID()) return super.showList(parameters);
        try {
            // The template must be set before super.showList runs, because renderDataTable checks
            // it to decide between the HTML table and the template table.
            exportTemplate = FileTemplateFactory.getTemplate(command.getTemplateID());
            // Fields render their plain export values, and no page parts are built around them.
            command.flagExport = true;
            command.flagNoLinks = true;
            StringBuilder page = super.showList(parameters);
            // A refusal or a failed list query gives the list's page, not an empty file
            if (!fields.anyFieldsLoaded || queryError != null) {
                command.flagExport = false;
                command.flagNoLinks = false;
                // A failed query gives the error page, while a refusal gives the page the list
                // built.
                return queryError == null ? page : getErrorPage(queryError, command.language.ErrorListCollectData);
            }
            // datasetLength is the number of records the list query returned.
            exportTemplate.addText("RecordCount", "" + datasetLength);
            String fileRef = exportTemplate.render(Policy.folderTemplateSave);
            command.setTemplateAttributes(exportTemplate, fileRef);
            // The caller receives the rendered file reference instead of page HTML.
            return new StringBuilder(fileRef);
        } catch (Exception e) {
            command.flagExport = false;
            command.flagNoLinks = false;
            return handleException(e, command.language.ErrorListCollectData);
        }
    }

    Exception queryError;

    @Override
    protected void handleQueryError(Exception e) {
        super.handleQueryError(e);
        queryError = e;
    }

    /** All records are on one page. */
    @Override
    public String buildPagerBar() {
        return "";
    }

    @Override
    protected StringBuilder renderDataTable() {
        if (exportTemplate == null) return super.renderDataTable();
        List<Field> columns = new ArrayList<>();
        // Only columns that are both shown and listed are exported, in field order.
        for (int col = 0; col < fields.size(); col++) {
            Field field = (Field) fields.get(col);
            if (field.showField && field.isInLists && field.listField) columns.add(field);
        }
        // Field 0 is the DataID column, and its value count gives the number of rows. Row 0 of
        // cells holds the headings, so 3 records and 4 columns give a 4 by 4 array.
        Field idColumn = (Field) fields.get(0);
        int rows = idColumn.getNumberOfValueLines();
        String[][] cells = new String[rows + 1][columns.size()];
        for (int col = 0; col < columns.size(); col++) {
            Field field = columns.get(col);
            // System fields are headed by their field name, other fields by their display name.
            cells[0][col] = field.isSystem ? field.FieldName : field.getDisplayName();
        }
        for (int row = 0; row < rows; row++) {
            // DataID and listRowNumber point at the current record while its cells render. DataID
            // is set back to 0 afterwards.
            command.DataID = Parser.getInteger(idColumn.getItemValue(row));
            command.listRowNumber = row;
            for (int col = 0; col < columns.size(); col++) {
                cells[row + 1][col] = columns.get(col).renderTableItem(row);
            }
        }
        command.DataID = 0;
        try {
            exportTemplate.addTable(formProperties.FORMSYSTEMNAME, cells);
        } catch (Exception e) {
            // Reported by showList.
            throw new IllegalStateException(e);
        }
        // The rows now live in the template, so the page body stays empty.
        return new StringBuilder();
    }
}
