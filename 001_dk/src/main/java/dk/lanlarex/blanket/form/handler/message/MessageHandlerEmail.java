package dk.lanlarex.blanket.form.handler.message;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;

public class MessageHandlerEmail implements MessageHandler {

    static final String testOverloadMarker = "[IgnoreTestMode]";

    /**
     * Accepts recipients given as an e-mail address
     */
    @Override
    public boolean isCorrectType(String to) {

        // Any string containing "@" is taken as an email address, with no further validation.
        return to.contains("@");
    }

    /**
     * Sends the message as an e-mail
     */
    @Override
    public boolean sendMessage(String to, String subject, String message) throws Exception {
        // In SMTP test mode, mail is redirected to the test address unless the subject ends with
        // the marker.
        if (Policy.smtpTestMode) {
            // We are running in test mode, and the SMTP should go to the test email.
            try {
                boolean testOverload;
                // Only a marker at the very end of the subject counts. replace then removes every
                // occurrence of it, for example "Hi [IgnoreTestMode]" becomes "Hi".
                testOverload = subject.endsWith(testOverloadMarker);
                if (testOverload) {
                    // The marker overrides test mode, so the mail goes to the real recipient
                    subject = subject.replace(testOverloadMarker, "").trim();
                } else {
                    // In Test mode we want to know who the email was intended for
                    subject = subject + " [" + to + "]";
                    to = Policy.smtpTestEmail;
                }
            } catch (Exception e) {
                // We had an error identifying the test status of the send-to e-mail, causing us to send the mail
                // to the specified test email anyway, just to be sure.
                to = Policy.smtpTestEmail;
            }
        }
        message = SendMailInterface.fixNewlines(message);
        SendMailInterface.getMailer().sendMail(to, Policy.smtpSystemEmail, subject, message);
        return true;
    }

}
