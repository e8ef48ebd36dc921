/*
 * Holds one choice of a form field with its response, style, score, sort order and active flag,
 * every value a String.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formfieldchoice extends PersistTable
{
	String	SagID;
	String	FeltID;
	String	UUID;
	String	Choice;
	String	Response;
	String StyleColor;
	String StyleImage;
	String	ScoreValue;
	String	SortOrder;
	String	IsActive;
}
