/*
 * Records read and write flags for a group on a form block in a given status, all as Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formpermission extends PersistTable
{
	String	SagID;
	String	UUID;
	String	BlockID;
	String	StatusID;
	String	GroupID;
	String	AllowRead;
	String	AllowWrite;
}
