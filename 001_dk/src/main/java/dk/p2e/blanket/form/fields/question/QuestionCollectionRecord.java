/*
 * Holds every quiz response of one record, grouped by field id and loaded lazily from the
 * questionresponse table. getFieldQuestions returns a field's stored questions, or draws a new
 * random set and inserts one row per question. saveToDatabaseUpdate later writes the chosen
 * answers and points. The score getters read only in-memory data and need getFieldQuestions to
 * have run for that field first.
 */
package dk.p2e.blanket.form.fields.question;

import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class QuestionCollectionRecord
{
  /**
   * Null until the first load; a failed load sets it back to null, so the next call loads again.
   */
  Hashtable<Integer, QuestionCollectionRecordField> fields;

  private void ensureDataIsLoaded(int SagID, int DataID, Connection conn)
  {
    // Data is loaded once per instance, and later calls reuse it whatever SagID and DataID they
    // pass.
    if (fields == null)
    {
      fields = new Hashtable<Integer, QuestionCollectionRecordField>();
      loadFromDatabase(SagID, DataID, conn);
    }
  }


  private void loadFromDatabase(int SagID, int DataID, Connection conn)
  {
    ResultSet rs = null;
    try
    {
      rs = conn.createStatement().executeQuery("SELECT * FROM questionresponse WHERE SagID=" + SagID + " AND DataID=" + DataID);
      while (rs.next())
      {

        int FieldID = rs.getInt("FeltID");
        int answerId = rs.getInt("AnswerID");
        int questionId = rs.getInt("QuestionID");

        LogicalQuestion l = HandlerLogicalQuestions.getQuestion(questionId);
        // Responses whose question is not in the cache, such as inactive ones, are skipped.
        if (l == null)
          continue;
        PhysicalQuestion p = new PhysicalQuestion(l);
        // Restores the stored answer; an AnswerID that matches no option leaves the question
        // unanswered.
        p.setAnswer(answerId);

        QuestionCollectionRecordField recordField = fields.get(FieldID);
        if (recordField == null)
        {
          recordField = new QuestionCollectionRecordField();
          fields.put(FieldID, recordField);
        }
        recordField.addPhysicalQuestion(p);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
      fields = null;
      throw new RuntimeException(e);
    } finally
    {
      DbClose.close(rs);
    }

  }


  /**
   * Inserts one row per drawn question, with parameters 1 to 3 fixed and parameter 4 set per
   * question; errors are printed, not thrown.
   */
  private void saveToDatabaseCreate(int SagID, int DataID, int FieldID, Connection conn)
  {
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement(NamedQuery.questionResponseInsert);
      ps.setInt(1, SagID);
      ps.setInt(2, DataID);
      ps.setInt(3, FieldID);

      QuestionCollectionRecordField recordField = fields.get(FieldID);
      ArrayList<PhysicalQuestion> questionList = recordField.getQuestionList();
      for (int i = 0; i < questionList.size(); i++)
      {
        PhysicalQuestion q = questionList.get(i);
        ps.setInt(4, q.question.questionId);
        ps.executeUpdate();
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      DbClose.close(ps);
    }
  }


  public void saveToDatabaseUpdate(int SagID, int DataID, int FieldID, Connection conn)
  {
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement(NamedQuery.questionResponseUpdate);
      QuestionCollectionRecordField recordField = fields.get(FieldID);
      ArrayList<PhysicalQuestion> questionList = recordField.getQuestionList();
      for (int i = 0; i < questionList.size(); i++)
      {
        PhysicalQuestion q = questionList.get(i);
        // Questions without an answer have nothing to store yet
        if (q.questionAnswer == null)
          continue;
        // The parameter order must match NamedQuery.questionResponseUpdate: answer id and points,
        // then question id, SagID, DataID and FieldID.
        ps.setInt(1, q.questionAnswer.id);
        ps.setDouble(2, q.getPoints());

        ps.setInt(3, q.question.questionId);
        ps.setInt(4, SagID);
        ps.setInt(5, DataID);
        ps.setInt(6, FieldID);

        ps.executeUpdate();
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      DbClose.close(ps);
    }
  }


  public QuestionCollectionRecordField getFieldQuestions(int SagID, int DataID, int FieldID, int topicId, int requiredLevel, boolean allowSpecial, int numberOfQuestions, Connection conn)
  {
    ensureDataIsLoaded(SagID, DataID, conn);
    // A field with stored responses keeps its earlier draw, so reopening the record shows the same
    // questions.
    if (fields.containsKey(FieldID))
      return fields.get(FieldID);


    QuestionCollectionRecordField q = new QuestionCollectionRecordField();
    q.setupNewQuestions(topicId, requiredLevel, allowSpecial, numberOfQuestions);

    // The field must be in fields before saveToDatabaseCreate runs, because that method reads the
    // question list from there.
    fields.put(FieldID, q);
    saveToDatabaseCreate(SagID, DataID, FieldID, conn);
    return q;
  }


  public void updateAnswer(int SagID, int DataID, int FieldID, int questionId, int questionAnswerId, Connection conn)
  {
    ensureDataIsLoaded(SagID, DataID, conn);
    QuestionCollectionRecordField qcrf = fields.get(FieldID);
    if (qcrf != null)
      qcrf.setAnswer(questionId, questionAnswerId);
  }

  /**
   * A FieldID that was never set up gives null here, and the call below then throws
   * NullPointerException.
   */
  public double getScoreSum(int FieldID)
  {
    QuestionCollectionRecordField qcrf = fields.get(FieldID);
    return qcrf.getScoreSum();
  }

  public double getScoreMax(int FieldID)
  {
    QuestionCollectionRecordField qcrf = fields.get(FieldID);
    return qcrf.getScoreMax();
  }

  public double getCountCorrect(int FieldID)
  {
    QuestionCollectionRecordField qcrf = fields.get(FieldID);
    return qcrf.getCountCorrect();
  }
}
