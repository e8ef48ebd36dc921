/*
 * Maps one source FieldExpression to LocalFieldName for an integration, with key and value flags,
 * regular and numerical expressions, codeunit settings and a default for nulls.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class integrationfieldmap extends PersistTable
{
	String	IntegrationID;
	String FieldExpression;
	String  IsKey;
	String  IsValue;
	String  RegularExpression;
	String NumericalExpression;
	String  CodeunitName;
	String  DefaultOnNull;
	String  CodeunitConfig;
	String  LocalFieldName;
}
