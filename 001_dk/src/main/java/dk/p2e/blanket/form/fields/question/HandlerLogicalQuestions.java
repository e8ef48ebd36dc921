/*
 * Keeps a static, process-wide cache of active questions, indexed by id and grouped by topic, and
 * fills it from the database on first use. Every lookup calls ensureQuestionsAreLoaded, which is
 * synchronized and loads questions and then their answers over one live connection.
 * reloadQuestions drops the cache and loads it again.
 */
package dk.p2e.blanket.form.fields.question;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

public class HandlerLogicalQuestions
{
  static boolean isLoaded = false;
  static Hashtable<Integer, QuestionCollectionTopic> topicsById = null;
  static Hashtable<Integer, LogicalQuestion> questionsById = null;


  /**
   * Returns null for ids not in the cache, which includes inactive questions.
   */
  public static LogicalQuestion getQuestion(int questionId)
  {
    ensureQuestionsAreLoaded();
    if (questionsById.containsKey(questionId))
      return questionsById.get(questionId);
    return null;
  }

  public static QuestionCollectionTopic getCollection(int topicId)
  {
    ensureQuestionsAreLoaded();
    if (topicsById.containsKey(topicId))
      return topicsById.get(topicId);
    return null;
  }

  public static void reloadQuestions()
  {
    // Clearing isLoaded first makes the following ensureQuestionsAreLoaded call read the database
    // again.
    isLoaded = false;
    topicsById = null;
    questionsById = null;
    ensureQuestionsAreLoaded();
  }

  private static synchronized void ensureQuestionsAreLoaded()
  {
    if (!isLoaded)
    {
      // isLoaded is set before loading, and load errors are only printed, so the cache then holds
      // whatever rows were read until reloadQuestions runs.
      isLoaded = true;

      topicsById = new Hashtable<Integer, QuestionCollectionTopic>();
      questionsById = new Hashtable<Integer, LogicalQuestion>();

      Connection conn = DbConnection.getConnectionLive();
      // Questions must be loaded before answers, because answers are only attached to questions
      // already in questionsById.
      loadQuestions(conn);
      loadQuestionAnswers(conn);
      DbClose.close(conn);
    }
  }

  private static void loadQuestions(Connection conn)
  {
    ResultSet rs = null;
    try
    {
      // Only active questions are read; answers to inactive ones are then dropped in
      // loadQuestionAnswers, because their question lookup yields null.
      rs = conn.createStatement().executeQuery("SELECT * FROM question WHERE IsActive=1");
      while (rs.next())
      {
        LogicalQuestion q = new LogicalQuestion();
        q.questionId = rs.getInt("QuestionID");
        q.title = rs.getString("Title");
        q.question = rs.getString("Description");
        q.pictureUrl = rs.getString("PictureUrl");
        q.minLevel = rs.getInt("MinLevel");
        q.maxLevel = rs.getInt("MaxLevel");
        q.isSpecial = rs.getBoolean("IsSpecial");

        int topicId = rs.getInt("TopicID");
        addQuestion(topicId, q);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      DbClose.close(rs);
    }
  }

  private static void loadQuestionAnswers(Connection conn)
  {
    ResultSet rs = null;
    try
    {
      rs = conn.createStatement().executeQuery("SELECT * FROM questionanswer");
      while (rs.next())
      {
        LogicalQuestionAnswer answer = new LogicalQuestionAnswer();
        answer.id = rs.getInt("AnswerID");
        answer.answer = rs.getString("Answer");
        answer.points = rs.getDouble("PointAward");
        answer.isCorrect = rs.getBoolean("IsCorrect");
        int questionId = rs.getInt("QuestionID");

        LogicalQuestion q = questionsById.get(questionId);
        if (q != null)
          q.addAnswer(answer);
      }
    } catch (Exception e)
    {
      DbClose.close(rs);
      e.printStackTrace();
    }
  }

  /**
   * Registers the question by id and appends it to its topic, creating the topic for the first
   * question seen with that TopicID; topic order follows the query's row order.
   */
  private static void addQuestion(int topicId, LogicalQuestion question)
  {
    questionsById.put(question.questionId, question);

    if (!topicsById.containsKey(topicId))
    {
      QuestionCollectionTopic topic = new QuestionCollectionTopic();
      topic.addLogicalQuestion(question);
      topicsById.put(topicId, topic);
    } else
    {
      (topicsById.get(topicId)).addLogicalQuestion(question);
    }
  }

  /**
   * Manual check that loads the cache against a local database with the pool off and prints the
   * correct answer id of the first question in topic 1.
   */
  public static void main(String[] args)
  {
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "sampledb", "sampledbtest", "root", "<password>");

    ensureQuestionsAreLoaded();
    QuestionCollectionTopic qct = getCollection(1);
    System.out.println(qct.questionList.get(0).getCorrectAnswerId());
  }
}
