/*
 * Base numeric field, extended by the boolean and decimal fields. initialize reads FieldConfig3 as
 * a unit shown after the edit input. A positive FieldConfig1 turns on bound styling through the
 * category handler and makes the field groupable. The quick search adds positive, negative and
 * zero filters to the defaults.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchItem;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.util.Parser;

import java.sql.Connection;

public class FieldNumber extends Field
{
	public FieldNumber()
    {
		super();
    }
    
    /**
     * Holds " " plus the unit, or stays empty. For example, FieldConfig3 "kg" renders an input
     * followed by " kg".
     */
    String valuePostfix = "";
    boolean useBound = false;

    @Override
    public void initialize(Command c, Security s)
    {
    	// This runs after subclass constructors, so a configured unit replaces any postfix a
    	// subclass set there.
    	if(FieldConfig3 != null)
    	{
    		valuePostfix = " "+FieldConfig3;
    	}
    	if(Parser.getInteger(FieldConfig1)>0)
    	{
    		useBound = true;
    		isGroupable = true;
    	}
    }

    @Override
    public String translateToNumeric(String value)
    {
        // Delegates to translateInputValue, so a subclass's input parsing also applies to numeric
        // conversion.
        return translateInputValue(value);
    }

    public String markupBounds(String value)
    {
		if(useBound)
		{
			// The value is styled only when FieldConfig1 enabled bounds. Otherwise the text passes
			// through unchanged.
			return getCategoryHandler().styleContent(value);
		}
		else
		{
			return value;
		}
    }

    @Override
    public String renderItemShow()
    {
    	// With flagNoLinks set, the plain value is returned without bound styling.
    	if(c.flagNoLinks)
    	{
    		return super.renderItemShow();
    	}
    	else
    	{
            return markupBounds(super.renderItemShow());
    	}
    }

	@Override
	public String renderItemEdit()
    {
        return super.renderItemEdit()+valuePostfix;
    }

    @Override
    public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
    {
        QuickSearchList qs = new QuickSearchList(this);
        qs.addItemsDefault(l); 
        // Each filter compares the field against "0": MORE gives positive values, LESS gives
        // negative values, and EQUALS gives zero.
        qs.addItem(new QuickSearchItem(this,l.QuicksearchPositive,QueryPart.MORE,"0")); 
        qs.addItem(new QuickSearchItem(this,l.QuicksearchNegative,QueryPart.LESS,"0")); 
        qs.addItem(new QuickSearchItem(this,l.QuicksearchZero,QueryPart.EQUALS,"0")); 
        return qs;
    }
}
