/*
 * Evaluates formulas that may contain ternaries "cond ? a : b" with comparisons, leaving plain
 * arithmetic to ExpressionsSimple. The constructor reduces a formula in steps: it strips one outer
 * parenthesis layer, computes a leading Math call, and replaces every parenthesized group with its
 * value through a recursive instance. The rest is either kept as plain arithmetic or split into a
 * condition and two branches. evaluate() then compares the operands and evaluates the chosen
 * branch.
 */
package dk.p2e.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ExpressionsAdvanced
{

    // Fields
    String compareLeft = "";
    /**
     * Set by splitExpression; containsIfStatement stays true unless the reduced formula has no
     * ternary.
     */
    String compareRight = "";
    String operator = "";
    String formulaTrue = "";
    String formulaFalse = "";
    boolean containsIfStatement = true;
    /**
     * Holds the plain formula when there is no ternary; evaluate() overwrites it with the chosen
     * branch.
     */
    String expression;

    // Constructors
    public ExpressionsAdvanced()
    {
    }

    public ExpressionsAdvanced( String formula )
    {
        // Fjern eventuelle parenteser ved start og slut
        formula = removeParenthesis( formula );
        // Foretag nu funktionskald
        int firstFunction = formula.toLowerCase().indexOf( "math." );
        int firstParenthes = formula.indexOf( "(" );
        // Runs only when a "Math." call comes before any parenthesis, and handles that one call
        // only.
        if( ( firstFunction > -1 ) && ( firstFunction < firstParenthes ) )
        {
            // Identificer Math funktion foerst, som samler over subformula, f.eks. Math.min(6,[KONSTRUKTIONER52SAMLETAREALPRIS])
            int posA = formula.toLowerCase().indexOf( "(", firstFunction );
            int posZ = getExpressionEndPosition( formula, posA );
            String subExpression = formula.substring( posA + 1, posZ );
            // Component'erne
            String functionA = formula.substring( firstFunction, posA + 1 );
            StringBuilder functionM = new StringBuilder();
            // Each argument is reduced on its own, so "Math.min(6,(1 > 0 ? 2 : 3))" reaches
            // ExpressionsSimple as "Math.min(6.0,2.0)", and that value replaces the whole call.
            for( String arg : splitArgs( subExpression ) )
            {
                ExpressionsAdvanced sub = new ExpressionsAdvanced( arg );
                functionM.append( functionM.length() > 0 ? "," : "" ).append( sub.evaluate() );
            }
            String functionZ = ")";
            Double functionInner = ExpressionsSimple.evaluate( functionA + functionM + functionZ );
            // Sammendraget
            String functionBefore = formula.substring( 0, firstFunction );
            String functionAfter = formula.substring( posZ + 1, formula.length() );
            formula = functionBefore + functionInner + functionAfter;
        }
        // Generel evaluering af subformula
        while( formula.contains( "(" ) )
        {
            // Nesting is handled by recursion: each group goes to a new instance, and its text is
            // replaced by the resulting double, so "2 * (1 > 0 ? 3 : 4)" becomes "2 * 3.0". No
            // parentheses remain for the split below.
            int posA = formula.indexOf( "(" );
            int posZ = getExpressionEndPosition( formula, posA );
            String subExpression = formula.substring( posA + 1, posZ );
            ExpressionsAdvanced sub = new ExpressionsAdvanced( subExpression );
            // Component'erne
            String formulaA = formula.substring( 0, posA );
            Double formulaM = sub.evaluate();
            String formulaZ = formula.substring( posZ + 1, formula.length() );
            // Sammendraget
            formula = formulaA + formulaM + formulaZ;
        }
        if( !containsIfStatement( formula ) )
        {
            expression = formula;
            containsIfStatement = false;
        }
        else
            splitExpression( formula );
    }

    // Methods
    protected void splitExpression( String formula )
    {
        // Split: IF (0+5*2) < 5 THEN 5*4
        String[] parts = splitFirst( formula, " ? " );
        // Finde nu 'compare' faktorer
        compareLeft = parts[0].trim();
        // Two-character operators are tested before their one-character prefixes, and "=" comes
        // last, so ">=" is not read as ">". The first match wins. With no operator, compareLeft
        // keeps the whole condition.
        detectAndSetCompare( parts[0], "==" );
        detectAndSetCompare( parts[0], "!=" );
        detectAndSetCompare( parts[0], ">=" );
        detectAndSetCompare( parts[0], "<=" );
        detectAndSetCompare( parts[0], ">" );
        detectAndSetCompare( parts[0], "<" );
        detectAndSetCompare( parts[0], "=" );
        // Evaluer udfald
        String[] partsFormula = splitFirst( parts[1], " : " );
        // Each branch keeps a leading space from splitFirst; Double.parseDouble in evaluatePart
        // accepts surrounding whitespace.
        formulaTrue = partsFormula[0];
        formulaFalse = partsFormula[1];
        // Nu evalueres strengene for
        compareLeft = evaluateNestedParts( compareLeft );
        compareRight = evaluateNestedParts( compareRight );
        formulaTrue = evaluateNestedParts( formulaTrue );
        formulaFalse = evaluateNestedParts( formulaFalse );
    }

    /**
     * Returns the index of the parenthesis that closes the one at startPosition, skipping nested
     * pairs, or 0 if none closes it.
     */
    protected int getExpressionEndPosition( String formula, int startPosition )
    {
        char c;
        int startCounter = 0;
        for( int i = startPosition + 1; i < formula.length(); i++ )
        {
            c = formula.charAt( i );
            if( c == '(' )
                startCounter++;
            if( c == ')' )
            {
                if( startCounter > 0 )
                    startCounter--;
                else
                    return i;
            }
        }
        return 0;
    }

    public double evaluate()
    {
        // For "5 > 3 ? 10 : 20": left 5.0 and right 3.0, ">" is true, expression becomes " 10",
        // and the result is 10.0. Without an operator, a nonzero left counts as true.
        if( containsIfStatement )
        {
            // Detekter sand eller falsk
            boolean result = true;
            double left = evaluatePart( compareLeft );
            double right = evaluatePart( compareRight );
            if( operator.equals( equal ) || operator.equals( equalShort ) )
                result = ( left == right );
            else if( operator.equals( notEqual ) )
                result = ( left != right );
            else if( operator.equals( greaterEqual ) )
                result = ( left >= right );
            else if( operator.equals( lesserEqual ) )
                result = ( left <= right );
            else if( operator.equals( greater ) )
                result = ( left > right );
            else if( operator.equals( lesser ) )
                result = ( left < right );
            else
                result = ( left != 0 );
            expression = ( result ? formulaTrue : formulaFalse );
        }
        return evaluatePart( expression );
    }

    protected double evaluatePart( String expression )
    {
        try
        {
            // Numbers, including doubles spliced in by the constructor such as "3.0", are parsed
            // directly; anything else goes to ExpressionsSimple.
            return Double.parseDouble( expression );
        } catch( Exception e )
        {
            return ExpressionsSimple.evaluate( expression );
        }
    }

    boolean operatorFound = false;
    public static final String ifCompareResult = " ? ";
    public static final String ifTrueFalse = " : ";
    public static final String equal = "==";
    public static final String equalShort = "=";
    public static final String notEqual = "!=";
    public static final String greaterEqual = ">=";
    public static final String lesserEqual = "<=";
    public static final String greater = ">";
    public static final String lesser = "<";

    protected void detectAndSetCompare( String compareExpression, String operatorTest )
    {
        if( operatorFound )
            return;
        if( compareExpression.contains( operatorTest ) )
        {
            operatorFound = true;
            operator = operatorTest;
            // The operators contain no regex metacharacters. Only the text around the first
            // occurrence is kept, so "a > b > c" gives a and b.
            String[] parts = compareExpression.split( operator );
            compareLeft = parts[0].trim();
            compareRight = parts[1].trim();
        }
    }

    /**
     * An operand or branch holding its own ternary is evaluated now and replaced by its value as
     * text.
     */
    protected String evaluateNestedParts( String subFormula )
    {
        if( containsIfStatement( subFormula ) )
        {
            ExpressionsAdvanced subEvaluation = new ExpressionsAdvanced( subFormula );
            return "" + subEvaluation.evaluate();
        }
        return subFormula;
    }

    /**
     * Splits at the first separator found at parenthesis depth zero, searching from index 1, and
     * skips two characters, so with " ? " the remainder keeps one leading space.
     */
    protected static String[] splitFirst( String s, String seperator )
    {
        Vector<Integer> open = countOpenParanthesis( s );
        int testPos = 0;
        int pos;
        while( testPos < s.length() )
        {
            pos = s.indexOf( seperator, testPos + 1 );
            if( open.get( pos ) == 0 )
            {
                String[] result =
                {
                    s.substring( 0, pos ), s.substring( pos + 2 )
                };
                return result;
            }
            testPos = pos;
        }
        // Case default
        return s.split( seperator );
    }

    /**
     * Gives the depth after each character, one entry per index: "(a)+b" gives [1,1,0,0,0].
     */
    protected static Vector<Integer> countOpenParanthesis( String s )
    {
        int counter = 0;
        Vector<Integer> v = new Vector<>();
        for( int i = 0; i < s.length(); i++ )
        {
            String test = s.substring( i, i + 1 );
            if( test.equals( "(" ) )
                counter++;
            if( test.equals( ")" ) )
                counter--;
            v.add( counter );
        }
        return v;
    }

    /**
     * Splits only on commas at depth zero, so "min(1,2),3" gives "min(1,2)" and "3".
     */
    protected static String[] splitArgs( String s )
    {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int last = 0;
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '(' )
                depth++;
            else if( c == ')' )
                depth--;
            else if( c == ',' && depth == 0 )
            {
                parts.add( s.substring( last, i ) );
                last = i + 1;
            }
        }
        parts.add( s.substring( last ) );
        return parts.toArray( new String[0] );
    }

    protected static String removeParenthesis( String formula )
    {
        formula = formula.trim();
        // Strips only when depth first returns to zero at the last character: "(a+b)" becomes
        // "a+b", but "(a)+(b)" is kept.
        if( formula.startsWith( "(" ) && formula.endsWith( ")" ) && countOpenParanthesis( formula ).indexOf( 0 ) == formula.length() - 1 )
            formula = formula.substring( 1, formula.length() - 1 );
        return formula;
    }

    // Static methods    
    protected static boolean containsIfStatement( String formula )
    {
        // A ternary is recognised only with spaces around ? and :, so "a?b:c" counts as plain
        // arithmetic.
        if( !formula.contains( " ? " ) )
            return false;
        if( !formula.contains( " : " ) )
            return false;
        return true;
    }

    public static double evaluate( String expression )
    {
        if( containsIfStatement( expression ) == false )
            return ExpressionsSimple.evaluate( expression );
        ExpressionsAdvanced e = new ExpressionsAdvanced( expression );
        return e.evaluate();
    }

    public static void main( String[] args )
    {
        String s = "([KONSTRUKTIONER52SAMLETAREALPRISINDTASTET] > 0 ? [KONSTRUKTIONER52SAMLETAREALPRISINDTASTET] * [KONSTRUKTIONER52SAMLETETAGEAREAL] * ( [KONSTRUKTIONER52MOMS] > 0 ? 1.25 : 1.00 ) : [KONSTRUKTIONER52SAMLETAREALPRIS] *  [KONSTRUKTIONER52SAMLETETAGEAREAL] *  ( [KONSTRUKTIONER52MOMS] > 0 ? 1.25 : 1.00 )) + ( 25 / 5 ) - 5";
        String sWorkaround = "[KONSTRUKTIONER52SAMLETAREALPRISINDTASTET] > 0 ? ( [KONSTRUKTIONER52MOMS] > 0 ? [KONSTRUKTIONER52SAMLETAREALPRISINDTASTET] * [KONSTRUKTIONER52SAMLETETAGEAREAL] * 1.25 : [KONSTRUKTIONER52SAMLETAREALPRISINDTASTET] * [KONSTRUKTIONER52SAMLETETAGEAREAL] * 1.00 ) :  ( [KONSTRUKTIONER52MOMS] > 0 ? [KONSTRUKTIONER52SAMLETAREALPRIS] *  [KONSTRUKTIONER52SAMLETETAGEAREAL] * 1.25 : [KONSTRUKTIONER52SAMLETAREALPRIS] *  [KONSTRUKTIONER52SAMLETETAGEAREAL] * 1.00 )";
        // Substitutes numbers for the bracketed placeholders, adds an outer pair of parentheses,
        // and prints the formula and its value.
        s = s.replace( "[KONSTRUKTIONER52SAMLETAREALPRISINDTASTET]", "123.45" );
        s = s.replace( "[KONSTRUKTIONER52SAMLETETAGEAREAL]", "500" );
        s = s.replace( "[KONSTRUKTIONER52SAMLETAREALPRIS]", "0.5" );
        s = s.replace( "[KONSTRUKTIONER52MOMS]", "1" );
        System.out.println( s );
        System.out.println( evaluate( "(" + s + ")" ) );
    }
}
