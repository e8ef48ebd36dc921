/*
 * Holds one lookup value for a form field; ParentLookupID can refer to another lookup entry, and
 * every column is a String.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formfieldlookup extends PersistTable
{
	String	SagID;
	String	FeltID;
	String	UUID;
	String	LookupID;
	String	ParentLookupID;
	String	Value;
	String	ValueAlias;
	String	SortOrder;
	String	IsActive;
	String	ValueI18N;
}
