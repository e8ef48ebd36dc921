package dk.lanlarex.blanket.form.handler.message;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.handler.SmsDelivery;
import dk.lanlarex.util.RegexMatcher;

public class MessageHandlerPhone implements MessageHandler {

    /**
     * Accepts recipients given as a phone number
     */
    @Override
    public boolean isCorrectType(String to) {
        return RegexMatcher.isPhone(to);
    }

    /**
     * Sends the message as an SMS
     */
    @Override
    public boolean sendMessage(String to, String subject, String message) throws Exception {
        // Tags are stripped, but HTML entities and the newlines between lines are kept.
        String messageTxt = message.replaceAll("\\<[^>]*>", ""); // We are dealing with SMS so we remove HTML
        // Handle possible test mode
        if (Policy.smsTestMode) {
            // In SMS test mode every SMS goes to the test number, and the original recipient is
            // not kept.
            to = Policy.smsTestNumber;
            // The test number can be set to e-mail, in which case we send an e-mail instead of an SMS.
            if (RegexMatcher.isEmail(to)) {
                subject = "EMULATED SMS SENT TO [" + to + "]";
                // The original subject is replaced. It shows the test address, not the intended
                // phone number.
                SendMailInterface.getMailer().sendMail(to, Policy.smtpSystemEmail, subject, messageTxt);
                return true;
            }

        }
        SmsDelivery.sendSms(to, messageTxt);
        return true;
    }

    public static void main(String args[]) {
        System.out.println(RegexMatcher.isPhone("030303-3333"));
    }
}
