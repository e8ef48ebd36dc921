/*
 * Rewrites the bracketed column references in an expression into SQL and builds UPDATE table SET
 * FIELD = expression; which it passes to Systemout.printsql. Each public method rewrites the
 * brackets in its own way. getSolutionName and getFieldName return the fixed texts table and FIELD
 * for any ID.
 */
package dk.p2e.blanket.builder.updates;

import dk.p2e.util.Systemout;

/** Create SQL for updating a calculated field */
public class FieldCalcUpdates {

  public static void updateFormula(int SagID, int FieldID, String expression) {

    expression = expression.replaceAll("\\[", getSolutionName(SagID) + ".");
    expression = expression.replaceAll("\\]", "");

    executeSqlUpdate(SagID, FieldID, expression);

  }

  public static void updateConcatenate(int SagID, int FieldID, String expression) {

    // Example: Hejsa [FELT1] du er nu [FELT2] becomes CONCATENATE('Hejsa ',table.FELT1,' du er nu
    // ',table.FELT2,'').
    expression = expression.replaceAll("\\[", "'," + getSolutionName(SagID) + ".");
    expression = expression.replaceAll("\\]", ",'");

    expression = "CONCATENATE('" + expression + "')";

    executeSqlUpdate(SagID, FieldID, expression);

  }

  public static void updateTestValues(int SagID, int FieldID, String expression) {

    expression = expression.replaceAll("\\[", "IF(" + getSolutionName(SagID) + ".");
    // Example: [FELT1] [FELT2] becomes IF(table.FELT1>0;1;0) *  IF(table.FELT2>0;1;0) * 1, where
    // the appended 1 closes the trailing multiplication.
    expression = expression.replaceAll("\\]", ">0;1;0) * ");
    expression += "1";

    executeSqlUpdate(SagID, FieldID, expression);

  }

  private static void executeSqlUpdate(int SagID, int FieldID, String cleanExpression) {

    String update = "UPDATE "
        + getSolutionName(SagID)
        + " SET "
        + getFieldName(FieldID)
        + " = "
        + cleanExpression
        + ";";

    Systemout.printsql("Updating calculated data: " + update);
  }

  private static String getSolutionName(int SagID) {

    return "table";
  }

  private static String getFieldName(int FieldID) {

    return "FIELD";
  }

  public static void main(String[] args) {

    updateFormula(1, 1, "abs( [FELT1] ) * [FELT2]");
    updateConcatenate(1, 1, "Hejsa [FELT1] du er nu [FELT2]");
    updateTestValues(1, 1, "[FELT1] [FELT2]");

  }
}
