package dk.p2e.blanket.form.fields.system;

/**
 * System field holding the UserID of the user that last modified the task.<br>
 * 
 * @see FieldSystemUserCreated
 * @see FieldSystemUserCompleted
 * @see FieldSystemUserStatusSet
 */
public class FieldSystemUserModified extends FieldSystemUser
{
}
