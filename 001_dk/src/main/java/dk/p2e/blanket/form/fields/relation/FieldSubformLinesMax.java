/*
 * Aggregates the subform lines with MAX, giving the field's largest value and ignoring NULLs.
 */
package dk.p2e.blanket.form.fields.relation;

/**
 * Maximum value in subform
 */

public class FieldSubformLinesMax extends FieldSubformLinesSum {
  @Override
  public String wrapOperation(String fieldSystemName) {
    return "MAX(" + fieldSystemName + ")";
  }

}
