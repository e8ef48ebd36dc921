/*
 * Holds one action tied to a form status. It groups send, task, export, execute and shift
 * settings, and each group has its own active flag. Every member is a String, so timedDelay and
 * taskSolveAtOffset become numbers only once the reading code parses them. The class adds no
 * behaviour beyond PersistTable.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formstatusaction extends PersistTable
{
	String  SagID;
	String  StatusID;
	String  UUID;
	String  Title;
	String  ActionTypeID;
	String  timedDelay;
	String timedField;
	String  sendActive;
	String  sendMessageSubject;
	String sendMessageBody;
	String  sendFieldUser;
	String  sendFieldGroup;
	String sendFieldEmail;
	String  sendEmail;
	String  taskActive;
	String  taskTitle;
	String  taskField;
	String taskFieldSolveBy;
	String taskFieldSolveAt;
	String  taskSolveAtOffset;
	String exportActive;
	String  exportLocation;
	String executeActive;
	String  executeHandler;
	String shiftActive;
	String  shiftStatusID;
	String sendGruppeID;
	String sendTokenInterface;
	String sendFailedStatusID;
}
