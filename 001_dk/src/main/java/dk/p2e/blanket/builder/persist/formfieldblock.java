/*
 * Names one field block of a form through SagID, BlockID, BlockName and UUID, all Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formfieldblock extends PersistTable
{
	String	SagID;
	String	BlockID;
	String	BlockName;
	String	UUID;
}
