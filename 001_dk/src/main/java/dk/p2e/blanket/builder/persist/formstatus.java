/*
 * Describes one status of a form's workflow with its position, state flags, target minutes,
 * instructions and custom settings. Every member is a String, so xPosition, yPosition and the
 * minute targets become numbers only once the reading code parses them.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formstatus extends PersistTable
{
	String SagID;
	String UUID;
	String StatusID;
	String Status;
	String AssignGroupID;
	String SateliteModeID;
	String xPosition;
	String yPosition;
	String IsGeneral;
	String IsEndstate;
	String IsNewstate;
	String IsSkipValidate;
	String IsTarget;
	String TargetAvgMinutes;
	String TargetMaxMinutes;
	String Instructions;
	String CustomStyle;
	String CustomCodes;
	String CustomEvent;
	String StatusI18N;
	String IsActive;
	String IsHidden;
}
