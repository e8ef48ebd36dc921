/*
 * Holds the questions for one field of one record, either drawn fresh from a topic or rebuilt from
 * stored responses, and totals their scores.
 */
package dk.p2e.blanket.form.fields.question;

import java.util.ArrayList;

public class QuestionCollectionRecordField
{
  boolean isPersisted;
  boolean isAllAnswered = true;
  ArrayList<PhysicalQuestion> questionList;


  public void setupNewQuestions(int topicId, int requiredLevel, boolean allowSpecial, int numberOfQuestions)
  {
    QuestionCollectionTopic topic = HandlerLogicalQuestions.getCollection(topicId);
    // An unknown topic gives an empty list, so the field shows no questions.
    if (topic == null)
    {
      questionList = new ArrayList<PhysicalQuestion>();
      return;
    }
    ArrayList<LogicalQuestion> lQuestionList = topic.getRandomQuestionList(numberOfQuestions, requiredLevel, allowSpecial);

    questionList = new ArrayList<PhysicalQuestion>();
    for (int i = 0; i < lQuestionList.size(); i++)
    {
      LogicalQuestion l = lQuestionList.get(i);
      PhysicalQuestion p = new PhysicalQuestion(l);
      questionList.add(p);
    }
  }


  public void addPhysicalQuestion(PhysicalQuestion pq)
  {
    if (questionList == null)
      questionList = new ArrayList<PhysicalQuestion>();

    questionList.add(pq);
    // A single unanswered question is enough to clear isAllAnswered.
    if (!pq.isResponded())
      isAllAnswered = false;
  }


  /**
   * Recomputes isAllAnswered from the non-matching questions only; matching questions are treated
   * as answered.
   */
  public void setAnswer(int questionId, int questionAnswerId)
  {
    isAllAnswered = true;
    for (int i = 0; i < questionList.size(); i++)
    {
      PhysicalQuestion pq = questionList.get(i);
      if (pq.question.questionId == questionId)
        pq.setAnswer(questionAnswerId);
      else if (!pq.isResponded())
        isAllAnswered = false;
    }
  }


  public ArrayList<PhysicalQuestion> getQuestionList()
  {
    return questionList;
  }


  public double getScoreSum()
  {
    double sum = 0;
    for (int i=0; i<questionList.size(); i++)
    {
      sum+= questionList.get(i).getPoints();
    }
    return sum;
  }


  /**
   * Sum of each question's best award, for example best awards of 1, 2 and 1 give 4.
   */
  public double getScoreMax()
  {
    double sum = 0;
    for (int i=0; i<questionList.size(); i++)
    {
      sum+= questionList.get(i).question.getScoreMax();
    }
    return sum;

  }


  public int getCount()
  {
    return questionList.size();
  }

  /**
   * Counts questions whose chosen answer is correct, whatever its points.
   */
  public int getCountCorrect()
  {
    int count = 0;
     for (int i=0; i<questionList.size(); i++)
    {
      if ( questionList.get(i).isCorrect() )
        count++;
    }
    return count;

  }
}
