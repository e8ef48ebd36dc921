/*
 * Formats numbers by size: nonzero values below 1 in magnitude get six decimals (0.5 gives
 * 0.500000), values beyond Integer.MAX_VALUE use scientific notation, and the rest get grouping
 * and two decimals (1234.5 gives 1,234.50 with English separators).
 */
package dk.p2e.blanket.statistics;

import dk.p2e.util.Parser;

import java.text.DecimalFormat;

public class DecimalFormatter {

	static DecimalFormat commercial   = new DecimalFormat("#,###,##0.00");
	static DecimalFormat scientific   = new DecimalFormat("0.0000E0");
	static DecimalFormat precisions   = new DecimalFormat("0.000000");
	
    public DecimalFormatter()
    {
    	
    }
    
    public static String format(double v)
    {
    	if (Math.abs(v)<1 && v != 0)
    		return precisions.format(v);
    	
    	if (Math.abs(v)>1.0 * Integer.MAX_VALUE)
    		return scientific.format(v);
    	
    	return commercial.format(v);
    	
    	
    }
    
    public static String format(String s)
    {
    	double v = Parser.getDouble(s);
    	return format(v);
    }
    
	
}
