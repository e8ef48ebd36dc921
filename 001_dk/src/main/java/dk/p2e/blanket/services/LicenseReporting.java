/*
 * Builds a license report with LicenseCalculator and mails it to the license address, the
 * administrator address, or both, as the Policy flags allow, then prints it with list items as
 * lines. execute swallows any error, so a failed report does not fail the service.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.LicenseCalculator;
import dk.p2e.util.Systemout;

import java.sql.Connection;

public class LicenseReporting extends Service {

  @Override
  public void execute() {
    try {
      sendLicenseReport(conn);
    } catch (Exception e) {
    }
  }

  public static void sendLicenseReport(Connection conn) {

    String header = "License report: " + Policy.applicationDisplayName;
    LicenseCalculator report = new LicenseCalculator(conn);
    String status = report.getInfo();

    if (Policy.licenseReportLicenseServer) {
      SendMailInterface.sendMessageThreaded(Policy.licenseReportingEmail, header, status);
    }
    if (Policy.licenseReportAdministrator) {
      SendMailInterface.sendMessageThreaded(Policy.serviceAdminStatusEmail, header, status);
    }
    // Turns each "<li>" into a new line and drops "</li>" for console output.
    Systemout.println(status.replaceAll("<li>", "\n").replace("</li>", ""));
  }

  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledb_test", "dbuser", "<password>");
    sendLicenseReport(DbConnection.getConnectionLive());
  }
}
