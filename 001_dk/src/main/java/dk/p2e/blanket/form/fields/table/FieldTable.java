package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SynchronizeFormTable;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.blanket.form.view.FormTable;
import dk.p2e.blanket.form.view.denormalize.TableExportDenormalizedHelper;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.html.table.TableObject;
import dk.p2e.html.table.TableTransformer;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;
import dk.p2e.util.XmlHelper;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A form field whose value is a whole sub-table of lines, parsed into a FormTable when an item is
 * edited; it has no single line value of its own.
 */
public class FieldTable extends Field {

    boolean allowNewLines = true;
    boolean allowButtons = true;
    boolean displayHistory = false;

    String tableHeader = "";
    String tableFooter = "";

    /**
     * parsed xml for the form
     */
    FormTable table;
    boolean isLoaded = false;

    public static String OPTION_DisableCreate = "DisableCreate";    // disable create of new records in edit mode
    public static String OPTION_DisableHistory = "DisableHistory";

    public FieldTable() {
        isSearchable = true;
        isValueUpdateTable = true;
        isValueUpdateField = false;

        isValueSelect = false;

        isInLists = true;
    }

    /**
     * Xml parsning af en undertabel foregËr ved initialize.
     * Somme tider modtages to gange initialize, "hasBeenUpdated" - husker at den allerede er parsed.
     */
    public void initialize(Command c, Security s) {

        if (c.listMode == false) {
            // indlæs / parse table xml - ved item edit
            if (isLoaded == false || hasBeenUpdated == true) {

                displayHistory = !Parser.doesContain(this.FieldConfig3, OPTION_DisableHistory);

                // disable create of new records
                if (Parser.doesContain(this.FieldConfig3, OPTION_DisableCreate)) {
                    // Once cleared here, allowNewLines stays false for the life of this field
                    // object, even if the option is later removed.
                    allowNewLines = false;
                }

                table = new FormTable();
                table.showTable(c, s, this.FeltID, this.FieldName, c.getConnection(), allowNewLines, displayHistory);
                isLoaded = true;
            }
        } 
        
        // Edit pages with a sub-table need the client-side table script.
        if (c.itemEdit) c.requireScriptTableHandler = true;
        
        // Kept for getFieldNameDisplay, which has no Security parameter of its own.
        this.s = s;

    }

    Security s = null;
    TableExportDenormalizedHelper denormalizedHelper = null;

    /**
     * xml parsning - list der bygger title + fields til rÂdataene
     */
    public String getFieldNameDisplay() {

        // Only when list children are requested is the denormalized helper built; renderItemList
        // reuses this same helper, so the header must be rendered before the lines.
        if (c.listGetChildren) {
            try {
                denormalizedHelper = new TableExportDenormalizedHelper();
                // The first field of the parent collection is assumed to hold the parent record
                // id.
                denormalizedHelper.showTable(c, s, this.FeltID, this.FieldName, (Field)c.fields.get(0) );
                return denormalizedHelper.getHeaderDenormalized();
            } catch (Exception e) {
            }
        }
        // Any failure falls back to the plain field name.
        return super.getFieldNameDisplay();

    }

    /**
     * rendering under list - data som er n-k i denne undertabel
     */
    public String renderItemList() {

        if (c.listGetChildren) {
            try {
                // getLinesDenormalized skal bruge DataID - istedet for tableID
                int currentDataID = Parser.getInteger( ((Field)c.fields.get(0)).getItemValue( c.listRowNumber ));
                // If denormalizedHelper was never built, the exception is swallowed and an empty cell is
                // returned.
                return denormalizedHelper.getLinesDenormalized( currentDataID );
            } catch (Exception e) {
            }
        }

        return "";
    }

    /**
     * rendering under export - data som er n-k i denne undertabel
     */
    public String renderItemExport() {
        return renderItemList(); // loades allerede sammen med renderItemList
    }

    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {

        FieldCollection fields = table.tablefields;
        StringBuilder s = new StringBuilder();

        s.append("<table>");

        // hvis overskift
        int startCol = 0, removeLastCol = 1;
        // skip sidste kolonne
        s.append("<tr>");
        // The last column is never exported; with removeLastCol = 1 and 5 fields, columns 0 to 3
        // are written.
        for (int i = startCol; i < fields.size() - removeLastCol; i++) {

            Field field = (Field) fields.elementAt(i);
            String output = "";
            if (field.showField == false) {
                output = "";
            } else {
                output = field.getDisplayName();
            }
            s.append("<th>").append(output).append("</th>");
        }
        s.append("</tr>");

        // antal linjer
        int numberOfLines = ((Field) fields.elementAt(1)).getNumberOfValueLines();

        // skriv kolonne indhold for hver linje
        for (int linjeNr = 0; linjeNr < numberOfLines; linjeNr++) {

            // nyt rÊkke
            s.append("<tr>");

            // skip sidste kolonne
            for (int i = startCol; i < fields.size() - removeLastCol; i++) {


                try {
                    Field field = (Field) fields.elementAt(i);
                    String output = "";
                    if (field.showField == false) {
                        output = "";
                    } else {
                        output =  field.getItemValue(linjeNr);
                    }
                    if (output == null) {
                        output = "";
                    }

                    // skriv kolonne
                    s.append("<td>").append(output).append("</td>");
                } catch (Exception e) {
                    // skip fejl - skriv tom kolonne
                    s.append("<td></td>");
                }
            }

            // afslutte rÊkke
            s.append("</tr>");
        }

        s.append("</table>");
        
                // The HTML just built is converted to a string matrix for the template.
                TableObject tt = TableTransformer.transfromTableContent( s.toString() );
                
        String[][] table = tt.getDoubleArray();
        t.addTable(this.FieldName, table);
    }

