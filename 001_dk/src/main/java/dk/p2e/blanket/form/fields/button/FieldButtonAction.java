/*
 * Builds clickable actions that sit among a form's fields but hold no stored value. `initialize`
 * uses the export, list and subform flags and the user's group access to decide two things:
 * whether the button is built for the item view, and whether it appears in lists. Subclasses
 * create the markup in `initializeAction` and hand it to `addButtonCode`. `renderItemList`
 * rebuilds the markup on each call. Item templates move the markup into the shared button area and
 * remove the field placeholder.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.util.Parser;

public abstract class FieldButtonAction extends Field {
    
    Security security;
    
    public FieldButtonAction() {
        isValueVirtual = true;
        isValueSelect = false;
        isSearchable = false;
    }
    
    @Override
    public void initialize(Command c, Security s) {
        // Kept because `renderItemList` has no `Security` parameter but must call
        // `initializeAction` again.
        security = s;
        if (!c.flagExport) {
            if (showField) {
                if (!c.listMode) {
                    if (doShowButton(s)) {
                        initializeAction(c, s);
                    }
                    // In item mode the button never shows in list columns, whether or not group
                    // access let it be built.
                    isInLists = false;
                } else if ((!c.flagSubform && isStandard) || (c.flagSubform && isSubforms)) {
                    isInLists = doShowButton(s);
                    listField = true;
                }
            }
        }
        // Cleared only after `initializeAction` has run, so a subclass sees the configured
        // `editField` during the item build but false on later `renderItemList` calls.
        editField = false;
    }

    /**
     * Check if user has access to the button
     */
    private boolean doShowButton(Security s) {
        boolean doShow = true;
        // `FieldConfig3` names the required group as a numeric ID or a group name resolved through
        // the cache. Empty or an ID of 0 means everyone sees the button, while "12" requires group
        // 12.
        boolean hasGroup = !Parser.isEmpty(FieldConfig3);
        if (hasGroup) {
            int filterGroupID = Parser.isInteger(FieldConfig3) ? Parser.getInteger(FieldConfig3) : c.cache.getGroupID(FieldConfig3, c.getConnection());
            doShow = (filterGroupID == 0) ? true : s.hasGroup(filterGroupID);    
        }
        return doShow;
    }
    
    protected abstract void initializeAction(Command c, Security s);

    /**
     * Stays "" if a subclass never calls `addButtonCode`, so rendering then yields nothing.
     */
    String buttonHtml = "";

    protected void addButtonCode(String button) {
        buttonHtml = button;
    }
    
    @Override
    public String renderItemList() {
        // Rebuilding on each call lets markup that embeds `c.DataID` follow its current value.
        initializeAction(c, security);
        return buttonHtml;
    }
    
    @Override
    public String getItemValue(int nr) {
        return "";
    }
    
    @Override
    public void parseTemplateForItem(Security s, TemplateParser template) {
        c.getSharedContent().addButtonCode(buttonHtml);
        template.deleteField(FieldName);
    }
    
    @Override
    public void parseTemplateHidden(TemplateParser template) {
        template.deleteField(FieldName);
    }
}
