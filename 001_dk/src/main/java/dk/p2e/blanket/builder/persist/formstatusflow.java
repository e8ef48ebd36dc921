/*
 * Holds one FromStatusID and ToStatusID pair for the form given by SagID, as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formstatusflow extends PersistTable
{
	String	SagID;
	String	UUID;
	String	FromStatusID;
	String	ToStatusID;
}
