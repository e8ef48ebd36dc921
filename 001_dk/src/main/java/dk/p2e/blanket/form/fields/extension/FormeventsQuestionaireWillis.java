/*
 * Form event hooks for a questionnaire item. Before the item is selected they hide menus for
 * non-administrators and turn extended help into inline help text. When the page head is built
 * they add a button bar for report export, fill-in and switching between show and edit. Each hook
 * rereads the configuration through getParameters before using it.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;

public class FormeventsQuestionaireWillis extends CodeunitFormevents {

    String exportTemplateID;
    String HideMenuItem;
    String HideMenuList;
    String ShowMenuUser;

    /**
     * Defaults: template 0, item menu hidden, user menu off.
     */
    private void getParameters() {
        exportTemplateID = getConfigurationValue("TemplateID", "0");
        HideMenuItem     = getConfigurationValue("HideMenu.Item", "1");
        HideMenuList     = getConfigurationValue("HideMenu.List", "0");
        ShowMenuUser     = getConfigurationValue("ShowMenuInternalUsers", "0");
    }

    @Override
    public void beforeSelectItem() throws Exception {
        getParameters();
        // Administrators keep the menus, and normal users get them back when ShowMenuInternalUsers
        // is "1".
        if (HideMenuItem.equals("1") && !this.s.isAdministrator() ){
            this.c.flagNoMenus = true;
            if (ShowMenuUser.equals("1") && this.s.isNormalUser() ){
                this.c.flagNoMenus = false;
            }
        }

        // Inline help is on unless HelpTextInline is set to something other than "1".
        if (getConfigurationValue("HelpTextInline", "1").equals("1")){
            FieldCollection fl = this.c.fields;

            for(int i = 0; i < fl.size(); i++){
                Field f = (Field) fl.get(i);
                // Clearing hasHelpMore and copying the extension into the help text shows the
                // extended help inline.
                if (f.hasHelpMore){
                    f.hasHelpMore = false;
                    f.setHelpText(f.HelpExtension);
                }
            }
        }
    }

    /** Indsaetter knapmenu med rapport- og udfyldknapper */
    @Override
    public String appendItemPageHead(){
        // Stepping pages get no button bar.
        if (this.c.flagStepping){return "";}

        getParameters();

        String knapRapport = getConfigurationValueI18N("ButtonName.Report", "Udskriv rapport");
        String knapUdfyld = getConfigurationValueI18N("ButtonName.Update", "Udfyld skema");
        String knapShow = getConfigurationValueI18N("ButtonName.Show", "Visning");
        String knapEdit = getConfigurationValueI18N("ButtonName.Edit", "Rediger");

        // The toggle button leads to the other mode, so in edit mode it opens show.
        String commandSkift = this.c.itemEdit ? "show" : "edit";
        String knapNavnSkift = this.c.itemEdit ? knapShow : knapEdit;

        // When item menus are hidden, the bar also gives back-navigation and the mode toggle.
        if (HideMenuItem.equals("1")) {
            return wrapButtonMenu(
                    getButtonNavigateBack()
                            + getItemButtonFreeform(knapRapport, "&command=export&Template=" + exportTemplateID) + " "
                            + getItemButtonFreeform(knapNavnSkift, "&command=" + commandSkift) + " "
                            + getItemButtonFreeform(knapUdfyld, "&command=edit&StepNumber=0") + ""
            );
        } else {
            // The fill button always starts editing at step 0.
            return wrapButtonMenu(getItemButtonFreeform(knapRapport, "&command=export&Template=" + exportTemplateID) + " "
                            + getItemButtonFreeform(knapUdfyld, "&command=edit&StepNumber=0") + ""
            );
        }

    }

    private String getButtonNavigateBack(){

        String knapTilbage = getConfigurationValueI18N("ButtonName.AllItems", "Vis alle emner");
        // An impersonating user gets no button back to the list.
        if (s.isImpersonation()) {
            return "";
        } else {
            return getItemButtonFreeform(knapTilbage, "&command=list") + " ";
        }

    }
}
