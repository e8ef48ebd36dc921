/*
 * Holds one answer choice as QuestionChoiceList reads it from a row.
 */
package dk.p2e.blanket.form.fields.extension;

public class QuestionChoiceItem
{
	int ChoiceID;
	boolean isActive;
	String Choice;
	String Answer;
	String ColorCode;
	String ImageURL;
	double ScoreValue;
}
