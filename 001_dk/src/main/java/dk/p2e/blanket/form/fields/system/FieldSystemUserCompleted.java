package dk.p2e.blanket.form.fields.system;

/**
 * System field holding the UserID of the user that completed a task.<br>
 * 
 * @see FieldSystemUserCreated
 * @see FieldSystemUserModified
 * @see FieldSystemUserStatusSet
 */
public class FieldSystemUserCompleted extends FieldSystemUser
{
}
