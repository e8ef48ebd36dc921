/*
 * Provisions a new solution instance when a record is saved with the configured "create now"
 * status. It loads template and deployment paths from configuration into the class's static fields
 * and generates an admin password. It then hands the work to InstanceCreatorDb, which creates the
 * databases, writes the deployment file and sets the admin user. The status field is set to the
 * completed status on success or the fail-setup status if provisioning throws. The static path
 * fields are shared by all instances, so getTemplateConfiguration must run before
 * createNewInstance reads them, and main runs the same provisioning outside the form engine.
 */
package dk.lanlarex.solution.creator;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

import java.security.SecureRandom;

public class InstanceCreator extends CodeunitFormevents {

    /**
     * These static defaults apply until getTemplateConfiguration overwrites them; main never calls
     * it, so a run through main uses these initial values.
     */
    static String sqlTemplateFolder = "C:\\Users\\devuser\\Desktop\\KR sql template\\fixet";
    static String contextTemplateFile = "C:\\Temp\\Template\\context.template.xml";

    static String deploymentFolder = "C:\\Program Files\\Apache Software Foundation\\Tomcat 6.0\\conf\\Catalina\\localhost";
    static String applicationBase = "C:/Projekter/SharedForms/DeployEC2/Updates/LanlaRex.war";

    public void beforeUpdateItem() throws Exception {
        getTemplateConfiguration();
        Field statusField = getConfiguredField("fieldStatus", "StatusID");
        String status = statusField.getFieldValue();

        String statusCreateNow = getConfigurationValue("StatusCreateNow", "10649");
        String statusCompleted = getConfigurationValue("StatusCompleted", "10651");
        String statusFailSetup = getConfigurationValue("StatusFailSetup", "10650");

        // Any other status leaves the record untouched, so provisioning only happens on a save
        // that carries the create-now status.
        if (status.equals(statusCreateNow)) {
            String solutionName = getConfiguredFieldValue("fieldSolutionName", "APPLIKATION");
            String adminFname = getConfiguredFieldValue("fieldAdminName", "ADMINNAVN");
            String adminEmail = getConfiguredFieldValue("fieldAdminEmail", "ADMINEMAIL");
            // A missing name, admin name or admin email returns without touching the status field,
            // so the record keeps its create-now status.
            if (Parser.isEmpty(solutionName) || Parser.isEmpty(adminFname) || Parser.isEmpty(adminEmail)) {
                return;
            }

            try {
                // %08x prints a random 32-bit int as eight lowercase hex digits; a negative value
                // prints in two's-complement form, e.g. -1 gives "ffffffff".
                String adminPassword = String.format("%08x", new SecureRandom().nextInt());
                // The password goes into the form field before provisioning starts, so it is set
                // whether or not the later steps succeed.
                getConfiguredField("fieldAdminPassword", "ADMINPASSWORD").updateValue(adminPassword);
                InstanceCreator.createNewInstance(solutionName, adminFname, adminEmail, adminPassword);
                statusField.updateValue(statusCompleted);
            } catch (Exception e) {
                statusField.updateValue(statusFailSetup);
            }
        }
    }

    /**
     * Looks up the configured field name, or the default when none is configured; callers use the
     * returned field directly without a null check.
     */
    protected Field getConfiguredField(String fieldNameReference, String defaultName) {
        String fieldName = getConfigurationValue(fieldNameReference, defaultName);
        return c.fields.getElementByFieldName(fieldName);
    }

    protected String getConfiguredFieldValue(String fieldNameReference, String defaultName) {
        return getConfiguredField(fieldNameReference, defaultName).getFieldValue();
    }

    /**
     * Overwrites the shared static paths from this codeunit's configuration, so the values loaded
     * last apply to every later static createNewInstance call.
     */
    protected void getTemplateConfiguration() {
        sqlTemplateFolder = this.getConfigurationValue("sqlTemplateFolder", "C:\\Temp\\Template");
        contextTemplateFile = this.getConfigurationValue("contextTemplateFile", "C:\\Temp\\Template\\context.template.xml");
        deploymentFolder = this.getConfigurationValue("deploymentFolder", "C:\\Program Files\\Apache Software Foundation\\Tomcat 6.0\\conf\\Catalina\\localhost");
        applicationBase = this.getConfigurationValue("applicationBase", "C:/Projekter/SharedForms/DeployEC2/Updates/LanlaRex.war");
    }

    /**
     * Variant without an admin user, called only from main; it leaves the user table as the
     * template scripts created it.
     */
    protected static void createNewInstance(String newSolutionName) throws Exception {
        try {
            InstanceCreatorDb instance = new InstanceCreatorDb(newSolutionName, sqlTemplateFolder);
            instance.createAllDatabases();
            instance.writeDeploymentFile(contextTemplateFile, applicationBase, deploymentFolder);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Databases and the database user must exist before the deployment file is written, because
     * writeDeploymentFile substitutes the credentials generated during createAllDatabases.
     */
    protected static void createNewInstance(String newSolutionName, String adminName, String adminEmail, String adminPassword) throws Exception {
        try {
            InstanceCreatorDb instance = new InstanceCreatorDb(newSolutionName, sqlTemplateFolder);
            instance.createAllDatabases();
            instance.writeDeploymentFile(contextTemplateFile, applicationBase, deploymentFolder);
            instance.setAdminUser(adminName, adminEmail, adminPassword);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Standalone entry point: it disables the connection pool, sets connection details directly
     * and provisions an instance named "Astma" with the static default paths, discarding any
     * failure.
     */
    public static void main(String[] args) {
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "root", "<db-password>");

        try {
            InstanceCreator.createNewInstance("Astma");
        } catch (Exception ex) {
        }
    }
}
