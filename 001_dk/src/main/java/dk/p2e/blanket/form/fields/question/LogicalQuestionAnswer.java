/*
 * One answer option with its text, award and whether it counts as correct.
 */
package dk.p2e.blanket.form.fields.question;

public class LogicalQuestionAnswer
{
  LogicalQuestion question = null;
  int id = 0;
  String answer = "";
  double points = 0;
  boolean isCorrect = false;
}
