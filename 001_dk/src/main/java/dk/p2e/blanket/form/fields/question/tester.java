package dk.p2e.blanket.form.fields.question;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class tester {

  static int topicId = 1;
  static int requiredLevel = 0;
  static int numberOfQuestions = 1;
  static int SagID = 1111;
  static int DataID = 1111;
  static int FieldID = 333;

  public static void main(String[] args) {
    // The pool flag is switched off before any connection is requested, so the connection below is
    // opened with the information given on the next line.
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "root", "PASSWORD_PLACEHOLDER");
    Connection conn = DbConnection.getConnectionLive();
    // render query and display - questions for a field question approach 1
    {
    // The result is not kept; this block only runs the lookup.
    QuestionCollectionRecord handlerDisplay = new QuestionCollectionRecord();
    // get the questions for a field-instance
    handlerDisplay.getFieldQuestions(SagID, DataID, FieldID, topicId, requiredLevel, true, numberOfQuestions, conn);
    }
    // render query and update - questions for a field question approach 2
    {
    QuestionCollectionRecord handlerUpdate = new QuestionCollectionRecord();
    QuestionCollectionRecordField update = handlerUpdate.getFieldQuestions(SagID, DataID, FieldID, topicId, requiredLevel, true, numberOfQuestions, conn);
    // Simulate UI input
    int firstQuestionID = update.questionList.get(0).question.questionId;
    // Stores answer 3 on the first question returned; get(0) above throws if the field has no
    // questions.
    handlerUpdate.updateAnswer(SagID, DataID, FieldID, firstQuestionID, 3, conn);
    // store all updated data fields
    handlerUpdate.saveToDatabaseUpdate(SagID, DataID, FieldID, conn);
    }
    // Reached only when both blocks finish without an exception.
    DbClose.close(conn);
  }
}
