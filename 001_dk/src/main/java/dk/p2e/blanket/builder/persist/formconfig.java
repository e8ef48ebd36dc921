/*
 * Stores one ConfigName and ConfigValue pair for the form given by SagID, all as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formconfig extends PersistTable
{
	String	SagID;
	String	ConfigName;
	String	ConfigValue;
	String	UUID;
}
