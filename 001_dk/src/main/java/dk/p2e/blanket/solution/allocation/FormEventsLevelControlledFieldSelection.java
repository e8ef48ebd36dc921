/*
 * Before a unit record renders, this counts the dot-separated segments of its path field to get a
 * level. For levels 1 to 3 it hides the configured fields and sets the columns of the child-unit
 * subform. Field names and lists come from configuration values with defaults. Level 0 or a level
 * above 3 leaves the form unchanged.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.relation.FieldSubformList;
import dk.p2e.util.Parser;

public class FormEventsLevelControlledFieldSelection extends CodeunitFormevents {
  
  @Override
  public void beforeRenderItem() throws Exception {
    //level indicator and fields to hide per level
    String fnameLevel = getConfigurationValue("UnitSubform.FieldName.Level", "PATH"); 
    Field levelIndicator = fields.getElementByFieldName(fnameLevel);

    String hideLevel1 = getConfigurationValue("RecordForm.HideFields.Level1", "RECENTPAYMENT RECENTFEE");
    String hideLevel2 = getConfigurationValue("RecordForm.HideFields.Level2", "RECENTPAYMENT RECENTFEE");
    String hideLevel3 = getConfigurationValue("RecordForm.HideFields.Level3", "RECENTPAYMENT RECENTFEE");
    
    if (levelIndicator != null) {
      // A path of "1.4.2" is level 3, so the Level3 list is hidden.
      switch ( getLevelFromPath(levelIndicator.FieldValue) ){
        case 1:   deactivateFields(hideLevel1); break;
        case 2:   deactivateFields(hideLevel2); break;
        case 3:   deactivateFields(hideLevel3); break;
      }
    }

    String fnameSubform = getConfigurationValue("UnitSubform.FieldName.UnitList", "CHILDUNITS"); 
    
    //conf fields
    String fieldsLevel1 = getConfigurationValue("UnitSubform.DisplayFields.Level1", "PATH COUNTRY NAME ADDRESS RECENTPDBISUM RECENTLIABSUM RECENTMARISUM RECENTPAYMENT RECENTFEE");
    String fieldsLevel2 = getConfigurationValue("UnitSubform.DisplayFields.Level2", "PATH COUNTRY NAME ADDRESS RECENTPDBISUM RECENTLIABSUM RECENTMARISUM RECENTPAYMENT RECENTFEE");
    String fieldsLevel3 = getConfigurationValue("UnitSubform.DisplayFields.Level3", "PATH COUNTRY NAME ADDRESS RECENTPDBISUM RECENTLIABSUM RECENTMARISUM RECENTPAYMENT RECENTFEE");
    
    // The cast requires this field to be a FieldSubformList; any other field type throws
    // ClassCastException.
    FieldSubformList unitSubform = (FieldSubformList) fields.getElementByFieldName(fnameSubform);
    if (unitSubform != null && levelIndicator != null) {
      switch ( getLevelFromPath(levelIndicator.FieldValue) ){
        case 1:   unitSubform.setFieldsToDisplay(fieldsLevel1); break;
        case 2:   unitSubform.setFieldsToDisplay(fieldsLevel2); break;
        case 3:   unitSubform.setFieldsToDisplay(fieldsLevel3); break;
      }
    }    
  }

  /**
   * Empty gives 0 and "1.4" gives 2. Trailing empty segments are dropped by split, so "1.4." also
   * gives 2.
   */
  private int getLevelFromPath(String path){
    if (Parser.isEmpty(path)) return 0;
    String[] c = path.split("\\.");
    return c.length;
  }
  
  private void deactivateFields(String names) {
    // Names are separated by single spaces and trimmed. A name that has no field is skipped.
    String[] fieldNames = names.split(" ");
    for (int i = 0; i < fieldNames.length; i++) {
      Field f = fields.getElementByFieldName(fieldNames[i].trim());
      if (f != null) f.showField = false;
    }
  }
  

}
