/*
 * Links a variant to a field of the same form through SagID, VariantID and FeltID.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formvariantfield extends PersistTable
{
	String	SagID;
	String	VariantID;
	String	FeltID;
	String	UUID;
}
