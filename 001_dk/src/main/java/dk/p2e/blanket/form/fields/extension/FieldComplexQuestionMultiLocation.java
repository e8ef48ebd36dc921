/*
 * Question field answered once per location row. Its values live in the multi-location data that
 * MultiLocationHandler gives for the command, under this field's name, with a parallel title
 * column that gives each row's heading. Editing renders one inherited select per row under the
 * proxy name orgFieldName_i, swapping FieldName and FieldValue as it goes.
 * updateValuesFromParameter reads those proxies back, records changes in the location data and
 * stores the sum of the chosen scores as the field's own value. Database writes come from the
 * location data's row updates, and column definitions are pointed at the location table;
 * initialize must run first so orgFieldName is set.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.StylingDOCX;
import dk.p2e.util.Parser;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FieldComplexQuestionMultiLocation extends FieldComplexQuestion {

    /**
     * Captured in initialize; renderItemEdit changes FieldName per row and restores it from here,
     * and proxy names are built from it.
     */
    String orgFieldName = null;
    static final String headerTagA = "<br/><strong>";
    static final String headerTagZ = "</strong>";

    public FieldComplexQuestionMultiLocation() {
        super();
        isValueUpdateField = false;
        isValueUpdateTable = true;
        isValueSelect = false;
    }

    /**
     * Dependency checks always pass, for the whole field and for any single line.
     */
    @Override
	public boolean dependencyTest(boolean serverCheck) {
        return true;
    }

    @Override
    public boolean dependencyTest(boolean serverCheck, int lineNr) {
        return true;
    }



    @Override
	public void initialize(Command c, Security s) {
        super.initialize(c, s);
        // Set after the inherited initialization, and the field name is registered with the
        // location data before any value is read.
        this.isValueUpdateTable = true;
        orgFieldName = FieldName;
        getMultiLocation().registerFieldName(FieldName);
    }

    @Override
    public String getFieldValue() {
        getMultiLocation().registerFieldName(MultiLocationHandler.getLocationTitleName()); //Ensures that the mandatory column for multilocation is included.
        StringBuilder out = new StringBuilder();
        Vector titles = getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
        Vector values = getMultiLocation().getLocationValues(FieldName);
        // Rows are paired by index, values[i] under titles[i]; a row with no matching choice
        // prints an empty answer, e.g. "<p>Hall: </p>".
        for (int i = 0; i<values.size(); i++) {
            String header = (String)titles.get(i);
            QuestionChoiceItem option = options.getOptionByID(Parser.getInteger(values.get(i)));
            out.append("<p>").append(escapeHtml(header)).append(": ").append(option == null ? "" : escapeHtml(option.Choice)).append("</p>");
        }
        out.append("<br>");
        return out.toString();
    }

    @Override
    public String renderItemShow() {
        StringBuilder out = new StringBuilder();
        if (getHelpText() != null)
            out.append("<p>" + getHelpText() + "</p>");
        Vector titles = getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
        Vector values = getMultiLocation().getLocationValues(FieldName);
        for (int i = 0; i<values.size(); i++) {
            String header = (String)titles.get(i);
            out.append("<br/><strong>").append(escapeHtml(header)).append("</strong>");
            // FieldValue is overwritten for each row and keeps the last row's value after the
            // loop.
            FieldValue = (String) values.get(i);
            out.append(this.lineRenderItemShow());
        }
        return out.toString();
    }
    public String lineRenderItemShow() {
        // Rows store ChoiceIDs, so the lookup is by ID, unlike the parent's show view, which
        // matches by value.
        QuestionChoiceItem i = options.getOptionByID(Parser.getInteger(FieldValue));
        if (i == null)
            return "";
        StringBuilder out = new StringBuilder();
        out.append("<p>");
        if (i.ImageURL != null) {
            out.append("<img src='" + i.ImageURL + "' alt=''/> ");
        } else if (i.ColorCode != null) {
            out.append("<span style=\"background:" + i.ColorCode + "; padding-left: 32px; margin-right: 5px; display:inline;\"></span> ");
        }
        out.append(escapeHtml(i.Choice));
        out.append("</p>");
        if (i.Answer != null) {
            out.append("<p>").append(c.language.QuestionResponse).append("</p>")
              .append("<p><i>" + i.Answer.replaceAll("\n", "<br/>") + "</i></p>");
        }
        return out.toString();
    }


    @Override
    public String renderItemEdit() {
        StringBuilder s = new StringBuilder();
        Vector titles = getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
        Vector values = getMultiLocation().getLocationValues(FieldName);
        String header;
        for (int i = 0; i<values.size(); i++) {
            header = (String)titles.get(i);
            // Switches to row i's proxy name and value so the inherited edit and validation code
            // render this row; FieldName is restored after the loop, but FieldValue keeps the last
            // row's value.
            FieldName = getProxyFieldName(i);
            this.FieldValue = (String)values.get(i);
            // The inherited edit calls buildCategories for each row; the override below fills the
            // choice lists only the first time.
            String element = super.renderItemEdit();
            String validate = super.getValidateCode();
            // Adds the row suffix to each dependency name in the validation script, e.g. Q2
            // becomes Q2_3 for row 3; every occurrence of the text is replaced.
            for (int ii = 0; ii<dependFields.size(); ii++)
                validate = validate.replace(dependFields.get(ii), dependFields.get(ii) + "_" + i);//TODO Do this elsewhere?
            s.append("<p id='VB_" + getFieldName() + "'>")
              .append("<br/><strong>").append(escapeHtml(header)).append("</strong>")
              .append(element).append("<p/>")
              .append(validate);
        }
        FieldName = orgFieldName; //Restore the original field name.
        this.validator.anyActions = false; //Disable onblurs
        s.append(ElementInput.htmlHidden(HttpNames.DATA_PREFIX + FieldName, "0")); //DATA_ stops clearing of value.

        return s.toString();
    }

    /**
     * Names collected through addDependant, so renderItemEdit can add the row suffix to them.
     */
    Vector<String> dependFields = new Vector<>();
    @Override
    public void addDependant(String name, int operator, String value) {
        dependFields.add(name);
        super.addDependant(name, operator, value);
    }

    /**
     * Makes buildCategories fill keys and elements only once per instance, though renderItemEdit
     * renders the inherited edit once for each row.
     */
    boolean categoriesOk = false;
    @Override
    protected void buildCategories() {
        if (!categoriesOk) {
            super.buildCategories();
            categoriesOk = true;
        }
    }

    @Override
    public String renderItemList() {
        // A list cell is the heatmap cell; renderHeatmapCell never reads its itemNumber argument.
        return renderHeatmapCell(0);
    }

    /**
     * When false, only the bare <td> cells are emitted, so a caller can put them in its own row.
     */
    public boolean renderNestedCell = true;

    @Override
    public String renderHeatmapCell(int itemNumber) {
        // Reads the rows for the current record c.DataID, while the other methods read by field
        // name alone.
        Vector<String> values = getMultiLocation().getLocationValues(c.DataID, FieldName);
        StringBuilder out = new StringBuilder();
        if (renderNestedCell) {
            // Only the heat command wraps the nested table in a cell of its own.
            if (c.COMMAND == Command.COMMAND_HEAT)
                out.append("<td style='padding: 0px;'>");
            out.append("<table><tr>");
        }
        QuestionChoiceItem i;
        for (int ii = 0; ii<values.size(); ii++) { //Cells
            i = options.getOptionByID(Parser.getInteger(values.get(ii)));
            // Rows with no matching choice get no cell, so there can be fewer cells than rows.
            if (i == null)
                continue;
            out.append("<td style='background-color: ").append(i.ColorCode).append(" !important; background: none;'>")
                    .append("<img src='icons/menu/bullet_white.png' alt='' title='").append(escapeHtml(i.Choice)).append("'/>") //TODO: Størrelse af bullet.
                    .append("</td>");
        }
        if (renderNestedCell) {
            out.append("</tr></table>");
            if (c.COMMAND == Command.COMMAND_HEAT)
                out.append("</td>");
        }
        return out.toString();
    }

    /**
     * Rebuilt on each export, so the configured ExportHeaderFontSize, 28 by default, is read again
     * every time.
     */
    StylingDOCX headerStyle = null;
    private void initializeHeaderStyle() {
        headerStyle = new StylingDOCX();
        headerStyle.bold = true;
        headerStyle.size = Parser.getInteger(c.getConfigurationValue("ExportHeaderFontSize", "28"));
    }

    /**
     * Fixed glyph width percentage for exported choice images.
     */
    int iconSizing = 3;
    @Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        this.initializeHeaderStyle();
        t.addTextFreeform(FieldName, getDisplayName() + "\n", headerStyle.toString());
        t.addText(FieldName,getHelpText());
        t.addText(FieldName,"\n");
        t.addText(FieldName,"\n");
        
        Vector titles = getMultiLocation().getLocationValues(MultiLocationHandler.getLocationTitleName());
        Vector values = getMultiLocation().getLocationValues(FieldName);
        String header;
        for (int ii = 0; ii<values.size(); ii++) {
            header = (String)titles.get(ii);
            t.addTextStyled(FieldName, header, 1);
            t.addText(FieldName,"\n");
            // FieldValue is overwritten for each row and keeps the last row's value after export.
            this.FieldValue = (String)values.get(ii);

            QuestionChoiceItem i = options.getOptionByID(Parser.getInteger(FieldValue));
            if (i != null) {

            // With an image, the picture comes first, then the styled choice label and the choice;
            // a failing image load is printed and the text still follows.
            if (i.ImageURL != null) {
                try {
                    t.addText(FieldName,"\n");
                    byte[] glyph = ServerRessources.getCache(true).getBytesLocal(i.ImageURL);
                    t.addPictureInline(FieldName, glyph, iconSizing);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                t.addTextStyled(FieldName, " " + c.language.QuestionChoice, 1);
                t.addText(FieldName, " " + i.Choice + "\n");
            } else {
                t.addText(FieldName, " \n");
                t.addTextStyled(FieldName, c.language.QuestionChoice  + " ", 1);
                t.addText(FieldName, i.Choice + "\n");
            }
            // The answer text, when present, follows the choice under the styled response label.
            if (i.Answer != null) {
                t.addText(FieldName, "\n");
                t.addTextStyled(FieldName, c.language.QuestionResponse  + " ", 1);
                t.addText(FieldName, "\n" + i.Answer + "\n");
            }
        }
            // A blank line follows every row, whether or not its value matched a choice.
            t.addText(FieldName, "\n");
        }



    }


    @Override
    public String getColorForIndex() {
        // Returns the configured default color, "#CCCCCC" unless set, not a per-answer color.
        return c.getConfigurationValue("wordIndexDefaultColor","#CCCCCC");
    }

    @Override
    protected boolean validateValue(String newValue) {
        // Every submitted value is accepted.
        return true;
    }
    @Override
    public boolean hasFieldValue() {
        Vector values = getMultiLocation().getLocationValues(FieldName);
        for (int i = 0; i<values.size(); i++)
            if (Parser.isEmpty((String)values.get(i)))
                return false;
        return true;
    }
    @Override
    public int updateValuesFromParameter(Hashtable values) {
        try {

            String valueNew, valueOld;
            // Sum of the ScoreValue of every submitted choice, unchanged ones included; e.g.
            // scores 2, 0 and 3 give FieldValue "5.0".
            Double valuesSum = 0.0;
            QuestionChoiceItem scoreItem;
            Vector valuesOld = getMultiLocation().getLocationValues(FieldName);
            for (int i = 0; i<valuesOld.size(); i++) { //Loops line elements.
                // Row i is posted under the same proxy name that renderItemEdit gave it.
                valueNew = (String)values.get(HttpNames.DATA_PREFIX + getProxyFieldName(i)); //DATA_ stops clearing of empty.
                valueOld = (String)valuesOld.get(i);
                if (valueNew != null) { //Skips missing values.
                    if (!valueNew.equals(valueOld)) {
                        getMultiLocation().changeLocationValue(i, FieldName, valueNew);
                        needsDatabaseUpdate = true;
                    }
                    try {
                        // The submitted text is matched by value here, not by ChoiceID as in
                        // rendering; a lookup that throws is printed and adds nothing.
                        scoreItem = options.getOptionByValue(valueNew);
                        if (scoreItem != null)
                            valuesSum += scoreItem.ScoreValue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // FieldValue changes only when the score total differs, which also marks the record
            // for a database update.
            if (Parser.getDouble(FieldValue) != valuesSum) {
                FieldValue = "" + valuesSum;
                needsDatabaseUpdate = true;
            }
            // Returns 0 on success and 1 when anything throws; the error is printed.
            return 0;
        } catch (Exception ee) {
            ee.printStackTrace();
            return 1;
        }
    }

    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        // Updates come from the changed rows in the location data, built with the current user's
        // ID; the passed Command is not used.
        return getMultiLocation().getRowUpdates(s.getUserID());
    }

    private String getProxyFieldName(int i) {
        return orgFieldName + "_" + i;
    }

    /**
     * Escapes & first so the entities added after it are not escaped again; null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public MultiLocationData getMultiLocation() {
        // Fetched from MultiLocationHandler for this field's command on every call.
        return MultiLocationHandler.getMultiLocation(c);
    }

    @Override
    public String executeFieldDefinitionCreate() throws SQLException {
        // c.tablename points to the location table only around the inherited call, so the column
        // is created there; if that call throws, c.tablename stays switched.
        oldTablename = c.tablename;
        c.tablename = MultiLocationHandler.getLocationTableName(c);
        String result = super.executeFieldDefinitionCreate();
        c.tablename = oldTablename;
        return result;
    }

    @Override
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
        // Same switch as in executeFieldDefinitionCreate, for changing an existing column on the
        // location table.
        oldTablename = c.tablename;
        c.tablename = MultiLocationHandler.getLocationTableName(c);
        String result = super.executeFieldDefinitionUpdate(fieldDefinition);
        c.tablename = oldTablename;
        return result;
    }

    /**
     * Holds the command's table name while a definition call runs.
     */
    String oldTablename;
}
