/*
 * Pairs a status, a field and an expression with a PositiveStatusID and a NegativeStatusID for one
 * form.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formstatusrouting extends PersistTable
{
	String	SagID;
	String	UUID;
	String	StatusID;
	String	DependFeltID;
	String	DependExpression;
	String	PositiveStatusID;
	String NegativeStatusID;
}
