package dk.lanlarex.blanket.form.handler.message;

/**
 * A recipient string is matched to a channel by isCorrectType before sendMessage is called on the
 * same handler.
 */
public interface MessageHandler {
    /**
     * Tells whether the recipient is of the type this handler delivers to, such as email or phone
     */
    public boolean isCorrectType(String to);

    /**
     * Sends the message to the recipient
     */
    public boolean sendMessage(String to, String subject, String message) throws Exception;
}
