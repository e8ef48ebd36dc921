package dk.p2e.blanket.form.fields.visual;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.util.Parser;

/**
 * performance gauge (speedometer) that tells how long it is from record created until now.
 * 
 * The value of the field is in minutes and is scaled to hours, days or months for display.
 * 
 * Targets are specified at Solution level
 * 
 */
public class FieldGaugePerformance extends Field {
	

	public FieldGaugePerformance() {
		super();
		isValueVirtual = true;
		isValueSelect = true;
		isSearchable = false;
		isInLists = false;
	}

	@Override
	public void initialize( Command c, Security s )
	{
		// Hidden when links are suppressed, as in output without interactive elements.
		if( c.flagNoLinks )
		{
			showField = false;
		}
	}
	

	/*
	 * getter methods
	 */
	@Override
	public String getSelectSQL( String tablename )
	{
		// Age in minutes from creation until completion, or until now while CompletedAt is null.
		return DbConnection.ageMinutesExpression( tablename+".CreatedAt", "COALESCE("+tablename+".CompletedAt,"+DbConnection.DB_TIMESTAMP+")" ) + " AS " + FieldName;
	}

	
	@Override
    public String renderItemShow()
    {
    	Definition me = c.getDefinition();
    	
		// Targets come from the solution definition, in minutes.
		int avg = me.TargetAvgMinutes;
		int max = me.TargetMaxMinutes;
			
    	// format parameters for display
		int val = Parser.getInteger(FieldValue);
		
		// With both targets zero there is no scale to draw against, so a message is shown instead.
		if(avg==0 && max==0)
		{
			return "No performance targets specified ...";
		}
    	
		GaugeView life = new GaugeView(val, avg, max);

		return ScriptDiagrams.getGauge(FieldName, life.getScaleName(c.language), life.value, life.lower, life.upper);		
    }
    
    /*
     * The gauge is not editable, so editing shows the same as display
     */
	@Override
    public String renderItemEdit()
    {
    	// The value is computed by the query and cannot be entered.
    	return renderItemShow();
    }

    

}
