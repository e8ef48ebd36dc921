/*
 * Renders a quiz form field that draws a random set of questions from one topic for a record and
 * stores the answers chosen. initialize reads the field configuration, reuses or creates the
 * QuestionCollectionRecord kept in the command's shared objects, and gets this field's questions
 * from it. Those questions are drawn and inserted once, then reloaded on later visits. The render
 * methods show each question either as radio buttons or as a graded result.
 * updateValuesFromParameter reads the posted values back under the same element ids, saves them
 * and sets FieldValue to the point sum.
 */
package dk.p2e.blanket.form.fields.question;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.FormatNumber;
import dk.p2e.util.Parser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class FormFieldQuizRandomList extends Field
{
  public FormFieldQuizRandomList()
  {
    isValueUpdateTable = true;
    isTypeNumber = true;
    isAlignRight = true;
  }

  /**
   * These defaults are overwritten in initialize; because they are static, every instance of this
   * class shares them.
   */
  static int topicId = 1;
  static int requiredLevel = 0;
  static int numberOfQuestions = 3;
  /**
   * questions stays null in list mode, since initialize loads it only outside list mode; every
   * renderer except renderItemList and renderItemSearchField reads it.
   */
  QuestionCollectionRecordField questions;
  QuestionCollectionRecord handler;

  public void initialize(Command command, Security security)
  {
    super.initialize(command, security);
    if (!command.listMode)
    {
      // FieldConfig1 is the number of questions, FieldConfig2 the required level and FieldConfig3
      // the topic id.
      numberOfQuestions = Parser.getInteger(FieldConfig1);
      topicId = Parser.getInteger(FieldConfig3);
      requiredLevel = Parser.getInteger(FieldConfig2);


      // One QuestionCollectionRecord is kept per command, so every quiz field of the same record
      // shares a single load of stored responses.
      if (command.sharedObjects.contains("QuestionHandler"))
        handler = (QuestionCollectionRecord) command.sharedObjects.get("QuestionHandler");
      else
      {
        handler = new QuestionCollectionRecord();
        command.sharedObjects.put("QuestionHandler", handler);
      }

      // Questions flagged special are offered only when the user is not impersonating.
      boolean allowSpecial = !security.isImpersonation();
      questions = handler.getFieldQuestions(command.SagID, command.DataID, FeltID, topicId, requiredLevel, allowSpecial, numberOfQuestions, command.getConnection());
    }
  }

  public String renderItemShow()
  {
    StringBuilder s = new StringBuilder();
    ArrayList<PhysicalQuestion> list = questions.getQuestionList();
    for (int i = 0; i < list.size(); i++)
    {
      PhysicalQuestion pq = list.get(i);
      s.append(renderQuestionAnswered(pq));
      if (i < list.size() - 1)
        s.append("<hr/>");
    }
    return s.toString();
  }

  /**
   * A question with no answer is shown as wrong with a missing-answer note. The right answer is
   * shown only when the answer earned zero points, so a correct answer worth 0 points also reveals
   * it.
   */
  public String renderQuestionAnswered(PhysicalQuestion pq)
  {
    boolean isCorrect = pq.questionAnswer != null && pq.questionAnswer.isCorrect;
    String resultClass = isCorrect ? "quizCorrect" : "quizWrong";
    String result = isCorrect ? c.language.QuizCorrect : c.language.QuizWrong;

    StringBuilder s = new StringBuilder();

    s.append("<div class='quizQuestion " + resultClass + "'>");

    s.append("<h3>" + pq.question.title + "</h3>");
    s.append("<p>" + pq.question.question + "</p>");

    if (pq.question.pictureUrl != null)
    {
      s.append("<p><img src='" + pq.question.pictureUrl + "'/></p>");
    }
    s.append("<p>" + "</p>");
    if (pq.questionAnswer != null)
    {
      String points = FormatNumber.fixNumberDouble(pq.getPoints());

      s.append("<p>" + "<span class='quizHeader'>" + c.language.QuizHeaderYourAnswer + ": </span>" + "<span class='quizAnswer'>" + pq.questionAnswer.answer + "</span>" + "</p>");
      s.append("<p>" + "<span class='quizHeader'>" + c.language.QuizHeaderResult + ": </span>" + "<span class='quizResult'>" + result + "</span> ");
      if (pq.getPoints() > 0)
        s.append("<span class='quizPoints'>(" + points + " " + c.language.QuizPoints + ")</span>");
      s.append("</p>");

      if (pq.getPoints() == 0)
      {
        s.append("<p>");
        s.append("<span class='quizHeader'>" + c.language.QuizHeaderRightAnswer + ": </span>");
        s.append("<span class='quizAnswerRight'>" + pq.question.getCorrectAnswer() + "</span>");
        s.append("</p>");
      }

    } else
      s.append("<p>" + "<span class='quizHeader'>" + c.language.QuizHeaderAnswer + ": </span>" + "<span class='quizAnswer'>" + c.language.QuizMissing + "</span>" + "</p>");

    s.append("</div>");


    return s.toString();
  }

  public static String prefixAnswerId = "AnswerValue";

  /**
   * The radio group and updateValuesFromParameter both build their key here, for example
   * DATA_PREFIX + FieldName + "_42" for question 42, so rendered inputs and posted values stay
   * matched.
   */
  private String getInputElementId(PhysicalQuestion pq)
  {
    return HttpNames.DATA_PREFIX + FieldName + "_" + pq.question.questionId;
  }


  public String renderQuestionUnanswered(PhysicalQuestion pq)
  {
    String inputId = getInputElementId(pq);
    String value = pq.questionAnswer != null ? pq.questionAnswer.id + "" : "";

    ArrayList<LogicalQuestionAnswer> answerList = pq.question.getAnswerList();
    // keys and elements are parallel lists, so position i holds the answer id and its text, in the
    // question's answer order.
    Vector keys = new Vector();
    Vector elements = new Vector();

    for (int i = 0; i < answerList.size(); i++)
    {
      LogicalQuestionAnswer answer = answerList.get(i);
      keys.add("" + answer.id);
      elements.add(answer.answer);
    }


    String selector = ElementInput.renderRadioButtons(inputId, value, elements, keys, true);


    StringBuilder s = new StringBuilder();

    s.append("<div class='quizQuestion quizUnanswered'>");

    s.append("<h3>" + pq.question.title + "</h3>");
    s.append("<p>" + pq.question.question + "</p>");

    if (pq.question.pictureUrl != null)
      s.append("<p><img src='" + pq.question.pictureUrl + "'/></p>");


    s.append("<p>" + "</p>");
    s.append("<p>" + "<span class='quizResponse'>" + c.language.QuizHeaderAnswer + ": </span>" + "</p>");
    s.append("<p>" + "<span class='quizAnswer'>" + selector + "</span>" + "</p>");
    s.append("</div>");

    return s.toString();
  }

  static boolean allowEditing = false;

  /**
   * Unanswered questions get radio buttons and answered ones are shown graded, unless allowEditing
   * is set. The score summary appears only once every question has an answer.
   */
  public String renderItemEdit()
  {
    StringBuilder s = new StringBuilder();
    ArrayList<PhysicalQuestion> list = questions.getQuestionList();

    boolean allAnswered = true;
    for (int i = 0; i < list.size(); i++)
    {
      s.append("<div class='quizQuestionList'>");

      PhysicalQuestion pq = list.get(i);
      if (pq.questionAnswer == null || allowEditing)
        s.append(renderQuestionUnanswered(pq));
      else
        s.append(renderQuestionAnswered(pq));

      if (pq.questionAnswer == null)
        allAnswered = false;

      if (i < list.size() - 1)
        s.append("<hr/>");

      s.append("</div>");
    }

    // maxC is the question count; when it equals the maximum score, as with three questions worth
    // one point each, the correct count would repeat the points line and is left out.
    if (allAnswered)
    {
      double maxV = handler.getScoreMax(FeltID);
      double maxC = questions.getCount();
      String sum = FormatNumber.fixNumberDouble(handler.getScoreSum(FeltID));
      String max = FormatNumber.fixNumberDouble(maxV);

      s.append("<div class='quizQuestionSummary'>");
      s.append("<hr/>");
      s.append("<p class='quizScorePoints'>" + "Points" + ": " + sum + "/" + max + "</p>");
      if (maxV != maxC)
        s.append("<p class='quizScoreCounts'>" + "Correct" + ": " + questions.getCountCorrect() + "/" + maxC + "</p>");
      s.append("</div>");
    }
    return s.toString();
  }


  public String renderItemList()
  {
    return FormatNumber.fixNumberString(FieldValue);
  }

  public String renderItemSearchField(int i)
  {
    return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "") + " " + c.language.QuizPoints;
  }

  /**
   * A posted value above zero becomes that question's answer, and a question missing from the post
   * counts as missing only if it has no earlier answer. Changed answers are written in one update.
   * Returns 1 when answers are missing and DataID is non-zero, otherwise 0.
   */
  public int updateValuesFromParameter(Hashtable values)
  {
    int countMissing = 0;
    boolean anyUpdates = false;
    ArrayList<PhysicalQuestion> list = questions.getQuestionList();
    for (int i = 0; i < list.size(); i++)
    {
      PhysicalQuestion pq = list.get(i);
      String key = getInputElementId(pq);

      if (values.containsKey(key))
      {
        int answerId = Parser.getInteger((String) values.get(key));
        if (answerId > 0)
        {
          questions.setAnswer(pq.question.questionId, answerId);
          // needsUpdate is set only when the id matched one of the question's answers.
          if (pq.needsUpdate)
            anyUpdates = true;
        }

      } else if (!pq.isResponded())
      {
        countMissing++;
        ErrorMessage = "Missing answer for question";
      }
    }

    if (anyUpdates)
    {
      handler.saveToDatabaseUpdate(c.SagID, c.DataID, FeltID, c.getConnection());
      FieldValue = "" + handler.getScoreSum(FeltID);
      needsDatabaseUpdate = true;
    }


    if (c.DataID == 0)
      return 0;

    return (countMissing > 0) ? 1 : 0;
  }
}
