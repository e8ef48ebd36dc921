/*
 * Holds XML source settings for an integration. These are the location and credentials, XPath
 * expressions for nodes, filter, ID and timestamp, validation and create/update flags, and the
 * target table.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class integrationxml extends PersistTable
{
	String	IntegrationID;
	String	doCreate;
	String	doUpdate;
	String	xPathNodes;
	String DoValidateXML;
	String xPathWhere;
	String xPathID;
	String  xPathTimeStamp;
	String LocationURI;
	String LocationIsWebservice;
	String TargetTable;
	String LocationUsername;
	String  LocationPassword;
}
