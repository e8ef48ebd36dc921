/*
 * Pairs a shared LogicalQuestion with the answer chosen for it in one record.
 */
package dk.p2e.blanket.form.fields.question;

public class PhysicalQuestion
{
  boolean needsUpdate = false;
  LogicalQuestion question;
  LogicalQuestionAnswer questionAnswer;
  private double points = 0;

  public PhysicalQuestion(LogicalQuestion question)
  {
    this.question = question;
  }

  public void addAnswer(LogicalQuestionAnswer questionAnswer)
  {
    this.questionAnswer = questionAnswer;
  }

  public boolean isResponded()
  {
    return (questionAnswer != null);
  }

  /**
   * An id the question does not know sets questionAnswer to null and leaves needsUpdate and points
   * unchanged.
   */
  public void setAnswer(int questionAnswerId)
  {
    questionAnswer = question.getQuestionAnswer(questionAnswerId);
    if (questionAnswer != null)
    {
      if (questionAnswer.isCorrect)
        points = questionAnswer.points;
      else
        points = 0;

      needsUpdate = true;
    }
  }

  /**
   * Computed from the chosen answer on each call: its award if it is correct, else 0.
   */
  public double getPoints()
  {
    if ((questionAnswer != null) && questionAnswer.isCorrect)
      return questionAnswer.points;

    return 0;
  }

  public boolean isCorrect()
  {
     if (questionAnswer != null)
      return questionAnswer.isCorrect;

     return false;
  }
}
