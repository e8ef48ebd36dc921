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

        // Operators, function names and a "(" that opens no function are pushed. Before an operator
        // is pushed, the pending ones that bind at least as tight are applied, back to the last "("
        // or function; "," and ")" apply them all back to there, and ")" then applies the function
        // (or drops the "("). So "min(1,4)*pow(2,3)+1" gives 9 and "10-3-2" gives 5.
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            if (token.equals("(")) {
                if (prev == null || !Character.isLetter(prev.charAt(0))) ops.push(token);
            } else if (token.equals("+")) {
                reduce(ops, vals, 1);
                ops.push(token);
            } else if (token.equals("-")) {
                if (prev == null || "(,+-*/%".contains(prev)) negate = !negate;
                else {
                    reduce(ops, vals, 1);
                    ops.push(token);
                }
            } else if (token.equals("*")) {
                reduce(ops, vals, 2);
                ops.push(token);
            } else if (token.equals("/")) {
                reduce(ops, vals, 2);
                ops.push(token);
            } else if (token.equals("%")) {
                reduce(ops, vals, 2);
                ops.push(token);

            } else if (token.equals(",")) {
                reduce(ops, vals, 1);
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
                reduce(ops, vals, 1);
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

        // Applies the remaining operators from the top of the stack down; those left bind tighter
        // the higher they are.
        while (!ops.elements.isEmpty()) {
            calculate(ops, vals);
        }

        return vals.pop();
    }

    /**
     * Applies the pending operators of the given rank or higher (1 for + and -, 2 for *, / and %);
     * a "(" and a function name rank 0 and stop it.
     */
    private static void reduce(StackString ops, StackDouble vals, int rank) {
        while (!ops.elements.isEmpty()) {
            String top = (String) ops.elements.lastElement();
            if (("*/%".contains(top) ? 2 : "+-".contains(top) ? 1 : 0) < rank) return;
            calculate(ops, vals);
        }
    }

    /**
     * Pops one operator and its operands and pushes the result. The right operand is popped first,
     * so binary operators take vals.pop() as the left side. An unknown operator pushes its operand
     * back unchanged, which is how a "(" is dropped.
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
