/*
 * Holds one field definition row as a template and builds a Field from it for each use. The
 * constructor copies the columns of one result row into the inherited Field members plus the
 * validation, script and dependency values kept only here; getInstance asks the Factory for a
 * Field of the stored type, copies the template values across and adds the caller's permission
 * item, so one template serves many commands and permission sets.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Command;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CacheFieldItem extends Field {

    /**
     * The returned field is bound to command c, and its read and write flags come from permission
     * rather than from the template.
     */
    public Field getInstance(Command c, CachePermissionItem permission) {
		Field field= Factory.getFormField(FieldType);

        field.setCommand(c);

        field.FeltID=FeltID;
        field.FieldType = FieldType;

		// PageID is copied only when positive; for 0 or less the field keeps whatever PageID the
		// Factory gave it.
		int pageID=PageID;
		if (pageID>0) field.PageID=pageID;

        field.FieldName=FieldName;
        field.setDisplayName(DisplayName);

        field.FieldDefault = FieldDefault;
        field.setHelpText(HelpText);

        field.FieldConfig1 = FieldConfig1;
        field.FieldConfig2 = FieldConfig2;
        field.FieldConfig3 = FieldConfig3;

        field.isResume = isResume;
        field.isStandard = isStandard;
        field.isSubforms = isSubforms;
        field.isHeatmap = isHeatmap;

        // The unique key flag is copied only when the command's definition enables unique testing;
        // otherwise the field keeps its own default.
        if (c.getDefinition().DOUNIQUETEST) {
            field.isUniqueKey = isUniqueKey;
            if (field.isUniqueKey) field.getValidator().setPartOfUniqueKey();
        }
        
        field.HasIndex = HasIndex;
        field.HasStyling = HasStyling;
        // Label and value are taken over only for styled fields.
        if (field.HasStyling) {
            field.StylingLabel=StylingLabel;
            field.StylingValue=StylingValue;
        }

        field.QuestionOrder = QuestionOrder;
        
        field.setDependency(DependReference, DependOperator, DependExpression);
        
        field.setPermissions(permission.allowRead, permission.allowWrite, permission.denyRead, permission.denyWrite);

        field.setValidator(ValidateActive, ValidateAllowNull, ValidateMinValue, ValidateMaxValue, ValidateExpression, ScriptOnChange);

        field.HelpExtension = HelpExtension;
        field.HelpReference = HelpReference;
        field.MergeType = MergeType;
        field.MergeField = MergeField;

        return field;
    }

    /**
     * Example: FeltID 42 gives the key 42 as a string.
     */
    public String getKey(){
        return ""+FeltID;
    }
    
    // ------------ members for this caching specific field definition ---------------
    int filter_parentFeltID=0;
    /**
     * Validation values stay on the template and are only passed to setValidator in getInstance.
     */
    boolean ValidateActive;
    boolean ValidateAllowNull;
    String ValidateMinValue;
    String ValidateMaxValue;
    String ValidateExpression;

    String ScriptOnChange;

    String DependReference;
    int DependOperator;
    String DependExpression;

    public CacheFieldItem(ResultSet rs) throws SQLException {
        CacheFieldItem tmp=this;
        
        // getInt yields 0 for a SQL NULL, so a row without a parent gets 0 and matches a Cache
        // request with parentFeltID 0.
        tmp.filter_parentFeltID=rs.getInt("parentFeltID");

        tmp.FieldType = rs.getInt("FeltTypeID");
        tmp.FeltID=rs.getInt("FeltID");
        tmp.PageID=rs.getInt("PageID");

        tmp.FieldName=rs.getString("FeltSystemNavn");
        tmp.DisplayName = rs.getString("FeltNavn");

        tmp.FieldDefault = rs.getString("DefaultValue");
        tmp.HelpText = rs.getString("Helptext");

        tmp.FieldConfig1 = rs.getString("Configuration1");

        tmp.FieldConfig2 = rs.getString("Configuration2");

        tmp.FieldConfig3=rs.getString("Configuration3");

        tmp.isResume = rs.getBoolean("IsResume");
        tmp.isStandard = rs.getBoolean("IsStandard");

        tmp.isSubforms = rs.getBoolean("IsSubforms");
        tmp.isHeatmap = rs.getBoolean("IsHeatmap");
        
        tmp.isUniqueKey = rs.getBoolean("IsUniquePart");
        
        tmp.HasIndex = rs.getBoolean("IsIndexed");
        tmp.HasStyling = rs.getBoolean("IsStyling");
        tmp.StylingLabel=rs.getString("StylingLabel");
        tmp.StylingValue=rs.getString("StylingValue");
        tmp.QuestionOrder = rs.getInt("QuestionOrder");

        tmp.DependReference=rs.getString("DependReference");
        tmp.DependOperator=rs.getInt("DependOperator");
        tmp.DependExpression=rs.getString("DependExpression");

        tmp.ValidateActive= rs.getBoolean("ValidateActive");
        tmp.ValidateAllowNull= rs.getBoolean("ValidateAllowNull");
        tmp.ValidateMinValue= rs.getString("ValidateMinValue");
        tmp.ValidateMaxValue= rs.getString("ValidateMaxValue");
        tmp.ValidateExpression= rs.getString("ValidateExpression");
        tmp.ScriptOnChange= rs.getString("ScriptOnChange");

        tmp.HelpExtension=rs.getString("HelptextExtension");
        tmp.HelpReference=rs.getString("HelptextReference");
        tmp.MergeType=rs.getInt("MergeType");
        tmp.MergeField=rs.getString("MergeField");
    }


}