    // ** renderItemSearch **

    public String renderItemSearchTitle(int i) {
        return getDisplayName()
                + ElementInput.htmlHidden(HttpNames.QUERY_FIELD_PREFIX + i, this.FieldName);
    }

    public String renderItemSearchOperator(int i) {
        return "";
    }

    public String renderItemSearchField(int i) {
        return "";
    }

    /*********************************************************
    /* Format by record
    /**********************************************************/

    /**
     * DatavÊrdi som parameter tekst - en tabel har ingen enkelt linjevÊrdi.
     */
    public String getItemValue( int nr) {
        return "";
    }

    public String parseXml() {
        return XmlHelper.wrapRawXML(this.FieldName, table.parseXml());
    }

    /**
     * 
     * Render
     */
    public void parseTemplateForItem(Security s, TemplateParser output) {
        
        // Ensures the table model exists before rendering.
        doInitialize(c, s);
    
        boolean suppresNewLine = false;

        // ShowTask
        if (editField == false) {
            // In show mode new lines and buttons are turned off on this object; suppresNewLine
            // tells the renderer to drop the blank entry line.
            if( allowNewLines) {
                suppresNewLine = true;
                allowNewLines = false;
            }
            allowButtons = false;
        }
        
        try {
            // parse via table FormTable.tablefields (FieldCollection)
            table.renderTable( suppresNewLine);
            
                output.parseTable(table.tablefields, this.FieldName, this.getDisplayName(), c, PageID, allowNewLines, allowButtons, tableHeader, tableFooter);
            
        } catch (Exception e) {
            String error = e.getMessage();

            // skriv hele stacktracen
            if (error != null) {
                // "No data found" is an expected empty result and is not logged.
                if (!error.equals("No data found")) {
                    EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Table rendering failed", this, e);
                }
            } else {
                e.printStackTrace();
            }

            // fallback, sæt til an tomt ramme element
            this.output = tableHeader + tableFooter;
            output.parseField(this, true);

        }
    }

    /**
     * flag som angiver om undertabel " formelementer bliver pærserede igennem.
     * Pðkrðvet alt efter om tabellen bliver vist i edit eller show.
     */
    public boolean hasBeenUpdated = false;

    public int updateValuesFromParameter(Hashtable values) {
        int errors = 0;

        // Set before the update so the parent always visits this field; cleared later if no SQL
        // results.
        this.needsDatabaseUpdate = true;

        try {
            errors = table.updateFormValues(values);
            // flaget for undertabel
            if (errors > 0) {
                this.hasErrors = true;
            } else {
                // Marks the table for reparse on the next initialize; not set when errors exist,
                // so the parsed state with errors is kept.
                hasBeenUpdated = true;
            }
            return errors;
        } catch (Exception ex) {

            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Line update failed", this, ex);
            // An exception counts as one error.
            return 1;
        }
    }

    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {

        try {
            Vector updates = table.getSqlUpdateDatabaseRecordList(s, c);

            // ingen opdateringer - ingen database update
            if (updates.size() == 0) {
                // No statements means the parent skips the database update for this field.
                needsDatabaseUpdate = false;
            }
            return updates;
        } catch (Exception ex) {
            ex.printStackTrace();
            needsDatabaseUpdate = false;
            return new Vector();
        }
    }


    // hvilken tabel skal efter krÊves
    public String executeFieldDefinitionCreate() throws SQLException {
        // Create and update both resynchronize the same line table for this field.
        SynchronizeFormTable fieldtable = new SynchronizeFormTable();
        return fieldtable.changeTable( c, this.FeltID, this.FieldName );
    }
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
        SynchronizeFormTable fieldtable = new SynchronizeFormTable();
        return fieldtable.changeTable( c, this.FeltID, this.FieldName );
    }
}
