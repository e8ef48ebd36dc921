/*
 * Generates client-side JavaScript that computes a value for another field in edit mode.
 * FieldConfig1 is the function body, FieldConfig2 lists the input field names, and FieldConfig3
 * names the target field. initialize registers two functions in the shared content. The first
 * declares one variable per input field and then runs the body. The second calls the first and
 * writes its result into this field and the target. buildParameterCode also adds a call to the
 * second function to each input field's custom code, so the value is computed again when an input
 * changes. The field itself is never rendered.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNames;

public class FieldContentFunction extends Field
{
	public FieldContentFunction()
    {
		super();
        isSearchable = false;
        isValueVirtual = true;
        isValueSelect = false;
    }

    /**
     * Suffixes appended to FieldName to name the two generated functions. For field "F" they give
     * F_FUNC and F_EVAL.
     */
    final static String funcPostfix = "_FUNC";
    final static String evalPostfix = "_EVAL";
    /**
     * The field that receives the computed value. It is set only by initialize in edit mode, and
     * updateValue forwards to it.
     */
    Field targetItem;
    String targetName;

    @Override
    public void initialize(Command c, Security s)
    {
        if(showField)
        {
            if(c.itemEdit)
            {
                try
                {
                    targetName = HttpNames.DATA_PREFIX + FieldConfig3;
                    targetItem = c.fields.getElementByFieldName(FieldConfig3);
                    if(targetItem == null)
                    {
                        throw new Exception("Field not found");
                    }
                    // When itemResponse is false, the target is made read-only because its value
                    // comes from the script.
                    if(c.itemResponse == false)
                    {
                        targetItem.editField = false;
                    }
                    // Build function code
                    String funcName = FieldName + funcPostfix;
                    // The parameter declarations come before the configured body, so the body can
                    // use each input field by its own name.
                    String funcCode = buildParameterCode(c,FieldConfig2) + "\n" + FieldConfig1;
                    c.getSharedContent().addFunctionCode(funcName,funcCode);
                    // Build eval code
                    String evalName = FieldName + evalPostfix;
                    // Errors from setValue on this field are swallowed, so setDynamicValue still
                    // writes the result into the target field.
                    String evalCode = "var result = "+funcName+"();\n"+
                                      "try { setValue('"+getFieldName()+"',result) } catch(err) {};\n"+
                                      "setDynamicValue('"+targetName+"',result);\n";
                    c.getSharedContent().addFunctionCode(evalName,evalCode);
                    // Empty hidden value for this field
                    c.getSharedContent().addHiddenValue(getFieldName(),"");
                }
                catch(Exception e)
                {
                    // A missing target or input field hides the field and skips its code. The
                    // remaining script generation is abandoned, but the form still renders.
                    showField = false;
                    e.printStackTrace();
                }
            }
        }
        // Set unconditionally, because this field only contributes script and hidden values.
        showField = false;
    }

    public String buildParameterCode(Command c, String parameters)throws Exception
    {
        StringBuilder list = new StringBuilder();
        // The list is split on single spaces, so repeated spaces produce empty names, which the
        // length check skips. Brackets are removed, and a "!" marks a raw value. For example, "a
        // [b!]" yields "var a = getDecimal('<prefix>a');" and "var b = getValue('<prefix>b');".
        String[] paramNames = parameters.trim().split(" ");
        for(int i=0;i<paramNames.length;i++)
        {
            String name = paramNames[i].trim().replace("[","").replace("]","");
            boolean isRaw = paramNames[i].contains("!");
            if(isRaw)
            {
                name = name.replace("!","");
            }
            if(name.length()>0)
            {
                Field item = c.fields.getElementByFieldName(name);
                if(item == null)
                {
                    throw new Exception("Field not found");
                }
                String getType = isRaw ? "getValue" : "getDecimal";
                list.append("\nvar "+name+" = "+getType+"('"+ HttpNames.DATA_PREFIX + name + "');");
                // Each input field gets a call to this field's F_EVAL function in its custom code,
                // which ties the recalculation to changes in that field.
                item.addCustomCode(FieldName + evalPostfix+"();");
            }
        }
        return list.toString();
    }

    @Override
	public boolean updateValue(String newValue)
    {
        // This field stores nothing itself. The submitted value is handed to the target field,
        // which decides whether its own database update is needed.
        needsDatabaseUpdate = false;
        targetItem.updateValue(newValue);
		return true;
    }
}
