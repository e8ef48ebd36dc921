/*
 * Holds one named variant of a form field, with its help text and active flag, all stored as
 * Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formvariant extends PersistTable
{
	String	SagID;
	String	VariantID;
	String	FeltID;
	String	UUID;
	String	Variant;
	String	HelpText;
	String	IsActive;
}
