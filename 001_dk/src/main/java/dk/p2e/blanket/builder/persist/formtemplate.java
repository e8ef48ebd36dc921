/*
 * Holds one named text template of a form with its format ID and active flag, as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formtemplate extends PersistTable
{
	String	SagID;
	String	UUID;
	String FormatID;
	String	TemplateID;
	String	Name;
	String	TextContent;
	String	IsActive;
}
