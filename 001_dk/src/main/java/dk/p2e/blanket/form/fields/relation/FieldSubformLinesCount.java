/*
 * Replaces the subform-lines aggregate with COUNT(*), counting rows whatever the field.
 */
package dk.p2e.blanket.form.fields.relation;

/**
 * Count lines in subform
 */

public class FieldSubformLinesCount extends FieldSubformLinesSum {
  @Override
  public String wrapOperation(String fieldSystemName) {
    return "COUNT(*)";
  }

  @Override
  public int getPrecision() {
    // Counts are whole numbers.
    return 0;
  }

}
