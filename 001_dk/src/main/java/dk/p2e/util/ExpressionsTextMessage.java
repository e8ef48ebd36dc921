/*
 * Turns text expressions that may hold an if-style comparison into result strings through JEval.
 * The static evaluateString hands text without an if statement straight to the shared evaluator;
 * otherwise it builds an instance. The constructor first evaluates the first parenthesised part on
 * its own and splices its result back in, then either keeps the text as a plain expression or
 * splits it into compare sides, operator and branches. The instance evaluateString compares the
 * sides, as text when either side is quoted with ' and as numbers otherwise, and evaluates the
 * chosen branch. JEval failures come back as a quoted 'ERROR: ...' string, not as an exception.
 */
package dk.p2e.util;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

public class ExpressionsTextMessage extends ExpressionsAdvanced {

    /**
     * Creates an object and splits up the formula of nested if statements
     *
     * @param formula    If statement expression (and surrounding)
     */
    public ExpressionsTextMessage(String formula) {
        formula = removeParenthesis(formula);
        // Only the first "(" is handled. The text strictly between posA and posZ is evaluated
        // alone, so the characters at posA and posZ are left out of the spliced formula.
        if (formula.contains("(")) {
            int posA = formula.indexOf("(");
            int posZ = getExpressionEndPosition(formula, posA);
            String subExpression = formula.substring(posA + 1, posZ);

            String formulaA = formula.substring(0, posA);
            String formulaM = evaluateString(subExpression);
            String formulaZ = formula.substring(posZ + 1, formula.length());

            formula = formulaA + formulaM + formulaZ;

            // If an if statement remains after splicing, the whole formula is evaluated here, so
            // formula then holds a result string.
            if (containsIfStatement(formula)) formula = evaluateString(formula);
        }

        // Without an if statement the flag is false, so evaluateString() passes the stored
        // expression straight to JEval.
        if (!containsIfStatement(formula)) {
            expression = formula;
            containsIfStatement = false;
            return;
        }

        splitExpression(formula);
    }


    /**
     * A single JEval Evaluator is shared by every instance and every static call of this class.
     */
    static Evaluator evaluator = new Evaluator();
    protected static String evaluatePartString(String formula) {
        try {
            return evaluator.evaluate(formula);
        } catch (EvaluationException ex) {
            // The message is wrapped in single quotes, so isString treats it as text if it reaches
            // a comparison.
            return "'ERROR: " + ex.getMessage() + "'";
        }
    }

    @Override
    protected String evaluateNestedParts(String subFormula) {
        if (containsIfStatement(subFormula)) return evaluateString(subFormula);
        return subFormula;
    }

    /**
     * Evaluates the string formular
     */
    public String evaluateString() {
        if (containsIfStatement) {
            // Starts as true, so an operator that no branch below matches selects formulaTrue.
            boolean result = true;

            if (isString(compareLeft) || isString(compareRight)) {
                //String compare

                String left = evaluateString(compareLeft);
                // Only ==, = and != are handled for quoted sides; any other operator leaves result
                // true.
                String right = evaluateString(compareRight);

                //special handling of string
                if (operator.equals("==") || operator.equals("=")) {
                    result = left.equals(right);

                } else if (operator.equals("!=")) {
                    result = !left.equals(right);
                }


            } else {
                //regular double compare

                double left = evaluatePart(compareLeft);
                // Both sides go through evaluatePart and are compared as exact doubles.
                double right = evaluatePart(compareRight);

                //regular double handling
                if (operator.equals("==") || operator.equals("=")) {
                    result = left == right;

                } else if (operator.equals("!=")) {
                    result = left != right;

                } else if (operator.equals(">=")) {
                    result = left >= right;

                } else if (operator.equals("<=")) {
                    result = left <= right;

                } else if (operator.equals(">")) {
                    result = left > right;

                } else if (operator.equals("<")) {
                    result = left < right;
                }
            }
            expression = (result ? formulaTrue : formulaFalse);
        }
        return evaluatePartString(expression);
    }

    boolean isString(String s) {
        // The quote checks are done on the trimmed text, and a lone "'" passes because both checks
        // hit the same character.
        return (s.trim().startsWith("'") && s.trim().endsWith("'"));
    }


    /**
     * Creates new ExpressionsTextMessage object and calculates result
     * @param expression        Expression with [var], if statement and/or constants
     * @return                  Result string
     */
    public static String evaluateString(String expression) {
        if (!containsIfStatement(expression)) return evaluatePartString(expression);

        ExpressionsTextMessage e = new ExpressionsTextMessage(expression);
        return e.evaluateString();
    }


    /**
     * Evaluates the string as String and returns a string without quotes
     * @param expression        Expression
     * @return                  String without ' and '
     */
    public static String evaluateStringTextOnly(String expression) {
        return stripQuotes(evaluateString(expression));
    }

    protected static String stripQuotes(String s) {
        // At most one quote is removed from each end: "'Hello world'" gives "Hello world", and "'"
        // alone gives "".
        if (s.startsWith("'")) s = s.substring(1);
        if (s.endsWith("'")) s = s.substring(0, s.length()-1);
        return s;
    }

    public static void main(String[] args) {
        System.out.println(stripQuotes("'Hello world'"));
    }
}
