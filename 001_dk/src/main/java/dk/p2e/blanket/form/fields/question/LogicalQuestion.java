/*
 * Holds one question with its answer options, kept both in insertion order for display and by id
 * for lookup, and remembers which option is correct.
 */
package dk.p2e.blanket.form.fields.question;

import java.util.ArrayList;
import java.util.Hashtable;

public class LogicalQuestion
{
  public int questionId = 0;
  public String title = "";
  public String question = "";
  public String pictureUrl = "";
  public int minLevel = 0;
  public int maxLevel = 0;
  public boolean isSpecial;

  private LogicalQuestionAnswer correctAnswer;

  private ArrayList<LogicalQuestionAnswer> answerList = new ArrayList<LogicalQuestionAnswer> ();
  private Hashtable<Integer,LogicalQuestionAnswer> answerLookup = new Hashtable<Integer,LogicalQuestionAnswer>();

  /**
   * Sets the answer's back-reference; if several answers are marked correct, the last one added
   * becomes correctAnswer.
   */
  public void addAnswer(LogicalQuestionAnswer answer)
  {
    answer.question = this;
    answerList.add(answer);
    answerLookup.put(answer.id, answer);
    if (answer.isCorrect)
      correctAnswer = answer;
  }

  public int getCorrectAnswerId()
  {
    if (correctAnswer == null)
      return 0;

    return correctAnswer.id;
  }


  public String getCorrectAnswer()
  {
    if (correctAnswer == null)
      return "";

    return correctAnswer.answer;
  }


  public LogicalQuestionAnswer getQuestionAnswer(int questionAnswerId)
  {
    return answerLookup.get(questionAnswerId);
  }

  public ArrayList<LogicalQuestionAnswer> getAnswerList()
  {
    return answerList;
  }

  /**
   * A bound of zero or less means no bound on that side, so minLevel 2 with maxLevel 0 accepts
   * level 5 but rejects level 1.
   */
  public boolean isInLevelRange(int requiredLevel)
  {
    boolean minOk = true;
    boolean maxOk = true;
    if ((requiredLevel < minLevel) && minLevel > 0)
      minOk = false;

    if ((requiredLevel > maxLevel) && maxLevel > 0)
      maxOk = false;

    return minOk && maxOk;
  }



  /**
   * Highest award among the options, starting from 0, so no answers or only negative awards give
   * 0.
   */
  public double getScoreMax()
  {
    double max = 0;
    for (int i=0; i<answerList.size(); i++)
    {
      max = Math.max(max, answerList.get(i).points);
    }
    return max;
  }

}
