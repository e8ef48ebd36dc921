/*
 * Lookup field whose choices are the active formfieldchoice rows for this field's FeltID, each
 * with a score, color, image and answer text. initialize must run first: it sets the lookup query
 * and loads options from the command cache, and translateToNumeric, buildCategories,
 * renderItemShow and getColorForIndex all read options. Editing fills keys and elements from the
 * sorted choices before the inherited edit rendering. The show view adds the choice's image or
 * color swatch and its answer text around the inherited label.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.util.Parser;

import java.util.Vector;

public class FieldComplexQuestion extends FieldLookup {

    /**
     * Null until initialize runs; every method that reads a choice dereferences it.
     */
    QuestionChoiceList options;

    public FieldComplexQuestion() {
        super();
        isInLists = true;
        isHeatmap = true;
        this.lookupTablename = "formfieldchoice";
    }
    @Override
    public void initialize(Command c, Security s) {
        super.initialize(c, s);
        this.setLookupWhere(s);
        // Loaded after setLookupWhere, using the category handler and connection of this command.
        options = c.cache.getChoiceList(FeltID, getCategoryHandler(), c.getConnection());
    }
    @Override
    protected void setLookupWhere(Security s) {
        this.lookupKeyName = "ChoiceID";
        this.lookupValueExpression = "Choice";
        this.lookupWhere = "WHERE IsActive=1 AND FeltID = " + FeltID;
        this.lookupWhereFilter = "";
        this.lookupOrder = " ORDER BY SortOrder, Choice";
    }
    @Override
    public String translateToNumeric(String value) {
        // A non-zero integer is looked up as a ChoiceID; otherwise any non-empty text is matched
        // as a choice value. Gives the choice's ScoreValue as text, or "" when nothing matches,
        // e.g. "12" gives the score of choice 12.
        int id = Parser.getInteger(value);
        QuestionChoiceItem i = null;
        if (id != 0)
            i = options.getOptionByID(Parser.getInteger(value));
        else if (!Parser.isEmpty(value))
            i = options.getOptionByValue(value);
        return i == null ? "" : "" + i.ScoreValue;
    }
    @Override
    public String getSortingSQL() {
        // Sorts by the choice's SortOrder in the joined lookup table, not by the stored id.
        return this.getlookupTableAsName() + ".SortOrder";
    }

    @Override
    public String renderItemEdit() {
        buildCategories();
        return super.renderItemEdit();
    }
    /**
     * Appends to the inherited keys and elements lists without clearing them; the multi-location
     * subclass guards against repeated calls.
     */
    protected void buildCategories() {
        Vector<QuestionChoiceItem> optionSorted = options.listSorted;
        QuestionChoiceItem opt;
        for (int i = 0; i<optionSorted.size(); i++) {
            opt = optionSorted.get(i);
            // Inactive choices stay listed when they are the current value, so an existing answer
            // can still be shown as selected.
            if (opt.isActive || this.FieldValue.equals("" + opt.ChoiceID)) {
                keys.add("" + opt.ChoiceID);
                elements.add(opt.Choice);
            }
        }
    }
    @Override
    public String renderItemShow() {
        // List mode uses the plain inherited rendering, with no help text, image or answer.
        if (c.listMode)
            return super.renderItemShow();
        // Matches FieldValue by value, while translateToNumeric tries ChoiceID first; no match
        // renders nothing at all.
        QuestionChoiceItem i = options.getOptionByValue(FieldValue);
        if (i == null)
            return "";
        StringBuilder out = new StringBuilder();
        if (getHelpText() != null)
            out.append("<p>" + getHelpText() + "</p>");
        out.append("<p>");
        // An image takes precedence over the color swatch; the label itself comes from the
        // inherited show rendering.
        if (i.ImageURL != null) {
            out.append("<img src='" + i.ImageURL + "' alt=''/> ");
        } else if (i.ColorCode != null) {
            out.append("<span style=\"background:" + i.ColorCode + "; padding-left: 32px; margin-right: 5px; display:inline;\"></span> ");
        }
        out.append(super.renderItemShow());
        out.append("</p>");
        // Newlines in the answer text become <br/> tags.
        if (i.Answer != null) {
            out.append("<p>").append(c.language.QuestionResponse).append("</p>")
                    .append("<p><i>" + i.Answer.replaceAll("\n", "<br/>") + "</i></p>");
        }
        return out.toString();
    }

    @Override
    public boolean updateValue(String newValue) {
        return super.updateValue(newValue);
    }

    /**
     * Throws NullPointerException when FieldValue matches no choice; FieldComplexQuestionIndex
     * catches that and uses white.
     */
    @Override
    public String getColorForIndex() {
        return options.getOptionByValue(this.FieldValue).ColorCode;
    }

}
