/*
 * Describes one integration job: its type, name, interval in minutes and two error-handling flags,
 * all as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class integration extends PersistTable
{
	String	IntegrationID;
	String  IntegrationTypeID;
	String  JobName;
	String  MinutesInterval;
	String  DoAcceptErrors;
	String  DoContinueOnErrors;
}
