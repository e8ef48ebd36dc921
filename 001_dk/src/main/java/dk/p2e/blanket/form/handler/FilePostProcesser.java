/*
 * Delivers a form view's export output to a destination: an XML string written to a folder, or an
 * already produced output file copied to a local folder, uploaded over FTP, or mailed as an
 * attachment. The three file routes first pass the configured location through
 * fixLocationReference, which fills {NanoTime}, {SagID}, {DataID}, {Resume} and field tokens from
 * the view's command and adds a nano-time name when the location ends in a separator.
 * getFileExtension supplies the extension taken from the source path. I/O and mail failures are
 * logged through EventHandler rather than thrown to the caller.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.view.FormViewSingle;
import dk.p2e.blanket.form.view.FormViewSingleExport;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;

public class FilePostProcesser {
    /**
     * Writes the XML text to a new file in the given folder, named
     * <sagnavn>_<DataID>_<nanoTime>.xml, so repeated exports of the same record get distinct
     * names. The location must name a folder.
     */
    public static void writeViewXmlOutputToFile(Command c, StringBuilder output, String location) {
        String separator = System.getProperty("file.separator");

        // A missing trailing separator is added so the file lands inside the folder: with "/exp"
        // the path becomes "/exp/<name>.xml" rather than "/exp<name>.xml".
        if(!location.endsWith(separator)) location += separator;
        location += c.sagnavn + "_" + c.DataID + "_" + System.nanoTime() + ".xml";

        try {
            FileWriter fileWriter = new FileWriter(location);
            BufferedWriter buffWriter = new BufferedWriter(fileWriter);
            buffWriter.write(output.toString());
            buffWriter.close();
            Systemout.println("Export written to file " + location + " using data from " + c.SagID + "-" + c.DataID);
        } catch (IOException e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to write XML file: " + location, null, e);
        }
    }

    /**
     * Copies the produced output file to a local path built from the location template, keeping
     * the source file's extension. The platform separator is used when the template is checked for
     * a trailing separator.
     */
    public static void copyViewFileOutputToFileSystem(FormViewSingleExport view, StringBuilder outputFilePath, String location) {
        String separator = System.getProperty("file.separator");

        location = fixLocationReference(view, location, separator);
        String extnsion = getFileExtension(outputFilePath);
        String filename = location + "." + extnsion;
        File target = new File(filename);

        // An existing file is not overwritten; a _<nanoTime> suffix goes before the extension
        // instead, so report.pdf becomes report_<nanoTime>.pdf.
        if(target.exists()) {
            filename = location + "_" + System.nanoTime() + "." + extnsion;
            target = new File(filename);
        }

        File source = new File(outputFilePath.toString());

        try {
            FileUtils.copyFile(source, target);
            // The logged name is the location without the extension or any collision suffix.
            Systemout.println("Export written to file " + location + " using data from " + view.command.SagID + "-" + view.command.DataID);
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed copy to output file: " + filename, null, e);
        }
    }

    public static void copyViewFileOutputToFtpServer(FormViewSingleExport view, StringBuilder outputFilePath, String location) {
        String separator = "/";

        location = fixLocationReference(view, location, separator);
        location += "." + getFileExtension(outputFilePath);

        FileInputStream fis = null;
        OutputStream tos = null;
        DataOutputStream dos = null;
        FTPClient ftp = null;

        try {
            ftpTranslator ftps = new ftpTranslator(location);

            ftp = new FTPClient();
            ftp.connect(ftps.host, 21);
            ftp.login(ftps.user, ftps.pass);
            // Binary mode sends the bytes unchanged, whereas ASCII mode may alter line endings in
            // binary files.
            ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            ftp.changeWorkingDirectory(ftps.path);

            File f = new File(outputFilePath.toString());
            fis = new FileInputStream(f);

            tos = ftp.storeFileStream(ftps.file);
            dos = new DataOutputStream(tos);

            // Copies in 1 MiB chunks until read returns -1 at end of stream; the test > 0 also
            // stops on a zero-length read.
            byte[] buffer = new byte[1048576];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                dos.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // Credentials before '@' are left out of the log
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed copy to FTP: " + location.substring(location.indexOf("@") + 1), null, e);
        } finally {
            // Each cleanup step has its own try, so one failure, or a null left by an earlier
            // failure, does not skip the rest. The data stream is closed before logout and
            // disconnect.
            try { tos.flush(); } catch (Exception e) {}
            try { tos.close(); } catch (Exception e) {}
            try { fis.close(); } catch (Exception e) {}
            try { ftp.logout(); } catch (Exception e) {}
            try { ftp.disconnect(); } catch (Exception e) {}
        }
    }

    static class ftpTranslator {
        public String host;
        public String user;
        public String pass;
        public String path;
        public String file;

        public ftpTranslator(String urn) {
            String[] parts = urn.split("@");
            host = parts[1].substring(0, parts[1].indexOf("/"));
            path = parts[1].substring(parts[1].indexOf("/"), parts[1].lastIndexOf("/"));
            file = parts[1].substring(parts[1].lastIndexOf("/") + 1);
            String[] parts2 = parts[0].replace("ftp://", "").split(":");
            user = parts2[0];
            pass = parts2[1];
        }
    }

    /**
     * Mails the output file as an attachment through the configured SMTP server. The filled
     * location is split on ':' as <ignored>:<to>:<subject>:<name>, and each element after the
     * first is optional. Missing parts default to the service admin status address, a subject of
     * "Emailing <filename>" and a file name of <nanoTime>.<source extension>.
     */
    public static void copyViewFileOutputToEmail(FormViewSingleExport view, StringBuilder outputFilePath, String location) {
        String separator = "/";

        location = fixLocationReference(view, location, separator);

        String[] parts = location.split(":");

        String to = parts.length > 1 ? parts[1] : Policy.serviceAdminStatusEmail;
        // A given name takes the template parser's filename extension, not the source file's, so
        // name report gives report.<filenameExtension>.
        String filename = parts.length > 3 ? parts[3] + "." + view.command.templateParser.filenameExtension : System.nanoTime() + "." + getFileExtension(outputFilePath);
        String subject = parts.length > 2 ? parts[2] : "Emailing " + filename;

        // In SMTP test mode every mail goes to the test address, and the subject is tagged with
        // that address.
        if(Policy.smtpTestMode) {
            to = Policy.smtpTestEmail;
            subject += " [" + Policy.smtpTestEmail + "]";
        }

        String from = Policy.smtpSystemEmail;
        String host = Policy.smtpServer;
        String user = Policy.smtpUsername;
        String pass = Policy.smtpPassword;
        String body = subject;

        // System.getProperties returns the JVM-wide properties object, so the host and auth
        // settings put here stay set for the whole process.
        Properties props = System.getProperties();

        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, null);
        try {
            MimeMessage msg = new MimeMessage(session);

            msg.setFrom(new InternetAddress(from));
            InternetAddress[] address = {new InternetAddress(to)};
            msg.setRecipients(Message.RecipientType.TO, address);
            msg.setSubject(subject);

            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setText(body);

            MimeBodyPart mbp2 = new MimeBodyPart();
            FileDataSource fds = new FileDataSource(outputFilePath.toString());
            mbp2.setDataHandler(new DataHandler(fds));
            mbp2.setFileName(filename);

            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbp2);

            msg.setContent(mp);

            msg.setSentDate(new Date());

            // The transport is chosen from the recipient address type and connected with explicit
            // credentials, matching mail.smtp.auth set to true.
            Transport trans = session.getTransport(address[0]);
            trans.connect(host, user, pass);
            trans.sendMessage(msg, address);
            trans.close();
        } catch (MessagingException mex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to send email to: " + to, null, mex);
            mex.printStackTrace();
            Exception ex = null;
            if ((ex = mex.getNextException()) != null) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills a location template. Only when tokens are present are the fixed tokens replaced, field
     * tokens filled from the command's fields and every ".." removed. A result ending in the
     * separator then gets a nano-time name: "/exp/{SagID}/" with SagID 7 becomes "/exp/7/" and
     * then "/exp/7/<nanoTime>".
     */
    private static String fixLocationReference(FormViewSingle view, String location, String separator) {
        if(PopulateTemplateText.hasTokens(location)) {
            if(location.contains("{NanoTime}")) {
                location = location.replace("{NanoTime}", "" + System.nanoTime());
            }
            if(location.contains("{SagID}")) {
                location = location.replace("{SagID}", "" + view.command.SagID);
            }
            if(location.contains("{DataID}")) {
                location = location.replace("{DataID}", "" + view.command.DataID);
            }
            if(location.contains("{Resume}")) {
                location = location.replace("{Resume}", "" + view.getResume());
            }
            location = PopulateTemplateText.populateWithFieldCollection(view.command.fields, location);
            if(location.contains("..")) {
                location = location.replace("..", "");
            }
        }

        if(location.endsWith(separator)) {
            location += System.nanoTime();
        }
        return location;
    }

    /**
     * Returns the text after the last dot, so "out/r.1.pdf" gives "pdf". A path with no dot
     * returns the whole path.
     */
    private static String getFileExtension(StringBuilder filePath) {
        String[] filenameExt = filePath.toString().split("\\.");
        return filenameExt[filenameExt.length - 1];
    }
}
