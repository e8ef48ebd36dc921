package dk.p2e.util;

import java.util.StringTokenizer;

import net.sourceforge.jeval.Evaluator;

/**
 * Class to evaluate simple expression
 *
 * If library usage is turned on the expression is evaluated by JEval,
 * otherwise by the built-in stack evaluator.
 *
 */
public class ExpressionsSimple {

    /**
     * Selects the evaluator used by evaluate(); being a public static field, changing it affects
     * every caller in the process.
     */
    public static boolean useLib = true;

    public static double evaluate(String formula) {
        if (useLib) return evaluateLib(formula);
        return evaluateExt(formula);
    }
    
    static Evaluator evaluator = new Evaluator();
    public static double evaluateLib(String formula) {
        try {
            formula = formula.toLowerCase();
            // replaceAll takes a regex, so the dot matches any character: "math" followed by any
            // one character is removed, not only "math.".
            formula = formula.replaceAll("math.", "");
            // Runs after lowercasing, so "PI" and "pi" are both replaced, and so is any "pi"
            // inside a longer word.
            if (formula.contains("pi")) {
                formula = formula.replace("pi", "3.141592653589793");
            }
            // Any failure, including a malformed formula or a non-numeric result, yields 0 through
            // the catch rather than an exception.
            return Parser.getDouble(evaluator.evaluate(formula));
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Calculate the exact value for an expression
     * <br/>Supports one level parenthesis
     * <br/>Supports ",", "pow", "min", "max", "sqrt", "abs", "exp", "log", "log10", "ceil", "floor" and "round"
     * @param formula   Expression to calculate
     * @return Calculated value
     */
    public static double evaluateExt(String formula) {
        // StringTokenizer splits on whitespace only, so spaces are inserted around operators
        // first; "min(1,4)" becomes "min ( 1 , 4 )".
        formula = fixMissingOperatorWS(formula);

        StackString ops = new StackString();
        StackDouble vals = new StackDouble();
        StringTokenizer tokenizer = new StringTokenizer(formula);
        String prev = null;
        boolean negate = false;

        // Operators and function names are pushed, and each ")" applies the most recent one. There
        // is no precedence: operators left after the loop are applied last-pushed first. For
        // "min(1,4)*pow(2,3)+1" this gives 4*(8+1)=36, not 9.
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            // Parentheses only mark where the operator is applied, and commas only separate
            // values, so neither is stored.
            if (token.equals("(")) {
                //ignore
            } else if (token.equals("+")) {
                ops.push(token);
            } else if (token.equals("-")) {
                if (prev == null || "(,+-*/%".contains(prev)) negate = !negate;
                else ops.push(token);
            } else if (token.equals("*")) {
                ops.push(token);
            } else if (token.equals("/")) {
                ops.push(token);
            } else if (token.equals("%")) {
                ops.push(token);

            } else if (token.equals(",")) {
                //ignore
            } else if (token.equals("pow")) {
                ops.push(token);
            } else if (token.equals("min")) {
                ops.push(token);
            } else if (token.equals("max")) {
                ops.push(token);
            } else if (token.equals("sqrt")) {
                ops.push(token);
            } else if (token.equals("abs")) {
                ops.push(token);
            } else if (token.equals("exp")) {
                ops.push(token);
            } else if (token.equals("log")) {
                ops.push(token);
            } else if (token.equals("log10")) {
                ops.push(token);
            } else if (token.equals("ceil")) {
                ops.push(token);
            } else if (token.equals("floor")) {
                ops.push(token);
            } else if (token.equals("round")) {
                ops.push(token);

            } else if (token.equals(")")) {
                calculate(ops, vals);

            } else if (token.equals("PI")) {
                vals.push(negate ? -Math.PI : Math.PI);
                negate = false;
            } else if (token.equals("E")) {
                vals.push(negate ? -Math.E : Math.E);
                negate = false;

            } else {
                vals.push(negate ? -Double.parseDouble(token) : Double.parseDouble(token));
                negate = false;
            }
            prev = token;
        }

        // Applies the remaining operators from the top of the stack down, so later operators bind
        // tighter than earlier ones.
        while (!ops.elements.isEmpty()) {
            calculate(ops, vals);
        }

        return vals.pop();
    }

    /**
     * Pops one operator and its operands and pushes the result. The right operand is popped first,
     * so binary operators take vals.pop() as the left side. An unknown operator pushes its operand
     * back unchanged.
     */
    private static void calculate(StackString ops, StackDouble vals) {
        String op = ops.pop();
        double result = vals.pop();

        if (op.equals("+")) {
            result = vals.pop() + result;

        } else if (op.equals("-")) {
            result = vals.pop() - result;

        } else if (op.equals("*")) {
            result = vals.pop() * result;

        } else if (op.equals("/")) {
            result = vals.pop() / result;

        } else if (op.equals("%")) {
            result = vals.pop() % result;

        } else if (op.equals("pow")) {
            result = Math.pow(vals.pop(), result);
        } else if (op.equals("min")) {
            result = Math.min(vals.pop(), result);
        } else if (op.equals("max")) {
            result = Math.max(vals.pop(), result);

        } else if (op.equals("sqrt")) {
            result = Math.sqrt(result);
        } else if (op.equals("abs")) {
            result = Math.abs(result);
        } else if (op.equals("exp")) {
            result = Math.exp(result);
        } else if (op.equals("log")) {
            result = Math.log(result);
        } else if (op.equals("log10")) {
            result = Math.log10(result);
        } else if (op.equals("ceil")) {
            result = Math.ceil(result);
        } else if (op.equals("floor")) {
            result = Math.floor(result);
        } else if (op.equals("round")) {
            // Math.round returns a long, which is widened back to double.
            result = Math.round(result);
        }

        vals.push(result);
    }

    private static String fixMissingOperatorWS(String formula) {
        formula = fixMissingOperatorWS(formula, "(");
        formula = fixMissingOperatorWS(formula, ")");
        formula = fixMissingOperatorWS(formula, "+");
        formula = fixMissingOperatorWS(formula, "-");
        formula = fixMissingOperatorWS(formula, "*");
        formula = fixMissingOperatorWS(formula, "/");
        formula = fixMissingOperatorWS(formula, "%");
        formula = fixMissingOperatorWS(formula, ",");
        return formula;
    }

    /**
     * Every occurrence is padded, so "-" in "1e-5" or in a leading negative number is split off as
     * a token too; evaluateExt takes a "-" with no value before it as the sign of the next number.
     */
    private static String fixMissingOperatorWS(String formula, final String operator) {
        formula = formula.replace(operator, " "+operator+" ");
        return formula;
    }

    public static void main(String[] args) {
        System.out.println(evaluateExt("min(1,4)*pow(2,3)+1"));
    }
}
