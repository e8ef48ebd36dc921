/*
 * Boolean field stored as "1" or "0". Its display names come from FieldConfig1 (true) and
 * FieldConfig2 (false), falling back to the language defaults. FieldConfig3 picks a checkbox (0 or
 * unset), radio buttons (1), or radio buttons with false listed first (2). translateInputValue
 * reduces free text, configured names and common aliases to "1", "0" or, for radio buttons, "".
 * updateValue and the renderers all rely on that normalised form. The SQL select maps stored
 * values to display names with a CASE expression.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchItem;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElementsValidatation;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Vector;

public class FieldNumberBoolean extends FieldNumber
{
	public FieldNumberBoolean()
    {
        super();
    	isComparable = false;
    	isValueSilent = false;
        isTypeReference = true;
        isTypeReferenceRaw = true;
        isGroupable = true;
    } 

    @Override
    public String getTypeXSD()
    {
        return "boolean";
    }

    public String trueName  = "Yes";
    public String falseName = "No";
    public String emptyName = "";

    @Override
    public void initialize(Command c, Security s)
    {
        // Configured names are read through the getters here, while the translator below uses the
        // raw config values. Both fall back to the language defaults.
        if(FieldConfig1!=null)
        {
            trueName  = getFieldConfig1();
        }
        else
        {
            trueName  = c.language.BooleanTrue;
        }
        if(FieldConfig2!=null)
        {
            falseName = getFieldConfig2();
        }
        else
        {
            falseName = c.language.BooleanFalse;
        }
        // The translator is built only for internationalised edit views. Its keys "0" and "1" pair
        // in order with the false and true names.
        if(c.useI18N && c.itemEdit)
        {
            Vector keys = new Vector();
            keys.add("0");
            keys.add("1");
            Vector elements = new Vector();
            elements.add(!Parser.isEmpty(FieldConfig2) ? FieldConfig2 : c.language.BooleanFalse);
            elements.add(!Parser.isEmpty(FieldConfig1) ? FieldConfig1 : c.language.BooleanTrue);
            jsTranslationFunction = ScriptElementsValidatation.getTranslatorMethod(FieldName,keys,elements);
        }
        int selectorType = Parser.getInteger(FieldConfig3);
        // Radio buttons leave the field without a default, so it can stay unset. A checkbox has
        // only two states, so a missing default becomes "0".
        if(selectorType > 0)
        {
        	useRadioButtons = true;
        	isValueSilent = false;
        	if(selectorType==2)
        	{
        		sortReverse = true;
        	}
        }
        else if(FieldDefault == null)
        {
        	FieldDefault = "0";	
        }
        validator.EventHandler = Validator.EVENT_ONCLICK;
    }

    @Override
    public String getSelectFormattedSQL(String tablename)
    {
        // NULL maps to the empty name. For example, the CASE expression turns 1 into trueName, 0
        // into falseName, and NULL into "", aliased as FieldName.
        String[] namelist  = {trueName,falseName,""};
        String[] valuelist = {"1","0","NULL"};
        return DbConnection.getCaseStatementIntegerNames(getFieldDefinitionSQL(tablename),valuelist,namelist)+" AS "+FieldName;
    }

    boolean sortReverse = false;

    @Override
    public String renderItemEdit()
    {
    	String[] namelist  = {trueName,falseName};
    	String[] valuelist = {"1","0"};
    	// With sortReverse the false option is listed first. The names and values are swapped
    	// together, so each label keeps its value.
    	if(sortReverse)
    	{
    		namelist[0]=falseName;
    		namelist[1]=trueName;
    		valuelist[0]="0";
    		valuelist[1]="1";
    	}
        // The translation script is appended only to radio buttons. The checkbox ignores the
        // display names.
        return useRadioButtons
        ? ElementInput.renderRadioButtons(getFieldName(),FieldValue,namelist,valuelist,false)+jsTranslationFunction
        : ElementInput.htmlCheckboxSafe(getFieldName(),FieldValue);
    }

    String jsTranslationFunction = "";

    @Override
    public String renderItemShow()
    {
        return translateDisplayValue(FieldValue);
    }

    @Override
    public String renderItemExport()
    {
        return translateDisplayValue(FieldValue);
    }

    @Override
    public String translateDisplayValue(String newValue)
    {
        // Any value other than "1" or "0", including "", shows as emptyName.
        if(newValue.equals("1"))
        {
            return trueName;
        }
        if(newValue.equals("0"))
        {
            return falseName;
        }
        else
        {
            return emptyName;
        }
    }

    @Override
    public boolean updateValue(String newValue)
    {
    	newValue = translateInputValue(newValue);
        needsDatabaseUpdate = true;
        // A database write is flagged only when the normalised value differs. For example, a
        // stored "1" updated with "yes" normalises to "1", so nothing is written.
        if (newValue.equals(FieldValue)) 
        {
            needsDatabaseUpdate = false;
        }
        FieldValue = newValue;
        return true;
    }

    /**
     * Columns pair up by index. Row 0 holds the false aliases and row 1 the true aliases, compared
     * against the upper-cased input, so "off" gives "0" and "-1" gives "0".
     */
    static String[][] aliasTrueFalse =
    {
        {"0","-1","F","FALSE","NO","N","NEJ","OFF"},
        {"1", "1","T","TRUE", "YES","Y","JA", "ON"}
    };

    @Override
    public String translateInputValue(String newValue)
    {
        if (Parser.isEmpty(newValue))
        {
            // An empty input means "unset" for radio buttons, but "unchecked" for a checkbox,
            // since an unchecked box submits nothing.
            return useRadioButtons ? "" : "0";
        }
        // If tinyInt(n), use value as truth
        if (newValue.startsWith("1"))
        {
            // Any value starting with "1", such as "10", is reduced to "1", which the alias loop
            // then maps to true.
            newValue = "1";
        }
        // The configured names are compared exactly and before the aliases, so a custom name wins
        // even if it matches an alias with the opposite meaning.
        if (newValue.equals(trueName))
        {
            return "1";
        }
        if (newValue.equals(falseName))
        {
            return "0";
        }
        // Otherwise check the known true/false aliases
        for (int i=0;i<aliasTrueFalse[0].length;i++)
        {
            if (newValue.toUpperCase().equals(aliasTrueFalse[0][i]))
            {
                return "0";
            }
            if (newValue.toUpperCase().equals(aliasTrueFalse[1][i]))
            {
                return "1";
            }
        }
        // In internationalised forms the raw config names are also accepted, because the
        // translator script may submit them.
        if (c.useI18N)
        {
            if(!Parser.isEmpty(FieldConfig1) && newValue.equals(FieldConfig1))
            {
                return "1";
            }
            if(!Parser.isEmpty(FieldConfig2) && newValue.equals(FieldConfig2))
            {
                return "0";
            }
        }
        // Any other non-empty value counts as true
        return "1";
    }

    public boolean useRadioButtons = false;

    @Override
    public String renderItemSearchField(int i)
    {
        String[] namelist  = {trueName,falseName};
        String[] valuelist = {"1","0"};
        // The search input mirrors the edit choice: radio buttons for radio fields, and a select
        // box of the two names otherwise.
        return useRadioButtons ?
            ElementInput.renderRadioButtons(HttpNames.QUERY_VALUE_PREFIX+i,"",namelist,valuelist,false)
            :
            ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX+i,"",namelist,valuelist,true);
    }

    @Override
    public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
    {
        QuickSearchList qs = new QuickSearchList(this);
        qs.addItemsDefault(l);
        // Quick search offers one equality filter per state, labelled with the field's own names.
        qs.addItem(new QuickSearchItem(this,trueName, QueryPart.EQUALS, "1"));
        qs.addItem(new QuickSearchItem(this,falseName,QueryPart.EQUALS, "0"));
        return qs;
    }
}
