/*
 * Renders a public page in two passes. Without an EmailMatch parameter it returns a form that
 * submits back to this same command with the email and the AltToken flag. With EmailMatch it looks
 * the email up in a configured solution's data table; on a match it mails a link carrying an
 * anonymous token for that record. All page texts, mail texts and the lookup target are read from
 * system configuration on every call. Any exception ends the request, and its message is returned
 * as the page.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublic;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class PagePublicTokenBuilder extends CodeunitPagecontentPublic {
  /**
   * The config constants name system configuration values. The two response keys are spelled
   * "Reponse", so configuration entries must use that spelling to be found.
   */
  private static final String configFormHeader = "FormHeader";
  private static final String configFormFooter = "FormFooter";
  private static final String configFormIntroduction = "FormIntroduction";
  private static final String configFormSubmitButton = "FormSubmitButton";
  private static final String configFormResponseSuccess = "FormReponseSuccess";
  private static final String configFormResponseFailure = "FormReponseFailure";

  private static final String configLookupSolution = "LookupSolution";
  private static final String configLookupFieldName = "LookupFieldName";
  private static final String configTokenInterface = "TokenInterface";

  /**
   * Used in place of TokenInterface when the submitted AltToken value is 1.
   */
  private static final String configTokenInterfaceAlt = "TokenInterfaceAlt";

  private static final String configEmailHeader = "EmailHeader";
  private static final String configEmailContent = "EmailContent";

  /**
   * The form's hidden command field sends the submitted values back to this class, and the
   * presence of EmailMatch selects the lookup branch.
   */
  private static final String paramEmail = "EmailMatch";
  private static final String paramToken = "AltToken";

  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    try {
      // Config values
      String FormHeader = getSystemConfigurationValue(command, configFormHeader);
      String FormFooter = getSystemConfigurationValue(command, configFormFooter);
      String FormIntroduction = getSystemConfigurationValue(command, configFormIntroduction);
      String FormSubmitButton = getSystemConfigurationValue(command, configFormSubmitButton);
      String FormReponseSuccess = getSystemConfigurationValue(command, configFormResponseSuccess);
      String FormReponseFailure = getSystemConfigurationValue(command, configFormResponseFailure);
      String LookupSolution = getSystemConfigurationValue(command, configLookupSolution);
      String LookupFieldName = getSystemConfigurationValue(command, configLookupFieldName);
      String TokenInterface = getSystemConfigurationValue(command, configTokenInterface);
      String EmailHeader = getSystemConfigurationValue(command, configEmailHeader);
      String EmailContent = getSystemConfigurationValue(command, configEmailContent);
      String TokenInterfaceAlt = getSystemConfigurationValue(command, configTokenInterfaceAlt);

      // Only TokenInterface is required; the other configuration values are appended as they are,
      // so an empty one just adds nothing.
      if (TokenInterface.isEmpty())
        return "Codeunit is not yet configured";

      StringBuilder output = new StringBuilder();
      output.append(FormHeader);

      // The branch depends on whether the key is present, not on its value, so a submitted empty
      // email still runs the lookup.
      if (!parameters.containsKey(paramEmail)) {
        // The flag is echoed into a hidden field so that a page opened with AltToken=1 still uses
        // the alternate interface after submit.
        int useAltInterface = Parser.getInteger(parameters.get(paramToken));

        output.append(FormIntroduction);
        output.append("<form>");
        output.append("<input type='hidden' name='command' value='dk.p2e.blanket.codeunit.common.PagePublicTokenBuilder'>");
        output.append("<input type='hidden' name='" + paramToken + "' value='" + useAltInterface + "'>");
        output.append("<p><input type='text' name='" + paramEmail + "' size='50'></p>");
        output.append("<p><input type='submit' value='" + FormSubmitButton + "'></p>");
        output.append("</form>");
      } else {
        // Only the exact value 1 switches interfaces; any other value keeps the primary one.
        if (Parser.getInteger(parameters.get(paramToken)) == 1)
          TokenInterface = TokenInterfaceAlt;

        String email = (String)parameters.get(paramEmail);

        Definition solution = command.getDefinition(LookupSolution);
        // The table is data_ plus the solution's FORMSYSTEMNAME, and LookupFieldName is the column
        // compared with the email. For example, system name customers and field Email give SELECT
        // DataID FROM data_customers WHERE Email=?.
        String tableName = "data_" + solution.FORMSYSTEMNAME;
        // Stays 0 when no row matches; if several rows match, only the first one's DataID is used.
        int DataID = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          Connection conn = command.getConnection();
          ps = conn.prepareStatement("SELECT DataID FROM " + tableName + " WHERE " + LookupFieldName + "=?");
          ps.setString(1, email);
          rs = ps.executeQuery();
          if (rs.next())
            DataID = rs.getInt(1);
        } finally {
          DbClose.close(ps);
          DbClose.close(rs);
        }
        // The failure text covers both no match and a matched row whose DataID is not positive.
        if (DataID > 0) {
          sendTokenToUser(email, EmailHeader, EmailContent, solution.FORMID, DataID, TokenInterface);
          output.append(FormReponseSuccess);
        } else {
          output.append(FormReponseFailure);
        }
      }

      output.append(FormFooter);

      return output.toString();

    } catch (Exception e) {
      return e.getMessage();
    }
  }

  /**
   * Builds the link parameter as DataID-revision-hash, with revision fixed at 0 and the hash taken
   * over the solution FORMID (passed as SagID), DataID and revision; DataID 42 gives 42-0-<hash>.
   * The interface URL is added to the mail body after a newline, as an anchor whose text is the
   * URL itself, and the message is queued rather than sent at once.
   */
  private void sendTokenToUser(String email, String emailSubject, String emailMessage, int SagID, int DataID, String webinterface) {
    // Access token
    int revision = 0;
    String param = DataID + "-" + revision + "-" + AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, revision);
    String links = ServletURL.getServerInterfaceUrl(webinterface, param);
    
    // Message content
    links = "<a href='" + links + "'>" + links + "</a>";
    SendMailInterface.sendMessageQueued(email, emailSubject, emailMessage + "\n" + links, c.getConnection());
  }
  
  /**
   * Sends every configuration read in execute through one place, delegating straight to Command.
   */
  private String getSystemConfigurationValue(Command command, String configName) throws Exception {
    return command.getSystemConfigurationValue(configName);
  }
}
