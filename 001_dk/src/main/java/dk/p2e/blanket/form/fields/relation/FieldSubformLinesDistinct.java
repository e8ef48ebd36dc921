/*
 * Counts the distinct values of the subform field; COUNT(DISTINCT) leaves out NULL values.
 */
package dk.p2e.blanket.form.fields.relation;

/**
 * Count distinct values in subform
 */

public class FieldSubformLinesDistinct extends FieldSubformLinesSum {
  @Override
  public String wrapOperation(String fieldSystemName) {
    return "COUNT(DISTINCT " + fieldSystemName + ")";
  }

  @Override
  public int getPrecision() {
    return 0;
  }

}
