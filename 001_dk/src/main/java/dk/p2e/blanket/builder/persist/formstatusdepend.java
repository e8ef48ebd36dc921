/*
 * Links a form status to a field and a dependency expression, with every value stored as a String.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formstatusdepend extends PersistTable
{
	String	SagID;
	String	UUID;
	String	StatusID;
	String	DependFeltID;
	String	DependExpression;
}
