/*
 * Snapshots the static Policy settings for lists, navigation, questionnaires, heatmaps and form
 * interaction into public instance fields, so that code can read them from an object. Field
 * initializers copy the values when the object is constructed, and later changes to Policy do not
 * reach an existing instance.
 */
package dk.p2e.blanket.form;

// Exposes the Policy settings as instance properties
public class PolicySolution {

    /**
     * Field initializers run as part of each constructor, so both constructors capture the same
     * Policy values.
     */
    public PolicySolution(){
        
    }
    
    public PolicySolution(int SagID){
    
    }
    
    /**
     * Copied by value at construction; assigning to these fields changes only this instance, not
     * Policy.
     */
    public boolean allowListQuickFilter = Policy.allowListQuickFilter;
    public boolean allowMultilookupInLists = Policy.allowMultilookupInLists;
    public int standardTextCropLength = Policy.standardTextCropLength;

    // Position and visualization of navigator etc.
    public boolean doPageNavigatorAllways = Policy.doPageNavigatorAllways;
    public boolean doPersonalLinksOnLists = Policy.doPersonalLinksOnLists;
    public boolean doPersonalLinksOnItems = Policy.doPersonalLinksOnItems;
    public boolean doPersonalFlagsOnItems = Policy.doPersonalFlagsOnItems;
    public boolean doRecentItemsBookmarks = Policy.doRecentItemsBookmarks;
    public boolean doListShowAllFields = Policy.doListShowAllFields;
    public boolean doListShowAllRecords = Policy.doListShowAllRecords;
    public boolean doListShowNameHeader = Policy.doListShowNameHeader;
    public boolean doListShowLinkHeader = Policy.doListShowLinkHeader;
    public boolean doListShowSearchHeader = Policy.doListShowSearchHeader;    
    public boolean doItemMenuCopyPaste = Policy.doItemMenuCopyPaste;
    public boolean doItemBrowserTitle = Policy.doItemBrowserTitle;
    public boolean doItemCreateAddMore = Policy.doItemCreateAddMore;

    // Questionaire
    public boolean questionaireProgress = Policy.questionaireProgress;
    public boolean questionaireProgressIcons = Policy.questionaireProgressIcons;
    public boolean questionaireProgressSteps = Policy.questionaireProgressSteps;
    public boolean questionaireProgressPercent = Policy.questionaireProgressPercent;
    public boolean questionaireAutostart = Policy.questionaireAutostart;
    public boolean questionaireLastButton = Policy.questionaireLastButton;
    public boolean questionaireLastResume = Policy.questionaireLastResume;

    // Heatmap
    public boolean heatmapInvertAxis = Policy.heatmapInvertAxis;
    public boolean heatmapLegendMap = Policy.heatmapLegendMap;
    public boolean heatmapItemLinks = Policy.heatmapItemLinks;
    /**
     * Copies the String reference; String is immutable, so the value stays what Policy held at
     * construction.
     */
    public String heatmapCellColorIcon = Policy.heatmapCellColorIcon;

    // Interaction with form
    public boolean guiClickableList = Policy.guiClickableList;
    public boolean guiPreventDoubleClick = Policy.guiPreventDoubleClick;
    public boolean guiSetFormFocus = Policy.guiSetFormFocus;
    public int diagramSmallHeight = Policy.diagramSmallHeight;
    public int diagramSmallWidth = Policy.diagramSmallWidth;
    public int diagramLargeHeight = Policy.diagramLargeHeight;
    public int diagramLargeWidth = Policy.diagramLargeWidth;

}
