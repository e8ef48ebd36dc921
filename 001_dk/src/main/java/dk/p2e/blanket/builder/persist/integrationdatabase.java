/*
 * Holds database source settings for an integration: FROM and WHERE text, key field, create/update
 * flags and target table.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class integrationdatabase extends PersistTable
{
	String	IntegrationID;
	String	FromClause;
	String WhereClause;
	String FieldPrimaryKey;
	String  doCreate;
	String  doUpdate;
	String  RemoteDatabaseID;
	String  TargetTable;
}
