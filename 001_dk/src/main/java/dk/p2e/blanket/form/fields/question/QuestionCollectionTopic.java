/*
 * Groups a topic's questions and draws a random subset of them, filtered by level and by the
 * special flag.
 */
package dk.p2e.blanket.form.fields.question;

import java.util.ArrayList;

public class QuestionCollectionTopic
{

  int topicId;
  ArrayList<LogicalQuestion> questionList = new ArrayList<LogicalQuestion>();

  public void addLogicalQuestion(LogicalQuestion lq)
  {
    questionList.add(lq);
  }

  public ArrayList<LogicalQuestion> getRandomQuestionList(int numberOfQuestions, int requiredLevel, boolean allowSpecial)
  {
    ArrayList<LogicalQuestion> questionListCopy = new ArrayList<LogicalQuestion>();
    for (int i = 0; i < questionList.size(); i++)
    {
      LogicalQuestion q = questionList.get(i);
      // A requiredLevel of 0 accepts every question whatever its level range.
      if (q.isInLevelRange(requiredLevel) || requiredLevel == 0)
      {

        LogicalQuestion kandidate = questionList.get(i);
        if (!kandidate.isSpecial || allowSpecial)
          questionListCopy.add(kandidate);
      }
    }

    ArrayList<LogicalQuestion> questionListResult = new ArrayList<LogicalQuestion>();
    // Draws without replacement, so with fewer candidates than numberOfQuestions the result is
    // shorter.
    for (int i = 0; i < numberOfQuestions; i++)
    {
      if (questionListCopy.size() > 0)
        questionListResult.add(getRandomQuestion(questionListCopy));
    }

    return questionListResult;
  }

  public LogicalQuestion getRandomQuestion(ArrayList<LogicalQuestion> questionListCopy)
  {
    // Maps [0,1) to an index from 0 to size-1: with size 4, random*4+0.5 lies in [0.5,4.5), rounds
    // to 1 through 4, and minus 1 gives 0 through 3.
    int randomNr = (int) Math.round((Math.random() * questionListCopy.size() + 0.5)) - 1;
    LogicalQuestion q = questionListCopy.get(randomNr);
    questionListCopy.remove(randomNr);
    return q;
  }
}
