/*
 * Shows a speedometer of the minutes since the record's status was last set. The targets come from
 * the current Status rather than from the solution definition, and scaling goes through GaugeView.
 */
package dk.p2e.blanket.form.fields.visual;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.util.Parser;

/**
 * show a Speedometer of the time from Status was changed until now!
 * 
 * Targets are then specified at Status level
 * 
 */
public class FieldGaugePerformanceStep extends FieldGaugePerformance {

    
	public FieldGaugePerformanceStep() {
		super();
		isValueVirtual = true;
		isValueSelect = true;
		isSearchable = false;
		isInLists = false;
	}

	@Override
	public String getSelectSQL( String tablename )
	{
		// The age runs from StatusSetAt to the current database timestamp.
		return DbConnection.ageMinutesExpression(tablename+".StatusSetAt", DbConnection.DB_TIMESTAMP) + " AS " + FieldName;
	}

	
	@Override
    public String renderItemShow()
    {
    	Status me = c.getStatus();
		// A record with no status renders nothing.
		if ( me == null) 
		{
			return "";
		}

		int avg = me.getTargetAvgMin();
		int max = me.getTargetMaxMin();
    	
		int val = Parser.getInteger(FieldValue);
		
		// Both targets zero means no targets are configured, so a message is shown in place of the
		// gauge.
		if(avg==0 && max==0)
			return "No performance targets specified ...";
    	
		GaugeView life = new GaugeView(val, avg, max);
		
		return ScriptDiagrams.getGauge( FieldName, life.getScaleName(c.language), life.value, life.lower, life.upper);
    }
    
}
