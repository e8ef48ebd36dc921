/*
 * Aggregates the subform lines with MIN, giving the field's smallest value and ignoring NULLs.
 */
package dk.p2e.blanket.form.fields.relation;

/**
 * Minimum value in subform
 */

public class FieldSubformLinesMin extends FieldSubformLinesSum {
  @Override
  public String wrapOperation(String fieldSystemName) {
    return "MIN(" + fieldSystemName + ")";
  }

}
