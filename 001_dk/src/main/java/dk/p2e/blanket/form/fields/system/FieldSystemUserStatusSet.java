package dk.p2e.blanket.form.fields.system;

/**
 * System field holding the UserID of the user that set the status.<br>
 * 
 * @see FieldSystemUserCreated
 * @see FieldSystemUserModified
 * @see FieldSystemUserCompleted
 */
public class FieldSystemUserStatusSet extends FieldSystemUser
{
}
