/*
 * Holds one category entry for a form field: IntervalStartValue with its label, colour and image,
 * all as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formfieldcategory extends PersistTable
{
	String	SagID;
	String	FeltID;
	String	UUID;
	String	IntervalStartValue;
	String	Category;
	String	CategoryColor;
	String	CategoryImage;
}
