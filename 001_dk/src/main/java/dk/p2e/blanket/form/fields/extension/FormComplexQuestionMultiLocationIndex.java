/*
 * Builds a colour-index table in Word XML for export, filled in as the value of this virtual
 * field. renderItemExport walks the form's heatmap multi-location questions and calls getIndexLine
 * for each one. Each call gives one table row: the question name, then one cell per location,
 * coloured by the chosen option. The first row also triggers getIndexHeader, which stores the
 * location titles in titles; headerLegend later reads them to print a numbered legend under the
 * table.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.extension.index.ComplexQuestionColorIndexBuilder;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;

import java.util.Vector;

/**
 * The value is virtual and the field is left out of selects, quick filters and lists.
 */
public class FormComplexQuestionMultiLocationIndex extends Field{

    public FormComplexQuestionMultiLocationIndex() {
        this.isValueVirtual = true;
        this.isValueSelect = false;
        this.isQuickFilter=false;
        this.isInLists = false;
    }

    /**
     * Only an export shows and edits this field; every other command hides it.
     */
    @Override
    public void initialize(Command c, Security s) {

        if (c.COMMAND != Command.COMMAND_EXPORT){
            this.showField = false;
            this.editField = false;
        } else {
            this.showField = true;
            this.editField = true;
        }

    }

    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        FieldCollection fc = c.fields;

        StringBuilder index = new StringBuilder();
        //kolonner er locationer
        for (int i = 0; i < fc.size() ; i++) {
            //Find questionfelt af type complexLocation
            Field f = (Field) fc.elementAt(i);
            // Only heatmap fields of the multi-location question type give a row; a failing row is
            // printed and skipped.
            if (f instanceof FieldComplexQuestionMultiLocation && f.isHeatmap){
                try {
                    FieldComplexQuestionMultiLocation ff = (FieldComplexQuestionMultiLocation) fc.elementAt(i);
                    index.append(getIndexLine(ff));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // With no heatmap rows the template value stays empty.
        String indexCode = "";

        //Kun hvis der er indhold bygges tabellen
        if (index.length() > 0){
            // The value is placed inside an open paragraph, so that paragraph is closed before the
            // table and a new one is opened after the legend.
            indexCode = "</w:t></w:r></w:p>"  //for at wrappe header til heatmap
                    +  "<w:tbl>"
                    + ComplexQuestionColorIndexBuilder.getCodeHeaderStyle(1)
                    + index.toString()
                    + "</w:tbl>"
                    + "<w:p><w:r><w:t>"  //for at wrappe footer til heatmap
                    + "</w:t></w:r></w:p>"
                    + headerLegend(titles)
                    + "<w:p><w:r><w:t>"  //for at wrappe footer til heatmap
                    ;
        }

        t.put(this.FieldName, indexCode);

    }

    /**
     * Looks up the colour of each location's chosen option, where an option value "3" with colour
     * "#FF0000" gives a cell filled "FF0000".
     */
    public String getIndexLine(FieldComplexQuestionMultiLocation f){
        StringBuilder line = new StringBuilder();
        Vector<String> values = f.getMultiLocation().getLocationValues(f.FieldName);
        System.out.println("Index line > values:" + values.size());
        QuestionChoiceList options = this.c.cache.getChoiceList(f.FeltID, getCategoryHandler(), this.c.getConnection());
        System.out.println("Index line > options:" + options.listSorted.size());

        // The header is produced once per instance, before the first data row.
        if (headerBuilt == false){
            line.append(getIndexHeader(f));
            headerBuilt = true;
        }

        String value = "";

        line.append( "<w:tr>");
        line.append( ComplexQuestionColorIndexBuilder.getCodeCellText(f.getDisplayName()));
        for (int i = 0; i < values.size(); i++) {

            // White stays in place whenever the value isn't an integer or has no matching option
            // or colour.
            String color = "FFFFFF"; //default white
            try {
                value = values.get(i);
                color = options.getOptionByID(Parser.getInteger(value)).ColorCode.replace("#","");
            } catch (Exception e){
                System.out.println("Error in value:" + value);
                e.printStackTrace();
            }

            line.append(ComplexQuestionColorIndexBuilder.getCodeCellColor(color));
        }
        line.append( "</w:tr>");
        return line.toString();
    }

    /**
     * Stops getIndexLine from writing the header again for later rows.
     */
    boolean headerBuilt = false;

    /** Saves the last header for reuse in table legend.  */
    Vector<String > titles;

    /**
    * @return the complete table header for the color index
    */
    public String getIndexHeader(FieldComplexQuestionMultiLocation f){
        StringBuilder line = new StringBuilder();

        // The location titles of the first heatmap question set the columns for every row.
        titles = f.getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
        // One label column plus one column for each location.
        line.append(ComplexQuestionColorIndexBuilder.getCodeHeader(titles.size()+1));
        line.append( "<w:tr>");
        line.append( ComplexQuestionColorIndexBuilder.getCodeCellText(this.DisplayName));
        for (int i = 0; i < titles.size(); i++) {
            // Columns are numbered from 1 and match the legend entries.
            line.append( ComplexQuestionColorIndexBuilder.getCodeCellText(""+(i+1)));
        }
        line.append( "</w:tr>");
        return line.toString();

    }

    /** @return the legend listing the numbered location titles */
    private String headerLegend(Vector<String> titles) {
        // Each title gets its own paragraph, for example "1) North".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < titles.size(); i++) {
            s.append("<w:p><w:r><w:t>");
            s.append((i + 1) + ") ").append(escapeXml(titles.get(i)));
            s.append("</w:t></w:r></w:p>");
        }
        return s.toString();
    }

    /** @return the text with XML special characters replaced by entities */
    private static String escapeXml(String text) {
        // A null text becomes the string "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
