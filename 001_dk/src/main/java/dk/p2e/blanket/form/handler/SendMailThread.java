package dk.p2e.blanket.form.handler;

/**
 * Sends one message (mail or SMS, whatever handler accepts the destination) in its own thread so
 * the caller does not wait for the mail server.
 */
public class SendMailThread extends Thread {

    private final String to;
    private final String subject;
    private final String message;

    public SendMailThread(String to, String subject, String message) {
        this.to = to;
        this.subject = subject;
        this.message = message;
    }

    /**
     * The send runs on a new thread only after start(). Calling run() directly would block the
     * caller until the mail server answers.
     */
    @Override
    public void run() {
        // sendMessage logs its own failures
        SendMailInterface.sendMessage(to, subject, message);
    }
}
