package dk.p2e.blanket.form.fields.system;

/**
 * System field holding the UserID of the user that created the task.<br>
 * 
 * @see FieldSystemUserModified
 * @see FieldSystemUserCompleted
 * @see FieldSystemUserStatusSet
 */
public class FieldSystemUserCreated extends FieldSystemUser
{
}
