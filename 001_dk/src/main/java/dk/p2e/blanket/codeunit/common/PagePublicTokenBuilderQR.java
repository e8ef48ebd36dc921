package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.token.TokenHandler;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecord;

import java.util.Hashtable;

/**
 * This codeunit gives public access to data by using security tokens provided as QR-code image.
 */
public class PagePublicTokenBuilderQR extends CodeunitPagecontent {
  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    try {
      int SagID = Parser.getInteger(parameters.get("SagID"));
      int DataID = Parser.getInteger(parameters.get("DataID"));
      String interfaceName = (String)parameters.get("interface");

      // Impersonated sessions are refused before any data is read.
      if (user.isImpersonation())
        throw new Exception("External users cannot create access tokens");

      // Reading the data is used for checking access rights
      Session session = SessionFactory.getSession(this);
      // The record is read with the user's own rights. If no data comes back, the user has no
      // access and no token is made.
      SolutionRecord check = new SolutionRecord(SagID, DataID, session, false, user);
      if (!check.anyData())
        throw new Exception("Data is not available for you");

      // Generate security token and return image with QR-code as url
      String qrEncoder = command.getConfigurationValue("QREncodingServiceURL", "https://qrservice.example/qr/encode");
      String picUrl = qrEncoder + "?" + TokenHandler.getTokenValue(SagID, DataID, interfaceName);

      // The returned string is a complete HTML document holding only the QR image.
      setContentIsRaw();
      StringBuilder html = new StringBuilder();
      html.append("<html><body>");
      html.append("<img src='").append(picUrl).append("'>");
      html.append("</body></html>");
      return html.toString();

    } catch (Exception e) {
      return e.getMessage();
    }
  }
}
