/*
 * evaluate dispatches to the ternary-aware evaluator while allowAdvancedExpressions is set,
 * otherwise to the simple one. translateToDatabase rewrites a formula into SQL-style text through
 * a chain of string rewrites. Math prefixes are removed first, so that min( and max( calls can
 * then become IF comparisons, before brackets, ternary syntax and quotes are handled.
 */
package dk.p2e.util;

public class Expressions
{

    static boolean allowAdvancedExpressions = true;

    public static double evaluate( String expression )
    {
        if( allowAdvancedExpressions )
            return ExpressionsAdvanced.evaluate( expression );
        else
            return ExpressionsSimple.evaluate( expression );
    }

    public static String translateToDatabase( String expression )
    {
        // The pattern is a regular expression whose dot matches any character, so "Math" and
        // whichever character follows it are removed.
        String sqlFormula = expression.replaceAll( "Math.", "" );
        sqlFormula = minConverter( sqlFormula );
        sqlFormula = maxConverter( sqlFormula );
        sqlFormula = sqlFormula.replaceAll( "\\[", "" );
        sqlFormula = sqlFormula.replaceAll( "\\]", "" );
        if( ExpressionsAdvanced.containsIfStatement( sqlFormula ) )
            sqlFormula = ifConverter( sqlFormula );
        sqlFormula = sqlFormula.replaceAll( "'", "" );
        return sqlFormula;
    }

    private static String ifConverter( String formula )
    {
        // The ternary must already be enclosed in parentheses: "(A > 0 ? 1 : 2)" becomes "IF(A > 0
        // , 1 , 2)".
        return "IF" + formula.replace( "?", "," ).replace( ":", "," ).replace( "==", "=" ).replace( "!=", "<>" );
    }

    private static String minConverter( String formula )
    {
        // Rewrites one min( call per recursion, matched case-insensitively: "min(6,[X])" becomes
        // "IF(6<[X],6,[X])". Only the first two arguments are used, and the parentheses must
        // balance.
        int start = formula.toLowerCase().indexOf( "min(" );
        if( start > -1 )
        {
            int end = matchingParen( formula, start + 4 );
            String oldInner = formula.substring( start + 4, end );
            String[] part = ExpressionsAdvanced.splitArgs( oldInner );
            String newInner = "IF(" + part[0] + "<" + part[1] + "," + part[0] + "," + part[1] + ")";
            formula = formula.substring( 0, start ) + newInner + formula.substring( 1 + end );
            formula = minConverter( formula );
        }
        return formula;
    }

    private static String maxConverter( String formula )
    {
        int start = formula.toLowerCase().indexOf( "max(" );
        if( start > -1 )
        {
            int end = matchingParen( formula, start + 4 );
            String oldInner = formula.substring( start + 4, end );
            String[] part = ExpressionsAdvanced.splitArgs( oldInner );
            String newInner = "IF(" + part[0] + ">" + part[1] + "," + part[0] + "," + part[1] + ")";
            formula = formula.substring( 0, start ) + newInner + formula.substring( 1 + end );
            formula = maxConverter( formula );
        }
        return formula;
    }

    /**
     * from is the index just after an opening parenthesis; returns the index of its closing one,
     * skipping nested pairs, or -1 if there is none.
     */
    private static int matchingParen( String s, int from )
    {
        int depth = 0;
        for( int i = from; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '(' )
                depth++;
            else if( c == ')' && depth-- == 0 )
                return i;
        }
        return -1;
    }
}
