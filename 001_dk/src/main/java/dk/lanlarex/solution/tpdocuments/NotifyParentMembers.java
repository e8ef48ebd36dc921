/*
 * Sends review result emails when a saved item's status changes. After an update, afterUpdateItem
 * reloads the configuration and checks the StatusID field. A match with the accept or failed
 * status ID leads to sendReviewEmail. That method looks up the email of each user who is a member
 * of the affiliate linked to the item's referenced document, and sendEmail queues one message per
 * address. A failed review also includes the HQ notes field in the body.
 */
package dk.lanlarex.solution.tpdocuments;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;

public class NotifyParentMembers extends CodeunitFormevents
{

    /**
     * These are default status IDs compared with the saved StatusID. getParameters replaces them
     * from the failedStatusID and acceptStatusID configuration keys.
     */
    int reviewFailedStatusID = 43;
    int reviewAcceptStatusID = 44;

    /**
     * Prefixing these solution names with DbNames.DATA_PREFIX gives the table names, and the
     * reference field names are the join columns in sendReviewEmail's query.
     */
    String affiliateSolutionName = "affiliate";
    String affiliateReferenceFieldName = "AFFILIATE";

    String documentSolutionName = "tpdocument";
    String documentReferenceFieldName = "DOCUMENT";

    /**
     * The value of this field is the HQ notes text added to a failed-review email.
     */
    String blockCommentsFieldName = "HQREVIEWMESSAGE";

    String reviewReadyNotifyEmail = "reviewer@customer.example";

    String reviewFailedMessage = "TPD document review FAILED";
    String reviewAcceptMessage = "TPD document accepted";

    /**
     * Called at the start of every afterUpdateItem, and each key uses the field's current value as
     * its fallback.
     */
    private void getParameters()
    {
        reviewFailedStatusID = Parser.getInteger(getConfigurationValue("failedStatusID", reviewFailedStatusID+""));
        reviewAcceptStatusID =Parser.getInteger(getConfigurationValue("acceptStatusID", reviewAcceptStatusID+""));
        affiliateSolutionName =                     getConfigurationValue("affiliateSolution", affiliateSolutionName);
        affiliateReferenceFieldName =               getConfigurationValue("affiliateReference", affiliateReferenceFieldName);
        documentSolutionName =                      getConfigurationValue("documentSolution", documentSolutionName);
        documentReferenceFieldName =                getConfigurationValue("documentReference", documentReferenceFieldName);
        blockCommentsFieldName =                    getConfigurationValue("documentBlockComments", blockCommentsFieldName);
        reviewReadyNotifyEmail =                    getConfigurationValue("reviewReadyNotifyEmail", reviewReadyNotifyEmail);
        reviewFailedMessage =                       getConfigurationValue("reviewFailedMessage", reviewFailedMessage);
        reviewAcceptMessage =                       getConfigurationValue("reviewAcceptMessage", reviewAcceptMessage);

    }

    @Override
    public void afterUpdateItem() throws Exception
    {
        getParameters();
        Field sf = c.fields.getElementByFieldName("StatusID");
        // Nothing is sent unless the status field is flagged needsDatabaseUpdate.
        if(sf.needsDatabaseUpdate)
        {
            String status = sf.getFieldValue();

            if(status != null)
            {
                Systemout.println("Checking status: "+status);
            }

            int dataStatusID = Parser.getInteger(status);

            // A status that matches neither ID sends nothing. If both IDs are configured the same,
            // only the accept branch runs.
            if(dataStatusID == reviewAcceptStatusID)
            {
                Systemout.println("Sending review ACCEPT email");
                sendReviewAcceptEmail();
            }
            else if(dataStatusID == reviewFailedStatusID)
            {
                Systemout.println("Sending review FAILED email");
                sendReviewFailedEmail();
            }
        }
    }

    private void sendReviewAcceptEmail()
    {
        sendReviewEmail(reviewAcceptMessage, "");
    }

    private void sendReviewFailedEmail()
    {
        String hqNotes = c.fields.getElementByFieldName(blockCommentsFieldName).getFieldValue();

        // Non-empty notes get a heading and a trailing blank line. Empty notes become an empty
        // string, so the body goes straight from the title to the item link.
        String notesFormatted = Parser.isEmpty(hqNotes) ? "" : "Notes from HQ:\n"+hqNotes+"\n"+"\n";

        sendReviewEmail(reviewFailedMessage, notesFormatted);
    }

    private void sendReviewEmail(String title, String comments)
    {

        // With the defaults, the query joins the document table's AFFILIATE column to the
        // affiliate table's DataID, then to the affiliate's member table and the user table. That
        // yields one EMAIL row per membership of the document's affiliate.
        int documentDataID = Parser.getInteger(c.fields.getElementByFieldName(documentReferenceFieldName).getFieldValue());
        String tableAffiliate = DbNames.DATA_PREFIX + affiliateSolutionName;
        String tableAffiliateMember = tableAffiliate + DbNames.MEMBER_POSTFIX;
        String tableDocument = DbNames.DATA_PREFIX + documentSolutionName;

        String sql =    "SELECT "+DbNames.USER+".EMAIL"+
                " FROM "+tableDocument+
                " JOIN "+tableAffiliate+" ON "+tableAffiliate+".DataID = "+tableDocument+"."+affiliateReferenceFieldName+
                " JOIN "+tableAffiliateMember+" ON "+tableAffiliateMember+".DataID = "+tableAffiliate+".DataID"+
                " JOIN "+DbNames.USER+" ON "+DbNames.USER+".UserID = "+tableAffiliateMember+".UserID"+
                " WHERE "+tableDocument+".DataID = " + documentDataID;


        Systemout.printsql(sql);
        ResultSet rs = null;
        try
        {
            rs = c.getConnection().createStatement().executeQuery(sql);

            // Each row queues one email. An exception is printed and ends the loop, so rows after
            // it get no email.
            while (rs.next())
            {
                String email = rs.getString(1);
                Systemout.println("Sending email to: "+email);

                sendEmail(email, title, comments);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DbClose.close(rs);
        }
    }

    private void sendEmail(String to, String message, String notesFormatted)
    {
        // Null or empty addresses are skipped. The subject is the title, and the body is the
        // title, a blank line, the optional notes, a link to this item and a sign-off.
        if(!Parser.isEmpty(to))
        {
            if(notesFormatted == null)
                notesFormatted = "";

            String body =   message+"\n"+"\n"+
                            notesFormatted+"Click to view item: \n"+

                    SendMailInterface.getLinkToItem(c.SagID, c.DataID) +"\n"+"\n"+
                            "Best regards\n"+
                            "TPD system";

            SendMailInterface.sendMessageQueued(to, message, body, c.getConnection());
        }

    }

}
