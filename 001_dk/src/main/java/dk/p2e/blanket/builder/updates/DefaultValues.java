/*
 * Defines updateFormula, which takes SagID and FieldID and builds a local SQL string.
 */
package dk.p2e.blanket.builder.updates;

public class DefaultValues {

  public static void updateFormula(int SagID, int FieldID) {

    String sql = "xUPDATE  SET  =  WHERE  IS NULL";

  }
}
