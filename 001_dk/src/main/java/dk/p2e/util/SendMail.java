/*
 * Sends HTML mail over SMTP with JavaMail. Each constructor fixes the host and 60-second timeouts
 * in its Session, and the three-argument form also enables SMTP auth and stores credentials.
 * sendMail uses the static Transport.send when no credentials were given; otherwise it connects
 * explicitly with host, user and password.
 */
package dk.p2e.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class SendMail {
 
 
  /**
   * Built once by the constructor and reused by every sendMail call on this instance.
   */
  Session session;

  public SendMail() {
    Properties props= new Properties();
    props.put("mail.smtp.host", "localhost");
    setTimeouts(props);
    // getInstance gives each construction its own Session, so its properties hold for it
    // alone.
    session=Session.getInstance(props, null);    
  }

  public SendMail(String server) {    
    Properties props= new Properties();
    props.put("mail.smtp.host", server);
    setTimeouts(props);
    session=Session.getInstance(props, null);    
  }

  /**
   * Set true only by the three-argument constructor; only then are host, user and pass read by
   * sendMail.
   */
  boolean doLogin=false;
  String host="";
  String user="";
  String pass="";
  
  public SendMail(String server, String username, String password) {    
    Properties props= new Properties();
    host=server;
    props.put("mail.smtp.host", server);
    props.put("mail.smtp.auth", "true");
    setTimeouts(props);
    doLogin=true;
    user=username;
    pass=password;
    session=Session.getInstance(props, null);    
  }


  /**
   * JavaMail reads these values as milliseconds, so 60000 limits connect, read and write to one
   * minute each.
   */
  private void setTimeouts(Properties props) {
    String MAIL_SOCKET_TIMEOUT="60000";
    props.put("mail.smtp.connectiontimeout", MAIL_SOCKET_TIMEOUT);
    props.put("mail.smtp.timeout", MAIL_SOCKET_TIMEOUT);
    props.put("mail.smtp.writetimeout", MAIL_SOCKET_TIMEOUT);
  }
  
  public void sendMail(String to, String from, String subject, String body) throws Exception {
    

    // Turns a subject with non-ASCII characters into a MIME encoded-word so the header stays
    // ASCII.
    subject=MimeUtility.encodeText(subject);

    Message message = new MimeMessage(session);
    
      // Exactly one recipient; a malformed address throws AddressException here, before anything
      // is sent.
      InternetAddress[] address = { new InternetAddress(to) };

      message.setFrom(new InternetAddress(from));
      message.setRecipients(Message.RecipientType.TO, address);
      message.setSubject(subject);
      message.setContent(body, "text/html");

      if(doLogin==false) {
        Transport.send(message);
      }
      else {
        // The transport type comes from the recipient address, and the host is passed to connect
        // explicitly along with the credentials.
        Transport trans = session.getTransport(address[0]);                
        trans.connect(host, user, pass);        
        trans.sendMessage(message, address);
        trans.close();
      }
      
      // Reached only when sending returned without an exception.
      Systemout.println("Mail sent to "+to);
  }

}
