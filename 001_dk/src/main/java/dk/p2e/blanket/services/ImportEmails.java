/*
 * Reads the POP3 inbox and stores each unseen mail sent to an address of the form
 * prefix.SagID.FeltID.DataID[.passcode] at the configured domain in that form's mail-list table.
 * execute logs in, passes each unseen message to handleEmail and logs out. handleEmail finds the
 * receiver, checks the sender with EmailPermissionHandler, builds subject, body and attachment
 * list, and saves the raw message through DbStorage. Stored messages are flagged DELETED and
 * removed on logout, while failing ones are flagged SEEN.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStorage;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.EmailPermissionHandler;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

public class ImportEmails extends Service {

  String pop3server;
  String pop3username;
  String pop3password;
  String pop3domain;
  EmailPermissionHandler guard = null;
  Store store;
  Folder folder;

  public ImportEmails() {
  }

  @Override
  public void execute() {

    try {
      pop3domain = Policy.mailDomain;
      pop3server = Policy.mailServer;
      pop3username = Policy.mailUsername;
      pop3password = Policy.mailPassword;

      guard = new EmailPermissionHandler();

      login();

      Message[] messages = folder.getMessages();

      writeText(messages.length + " new messages found");
      for (int ii = 0; ii < messages.length; ii++) {
        Message m = messages[ii];
        try {
          // Only unseen messages are processed; a failed one is flagged SEEN below, so this check
          // skips it afterwards.
          if (!m.getFlags().contains(Flags.Flag.SEEN)) {
            handleEmail(m);
          }
        } catch (Exception e) {
          // Any failure of one message, including a rejected address or sender, marks it SEEN and
          // moves on to the next message.
          m.setFlag(Flags.Flag.SEEN, true);
          EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Message error (now flagged SEEN)", null, e);
        }
      }

      logout();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Throws on every rejection so the caller flags the message; on success the message is flagged
   * DELETED.
   */
  private void handleEmail(Message m) throws Exception {
    Vector<String> names = getAllReceivers(m);

    // Removes the matched address from names, so names then holds only the other receivers.
    String receiver = findServerAddress(names);

    if (receiver == null) {
      throw new Exception("No valid recepient");
    }

    Systemout.printservice("Message found for:" + receiver);

    // fetch mailbox reference:
    String[] parts = receiver.split("\\.");
    // For receiver "box.12.3.45.abc" the parts give SagID 12, FeltID 3, DataID 45 and passcode
    // "abc"; without a fifth part the passcode is empty.
    if (parts.length < 4) {
      throw new Exception("Malformed email address");
    }

    int SagID = Parser.getInteger(parts[1]);
    int FeltID = Parser.getInteger(parts[2]);
    int DataID = Parser.getInteger(parts[3]);
    String passcode = (parts.length > 4) ? parts[4] : "";

    String tablename = ServerRessources.getCache(true).getDefinition(SagID, conn).FORMSYSTEMNAME;
    String tablenameEmail = DbNames.DATA_PREFIX + tablename + DbNames.MAILLIST_POSTFIX;

    // test address for permission
    String from = m.getFrom()[0].toString();

    boolean allow = guard.testUser(from, tablename, SagID, FeltID, DataID, passcode, conn);

    if (!allow) {
      throw new Exception("Failed email validation");
    }

    // message is put in DB
    String tocc = names.isEmpty() ? "<" + receiver + "@" + pop3domain + "> SERVER" : names.get(0);
    String date = FormatDatetime.getDbFormatted(m.getSentDate());
    String subj = decodeMimeText(m.getSubject());

    // build a note of all attached files and a body of attached as well as other text
    StringBuilder filelist = new StringBuilder("");
    StringBuilder body = new StringBuilder("");
    try {
      // A message that is not multipart makes this cast throw; the empty catch then leaves the
      // body empty, so the whole content is used below.
      Multipart multipart = (Multipart) m.getContent();
      int n = multipart.getCount();
      for (int i = 0; i < n; i++) {
        Part part = multipart.getBodyPart(i);
        String disposition = part.getDisposition();

        // Attachment and inline parts only add their file name to the list; every other part adds
        // its content to the body.
        if ((disposition != null)
                && ((disposition.equals(Part.ATTACHMENT)) || (disposition.equals(Part.INLINE)))) {
          filelist.append(part.getFileName() + "\n");
        } else {
          body.append(part.getContent());
        }
      }
    } catch (Exception e) {
    }

    if (body.length() == 0) {
      body.append(m.getContent());
    }
    if (filelist.length() > 0) {
      body.append("\n\r\n\r--------------------------\n\r\n\r" + filelist);
    }

    // Create a temp file before saving to DB
    String fileCopyName = Policy.folderUploadTemp + "/temp_" + new Date().getTime() + ".eml";
    File fileCopy = new File(fileCopyName);
    OutputStream out = new FileOutputStream(fileCopy);
    m.writeTo(out);
    out.close();
    // a missing file means the virus scanner removed it
    if (!fileCopy.exists()) {
      throw new Exception("Virus found in email");
    }
    // delegate to DB and receive InputStream
    InputStream in = new FileInputStream(fileCopy);

    try {
      DbStorage.saveMailToDb(conn, tablenameEmail, in, FeltID, DataID,
              from, tocc, subj, date, body.toString(), filelist.toString());
      // The temp file is removed and the message flagged DELETED only after the save worked; on
      // failure the file stays and its name goes into the error.
      fileCopy.delete();
      m.setFlag(Flags.Flag.DELETED, true);
    } catch (Exception e) {
      throw new Exception("Error saving message (file kept at server): " + fileCopy.getName() + " > " + e.getMessage());
    } finally {
      in.close();
    }
  }

  /**
   * Decodes MIME encoded words in header text; any decoding failure gives an empty string.
   */
  private String decodeMimeText(String s) {
    try {
      s = MimeUtility.decodeText(s);
    } catch (Exception e) {
      s = "";
    }
    return s;
  }

  private Vector<String> getAllReceivers(Message m) throws Exception {
    Vector<String> receivers = new Vector<String>();

    // first find relevant header to match
    String pattern = ".*<[_A-Za-z0-9-]+\\.([0-9]+)\\.([0-9]+)\\.*([0-9]+)*@" + pop3domain.replace(".", "\\.") + ">.*";

    String[] mr = m.getHeader("Received");

    // since email servers can follow multiple paths (SecureMX etc..) we ONLY read the first address found!
    for (int i = 0; i < mr.length; i++) {
      String s = mr[i].replace("\n", "").replace("\r", "");
      if (s.matches(pattern)) {
        Pattern find = Pattern.compile(".*<(.*)>.*");
        Matcher mf = find.matcher(s);
        if (mf.matches()) {
          receivers.add(decodeMimeText(mf.group(1)));
          return receivers;
        }
      }
    }

    // Without a matching Received header, all To and then all Cc addresses are collected, in that
    // order.
    if (m.getRecipients(Message.RecipientType.TO) != null) {
      int toCount = m.getRecipients(Message.RecipientType.TO).length;
      for (int i = 0; i < toCount; i++) {
        receivers.add(decodeMimeText(m.getRecipients(Message.RecipientType.TO)[i].toString()));
      }
    }
    if (m.getRecipients(Message.RecipientType.CC) != null) {
      int ccCount = m.getRecipients(Message.RecipientType.CC).length;
      for (int i = 0; i < ccCount; i++) {
        receivers.add(decodeMimeText(m.getRecipients(Message.RecipientType.CC)[i].toString()));
      }
    }
    return receivers;
  }

  /**
   * Returns the part before "@" of the first name ending with the mail domain, e.g. "box.12.3.45"
   * from "box.12.3.45@domain", or null when none matches.
   */
  private String findServerAddress(Vector<String> names) {
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      if (name.endsWith(pop3domain)) {
        names.remove(i);
        return name.split("@")[0];
      }
    }
    return null;
  }

  /**
   * Uses the default mail session with empty properties and opens INBOX read-write, which setting
   * the SEEN and DELETED flags needs.
   */
  private void login() throws NoSuchProviderException, MessagingException {
    // Get a Properties object
    Properties props = new Properties();

    Session session = Session.getDefaultInstance(props, null);
    store = session.getStore("pop3");
    store.connect(pop3server, pop3username, pop3password);
    folder = store.getFolder("INBOX");
    folder.open(Folder.READ_WRITE);
  }

  private void logout() throws MessagingException {
    // Passing true expunges the messages flagged DELETED, removing the stored mails from the
    // server.
    folder.close(true);
    store.close();
  }

  /**
   * Checks that the mail server accepts the current login settings by logging in and out; a
   * failure is logged as an integration error and returns false.
   */
  public boolean testReady() {
    try {
      login();
      logout();
      return true;
    } catch (Exception ex) {
      EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Mail server login failed", this, ex);
      return false;
    }
  }

  public static void main(String[] args) {
    try {
      Policy.connectionPoolActive = false;
      DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledb_test", "dbuser", "<password>");
      Connection conn = DbConnection.getConnection(true);
      Policy.mailDomain = "mail.example";
      Policy.mailServer = "pop3.mail.example";
      Policy.mailUsername = "server@mail.example";
      Policy.mailPassword = "<password>";

      ImportEmails t = new ImportEmails();
      t.conn = conn;
      t.execute();
      conn.close();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }
}
