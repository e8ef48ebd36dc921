/*
 * Exercises the shared codeunits end to end on one embedded server, started once for the class
 * with policies for public codeunits, exclusive groups, a health-monitor password and an XML
 * integration folder. Each test deploys its own solutions through deploy, naming a codeunit class
 * and its config pairs, then drives it as a user would: by saving records, running a service or
 * opening a page. It then checks the live tables through data, dataID, value and count, or checks
 * the returned HTML. The server and its systemconfig rows are shared and never removed, so
 * settings written by one test stay in place for the tests after it.
 */
package dk.p2e.blanket;

import static dk.p2e.blanket.SolutionCodeunits.count;
import static dk.p2e.blanket.SolutionCodeunits.data;
import static dk.p2e.blanket.SolutionCodeunits.dataID;
import static dk.p2e.blanket.SolutionCodeunits.deploy;
import static dk.p2e.blanket.SolutionCodeunits.save;
import static dk.p2e.blanket.SolutionCodeunits.sql;
import static dk.p2e.blanket.SolutionCodeunits.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The common codeunits of dk.p2e.blanket.codeunit.common as solutions attach them: form events
 * (child records, token mails, redirect, status by empty fields, template copies, grandparent
 * keys, two combined), run by saving a record; the translators, run by an XML integration; and the
 * page codeunits, opened by their class name.
 */
public class CommonCodeunitTest {

    /**
     * Prefix joined to a short class name, both for a solution's Codeunit setting and for the
     * main?command= of the page codeunits, so it must keep its trailing dot.
     */
    static final String PACKAGE = "dk.p2e.blanket.codeunit.common.";
    static AppServer app;
    /**
     * Working folder under the server base; the XML integration folder policy points below it and
     * the translator test writes its inbox here.
     */
    static final File FILES = new File(AppServer.CATALINA_BASE, "files");

    @BeforeClass
    public static void start() throws Exception {
        // The health monitor password given here is the one the website check later passes as a
        // bare query parameter, so the two must agree.
        app = SolutionCodeunits.start(Map.of("Policy.securityAllowPublicCodeunits", "true", "Policy.securityExclusiveGroupSet", "true",
                "Policy.healthMonitorPassword", "wt16-health", "Policy.folderIntegrationXML", FILES.getAbsolutePath() + "/integration"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void combinedCodeunitsCreateChildRecordsAndRedirectANewRecord() throws Exception {
        // Target solution for the child records; its single row is only a placeholder so the
        // fields Project and Periode exist.
        int followup = deploy(app, "Followup", "Project;Periode\n99;Q0\n", null, null);
        // Redirect target: a list of followup rows filtered on PROJECT with an empty value, and
        // the assertion below expects the new record's DataID appended after it.
        String list = "main?command=list&SagID=" + followup + "&QUERY_FIELD_1=PROJECT&QUERY_OPERATOR_1=1&QUERY_VALUE_1=";
        // CombineCodeunitFormevents runs codeunitA and then codeunitB, so each new record gets its
        // child rows from the first and the redirect from the second; the plain key
        // AfterCreateItemRedirect carries the URL.
        int projects = deploy(app, "Projects", "Title;Budget\nAlpha;10\n", PACKAGE + "CombineCodeunitFormevents", new String[] {
                "CombineCodeunitFormevents.codeunitA", PACKAGE + "AfterChangeCreateChildRecords",
                "CombineCodeunitFormevents.codeunitB", PACKAGE + "AfterCreateItemRedirect",
                "AfterChangeCreateChildRecords.relatedSolution", "followup",
                "AfterChangeCreateChildRecords.relatedFieldValueList", "Q1 Q2 Q3",
                "AfterCreateItemRedirect", list });
        // a new record: its three periods, and the redirect to them
        Object[] created = SolutionCodeunits.create(app, projects, "DATA_TITLE", "Beta", "DATA_BUDGET", "20");
        // create returns the new DataID first and the response page second.
        int beta = (Integer) created[0];
        assertTrue((String) created[1], ((String) created[1]).contains("Redirecting to <a href='" + list + beta + "'>"));
        // The space-separated value list Q1 Q2 Q3 yields one followup row per value, each pointing
        // back through PROJECT, which gives three.
        assertEquals(3, count(data("followup"), "PROJECT=" + beta));
        // Ordering inside GROUP_CONCAT makes the comparison independent of insert order.
        assertEquals("Q1 Q2 Q3", value("GROUP_CONCAT(PERIODE ORDER BY PERIODE SEPARATOR ' ')", data("followup"), "PROJECT=" + beta));
        // an existing record gets its periods once, and is shown without a redirect
        int alpha = dataID("projects", "TITLE='Alpha'");
        // A save of an existing record returns its view page with the new value, rather than a
        // redirect page.
        assertTrue(save(app, projects, alpha, "DATA_BUDGET", "11").contains("id='VB_DATA_BUDGET'>11</div>"));
        // A second save must not add periods again; the count that follows stays at three rather
        // than six.
        save(app, projects, alpha, "DATA_BUDGET", "12");
        assertEquals(3, count(data("followup"), "PROJECT=" + alpha));
    }

    @Test
    public void statusIsSetByWhetherTheFieldsAreFilled() throws Exception {
        // The two SQL templates take the schema for %s and the SagID for %d, with %2$d reusing the
        // SagID. They add the two result statuses and a flow from 'Data import' to every other
        // status of the form, so a record in the filter status can move to either result.
        int accounts = deploy(app, "Accounts", "Name;Email\nAnn;ann@example.com\nBen;ben@example.com\n", PACKAGE + "BeforeUpdateSetStatusIfEmpty",
                new String[] { "BeforeUpdateSetStatusIfEmpty.StatusFilter", "Data import", "BeforeUpdateSetStatusIfEmpty.StatusPositive", "Mailed",
                        "BeforeUpdateSetStatusIfEmpty.StatusNegative", "Missing email", "BeforeUpdateSetStatusIfEmpty.FieldsToTest", "EMAIL" },
                "INSERT INTO %s.formstatus (SagID,Status,IsActive) VALUES (%d,'Mailed',1),(%2$d,'Missing email',1)",
                "INSERT INTO %s.formstatusflow (SagID,FromStatusID,ToStatusID) SELECT i.SagID,i.StatusID,s.StatusID FROM %1$s.formstatus i"
                        + " JOIN %1$s.formstatus s ON s.SagID=i.SagID AND s.StatusID<>i.StatusID WHERE i.SagID=%2$d AND i.Status='Data import'");
        int ann = dataID("accounts", "NAME='Ann'"), ben = dataID("accounts", "NAME='Ben'");
        // Emptying the email makes the tested field empty, so the negative status is expected.
        save(app, accounts, ann, "DATA_EMAIL", "");
        // Only the name changes, yet the email is still filled, so the save gives the positive
        // status.
        save(app, accounts, ben, "DATA_NAME", "Benny");
        // Subquery that turns the record's StatusID into the status name from the live formstatus
        // table.
        String status = "(SELECT Status FROM " + Install.LIVE + ".formstatus WHERE StatusID=" + data("accounts") + ".StatusID)";
        assertEquals("Missing email", value(status, data("accounts"), "DataID=" + ann));
        assertEquals("Mailed", value(status, data("accounts"), "DataID=" + ben));
        // a record no longer in the filter status keeps its status
        save(app, accounts, ann, "DATA_EMAIL", "ann@example.com");
        assertEquals("Missing email", value(status, data("accounts"), "DataID=" + ann));
    }

    @Test
    public void tokenLinksAreMailedWhenTheFieldChanges() throws Exception {
        int survey = deploy(app, "Survey", "Location;Answer\n99;none\n", null, null);
        // The token interface named 'survey' on the survey solution, allowing updates and
        // impersonating user 1, which the mailed link later opens.
        sql("INSERT INTO " + Install.LIVE + ".forminterface (SagID,InterfaceName,UpdateAllow,Impersonate,ImpersonateUserID) VALUES (?,'survey',1,1,1)", survey);
        // The codeunit fires when the Sendestil field changes: it creates a survey record, builds
        // a token link to it and mails the header, then the content with {LINK} replaced.
        int invites = deploy(app, "Invites", "Name;Sendestil\nAnna;none\n", PACKAGE + "AfterChangeCreateAndSendToken", new String[] {
                "AfterChangeCreateAndSendToken.SolutionName.Remote", "survey", "AfterChangeCreateAndSendToken.Email.Header", "Your survey",
                "AfterChangeCreateAndSendToken.Email.Content", "Please answer:\n{LINK}" });
        int anna = dataID("invites", "NAME='Anna'");
        String address = SolutionCodeunits.address("anna");
        // Writing an address into Sendestil is the change that triggers the token mail.
        save(app, invites, anna, "DATA_SENDESTIL", address);
        // the survey record that points back at the invitation, and the link to it
        int answer = dataID("survey", "LOCATION=" + anna);
        // The mail is only queued by the save; running the email queue service sends it so mails
        // can read it.
        SolutionCodeunits.runService(app, "dk.p2e.blanket.services.ExecuteEmailQueue");
        List<String> mails = SolutionCodeunits.mails(address, 1);
        assertEquals(1, mails.size());
        // The link has the form webinterface?survey=<DataID>-0-<hex>, and group 1 keeps the
        // relative part for visiting it later.
        Matcher link = Pattern.compile("<a href='[^']+/(webinterface\\?survey=" + answer + "-0-[0-9a-f]+)'>").matcher(mails.get(0));
        // The mail starts with the header on its own line, and the newline inside the content
        // becomes a <br> before the link.
        assertTrue(mails.get(0), mails.get(0).startsWith("Your survey\nPlease answer:<br>") && link.find());
        // the link opens the survey record for the invited person
        assertTrue(PageServicesTest.visit(app, PageServicesTest.newBrowser(), link.group(1)).body().contains("name='DATA_LOCATION' value='" + anna + "'"));
        // saving again without a change sends nothing more
        save(app, invites, anna, "DATA_NAME", "Anna B");
        // Still one queued mail for the address after saving Name, because only a change to
        // Sendestil sends.
        assertEquals(1, count(Install.LIVE + ".queuemail", "mail='" + address + "'"));

        // AfterChangeSendToken watches FieldCheck (APPROVED) and mails the address in FieldEmail,
        // with a link through the 'review' interface.
        int reviews = deploy(app, "Reviews", "Title;Approved;Email\nPlan;0;none\n", PACKAGE + "AfterChangeSendToken", new String[] {
                "AfterChangeSendToken.FieldCheck", "APPROVED", "AfterChangeSendToken.FieldEmail", "EMAIL", "AfterChangeSendToken.Interface", "review",
                "AfterChangeSendToken.EmailSubj", "Please review", "AfterChangeSendToken.EmailBody", "Open the plan" });
        int plan = dataID("reviews", "TITLE='Plan'");
        String reviewer = SolutionCodeunits.address("reviewer");
        save(app, reviews, plan, "DATA_EMAIL", reviewer);
        // Filling the email alone sends nothing: APPROVED is still 0.
        assertEquals(0, count(Install.LIVE + ".queuemail", "mail='" + reviewer + "'"));
        // Setting APPROVED to 1 queues the mail; the queue is checked directly and never run here.
        save(app, reviews, plan, "DATA_APPROVED", "1");
        assertEquals("Please review", value("subj", Install.LIVE + ".queuemail", "mail='" + reviewer + "'"));
        assertTrue(value("body", Install.LIVE + ".queuemail", "mail='" + reviewer + "'")
                .contains("Open the plan<br><a href='http://localhost:8080/" + AppServer.APP + "/webinterface?review=" + plan + "-0-"));
    }

    @Test
    public void templateRecordsAreCopiedAsChildRecords() throws Exception {
        // Template rows: plan 11 has three steps in the regions North, All and South, and plan 12
        // has one.
        deploy(app, "Steps", "Plan;Step;Region\n11;Design;North\n11;Build;All\n11;Paint;South\n12;Sell;North\n", null, null);
        // Instance solution the copies go to; its single row is a placeholder so the fields exist.
        deploy(app, "Jobs", "Orderno;Step;Template\n99;none;99\n", null, null);
        // Config names without their codeunit prefix, as name and value pairs; the loop below
        // makes one prefixed copy per codeunit, sharing the values.
        String[] config = { "templateSolutionName", "steps", "instanceSolutionName", "jobs", "thisKeyToParentTemplate", "PLAN",
                "templateKeyToTemplate", "PLAN", "instanceKeyToParent", "ORDERNO", "instanceKeyToTemplate", "TEMPLATE", "templateFieldList", "STEP",
                "instanceFieldList", "STEP", "instanceFilterField", "REGION", "templateFilterField", "REGION", "templateFilterAllValue", "All" };
        String[] plain = new String[config.length], filtered = new String[config.length];
        for (int i = 0; i < config.length; i += 2) {
            plain[i] = "BuildChildRecordsFromTemplate." + config[i];
            filtered[i] = "BuildChildRecordsFromTemplateFiltered." + config[i];
            plain[i + 1] = filtered[i + 1] = config[i + 1];
        }
        // Both orders start on placeholder plan 99 in region North; the plain copier is attached
        // first.
        int orders = deploy(app, "Orders", "Customer;Plan;Region\nAcme;99;North\nBolt;99;North\n", PACKAGE + "BuildChildRecordsFromTemplate", plain);
        int acme = dataID("orders", "CUSTOMER='Acme'");
        // Setting PLAN to 11 copies every template step of plan 11 into jobs, ignoring region:
        // Build, Design and Paint.
        save(app, orders, acme, "DATA_PLAN", "11");
        assertEquals("Build Design Paint", value("GROUP_CONCAT(STEP ORDER BY STEP SEPARATOR ' ')", data("jobs"), "ORDERNO=" + acme));
        // Each copy's TEMPLATE holds the DataID of the template row it came from.
        assertEquals(dataID("steps", "STEP='Design'"), Integer.parseInt(value("TEMPLATE", data("jobs"), "ORDERNO=" + acme + " AND STEP='Design'")));
        // the copies are made once
        save(app, orders, acme, "DATA_PLAN", "12");
        assertEquals(3, count(data("jobs"), "ORDERNO=" + acme));

        // the filtered copier takes the template records of the order's region and of all regions
        sql("UPDATE " + Install.TEST + ".form SET Codeunit=? WHERE SagID=?", PACKAGE + "BuildChildRecordsFromTemplateFiltered", orders);
        for (int i = 0; i < filtered.length; i += 2) {
            sql("INSERT INTO " + Install.TEST + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", orders, filtered[i], filtered[i + 1]);
        }
        assertTrue(app.get("main?command=sync&SagID=" + orders).contains("Design-Live synchronization completed"));
        int bolt = dataID("orders", "CUSTOMER='Bolt'");
        // Bolt is in North, so the filtered copier takes Design (North) and Build
        // (templateFilterAllValue 'All') but leaves out Paint (South).
        save(app, orders, bolt, "DATA_PLAN", "11");
        assertEquals("Build Design", value("GROUP_CONCAT(STEP ORDER BY STEP SEPARATOR ' ')", data("jobs"), "ORDERNO=" + bolt));
    }

    @Test
    public void grandparentKeyIsKeptInStepWithTheParent() throws Exception {
        // Grandparents: two cohorts; persons point to them through Cohort, and samples point to
        // persons through Subjectno.
        deploy(app, "Cohorts", "Cohort\nNorth study\nSouth study\n", null, null);
        int north = dataID("cohorts", "COHORT='North study'"), south = dataID("cohorts", "COHORT='South study'");
        deploy(app, "Persons", "Name;Cohort\nAnn;" + north + "\nBen;" + south + "\n", null, null);
        int ann = dataID("persons", "NAME='Ann'"), ben = dataID("persons", "NAME='Ben'");
        // Samples start with the placeholder cohort 99; the codeunit is told the parent and
        // grandparent tables by their table names.
        int samples = deploy(app, "Samples", "Subjectno;Cohort;Tube\n" + ann + ";99;A1\n" + ben + ";99;B1\n", PACKAGE + "GrandParentMaintainence",
                new String[] { "GrandParentMaintainence.tableParent", "data_persons", "GrandParentMaintainence.tableGrandParent", "data_cohorts" });
        // Saving A1 while renaming the tube sets its COHORT from Ann's person row, giving the
        // north cohort.
        save(app, samples, dataID("samples", "TUBE='A1'"), "DATA_TUBE", "A2");
        assertEquals("" + north, value("COHORT", data("samples"), "TUBE='A2'"));
        // The assertion expects B1, which this test never saves, to hold Ben's south cohort as
        // well.
        assertEquals("" + south, value("COHORT", data("samples"), "TUBE='B1'"));
    }

    @Test
    public void translatorsPrepareTheValuesOfAnIntegration() throws Exception {
        deploy(app, "Cities", "Zip;City\n5000;Odense\n8000;Aarhus\n", null, null);
        deploy(app, "People", "Name;Cpr;Born;Owner;City\nNone;010101-0101;2001-01-01;99;99\n", null, null);
        // The inbox is the integration's LocationURI, a folder next to the policy's integration
        // folder under FILES.
        File inbox = new File(FILES, "inbox");
        inbox.mkdirs();
        // One person record whose raw values each need a translator: ten CPR digits without a
        // dash, a day.month.year date, an owner e-mail and a zip code.
        Files.writeString(new File(inbox, "people.xml").toPath(), "<people><person><name>Ida</name><cpr>2412991234</cpr><born>24.12.1999</born>"
                + "<owner>admin@example.com</owner><zip>8000</zip></person></people>");
        sql("INSERT INTO " + Install.LIVE + ".integration (IntegrationID,IntegrationTypeID,JobName,MinutesInterval,IsActive) VALUES (1,2,'People',0,1)");
        // Each /people/person node becomes a row of data_people, created or updated as the flags
        // allow.
        sql("INSERT INTO " + Install.LIVE + ".integrationxml (IntegrationID,LocationURI,xPathNodes,TargetTable,doCreate,doUpdate) VALUES (1,?,'/people/person','data_people',1,1)",
                inbox.getAbsolutePath());
        // NAME is the key and is copied as is; the other four fields pass through their codeunit.
        // The doubled quotes in the last config are SQL escaping, so the stored lookup query reads
        // ZIP='@VALUE@', with @VALUE@ standing for the incoming zip.
        sql("INSERT INTO " + Install.LIVE + ".integrationfieldmap (IntegrationID,LocalFieldName,FieldExpression,IsKey,IsValue,CodeunitName,CodeunitConfig) VALUES"
                + " (1,'NAME','name',1,1,NULL,NULL), (1,'CPR','cpr',0,1,?,NULL), (1,'BORN','born',0,1,?,NULL), (1,'OWNER','owner',0,1,?,NULL),"
                + " (1,'CITY','zip',0,1,?,'SELECT DataID FROM data_cities WHERE ZIP=''@VALUE@''')",
                PACKAGE + "IntegrationFieldFixCPR", PACKAGE + "IntegrationFieldFixDate", PACKAGE + "IntegrationFieldLookupUser", PACKAGE + "IntegrationFieldLookupKey");
        SolutionCodeunits.runService(app, "");
        // Deactivating the integration keeps later service runs in other tests from reimporting
        // the file.
        sql("UPDATE " + Install.LIVE + ".integration SET IsActive=0");
        // FixCPR puts a dash after the sixth digit: 2412991234 becomes 241299-1234.
        assertEquals("241299-1234", value("CPR", data("people"), "NAME='Ida'"));
        // FixDate turns day.month.year into the year-month-day form the column stores.
        assertEquals("1999-12-24", value("BORN", data("people"), "NAME='Ida'"));
        // LookupUser replaces the e-mail with that user's UserID, here 1.
        assertEquals("1", value("OWNER", data("people"), "NAME='Ida'"));
        // LookupKey runs its config query with the zip 8000 and stores the DataID of the Aarhus
        // row.
        assertEquals("" + dataID("cities", "ZIP=8000"), value("CITY", data("people"), "NAME='Ida'"));
    }

    @Test
    public void pageCodeunitsShowTheirContent() throws Exception {
        // Page codeunits read their settings from systemconfig by these names, so the cache is
        // cleared after the rows are written.
        for (String[] config : new String[][] { { "StaticContentNoMenu", "<h2>Notice board</h2>" }, { "WebsiteIframeURL", "https://intranet.example/" },
                { "WebsiteIframeHeight", "400" }, { "SelectAndSetExclusiveGroup.GroupAllowedToChangeExlusiveGroupID", "1" } }) {
            sql("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES (?,?)", config[0], config[1]);
        }
        // An exclusive group 7 'Sales' with one user, Bo, who is also a member of group 3.
        sql("INSERT INTO " + Install.LIVE + ".usergroup (GroupID,Groupname,IsExclusive) VALUES (7,'Sales',1)");
        sql("INSERT INTO " + Install.LIVE + ".user (UserID,USERNAME,Name,EMAIL,ExclusiveGroup,IsActive) VALUES (7,'bo','Bo Berg','bo@example.com',7,1)");
        sql("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID) VALUES (7,3)");
        // The admin leaves every exclusive group, so SelectAndSetExclusiveGroup can set one later.
        sql("UPDATE " + Install.LIVE + ".user SET ExclusiveGroup=0 WHERE UserID=1");
        app.get("service?CacheClear");
        // the admin, now of no exclusive group, logs in again; a user is online between a login and a logout
        app.get("login?logout=1");
        Thread.sleep(1100); // the log times count whole seconds
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        String page = "main?command=" + PACKAGE;

        String notice = app.get(page + "PageStaticContentNoMenu");
        assertTrue(notice.contains("<h2>Notice board</h2>") && !notice.contains("id='menuList'"));
        // The iframe takes the URL and height from systemconfig; the width 1000 comes from the
        // codeunit itself.
        assertTrue(app.get(page + "PageWebsiteIframe").contains("<iframe id='iframe' width='1000' height='400' src='https://intranet.example/'></iframe>"));
        // the users of each exclusive group, one group's users, one user's groups
        String groups = app.get(page + "PageUsersByGroup");
        // The group overview links each exclusive group to its member list and shows the member
        // count: one for Sales.
        assertTrue(groups.contains("<a href='?command=" + PACKAGE + "PageUsersByGroup&GroupID=7'>Sales</a></td><td>1</td>"));
        assertTrue(app.get(page + "PageUsersByGroup&GroupID=7").contains("<a href='?command=" + PACKAGE + "PageUsersByGroup&UserID=7'>Bo Berg</a>"));
        // Bo's group list shows group 3 under its name, 'Internal users'.
        assertTrue(app.get(page + "PageUsersByGroup&UserID=7").contains("Groups for: Bo Berg<hr>\n<table>\n<tr><td>Internal users</td></tr>"));
        assertTrue(app.get(page + "PageUsersOnline").contains("<li>Administrator"));
        // the solution's structure
        int cities = Integer.parseInt(value("SagID", Install.LIVE + ".form", "SagSystemNavn='cities'"));
        // Cities was deployed with two fields, Zip and City, hence 'Fields (2)'.
        assertTrue(app.get(page + "SolutionStructureView&SagID=" + cities).contains("<li>Fields (2)<ul><li><a href='FormFieldSingle.do?FeltID="));
        // a QR image of a token link to a record
        sql("INSERT INTO " + Install.LIVE + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,'QREncodingServiceURL','http://127.0.0.1:19160/qr')", cities);
        app.get("service?CacheClear");
        int odense = dataID("cities", "CITY='Odense'");
        String qr = app.get(page + "PagePublicTokenBuilderQR&SagID=" + cities + "&DataID=" + odense + "&interface=city");
        // The page is an image whose source is the QR service, given the token link
        // webinterface?city=<DataID>-0-… as the text to encode.
        assertTrue(qr, qr.startsWith("<html><body><img src='http://127.0.0.1:19160/qr?") && qr.contains("webinterface?city=" + odense + "-0-"));
        // the admin picks the exclusive group the records they save belong to
        assertTrue(app.get(page + "SelectAndSetExclusiveGroup").contains("<a href='?command=" + PACKAGE + "SelectAndSetExclusiveGroup&ExclusiveGroupID=7'>Sales</a>"));
        // Choosing group 7 sets the admin's exclusive group for the records they save next.
        assertTrue(app.get(page + "SelectAndSetExclusiveGroup&ExclusiveGroupID=7").contains("<h3>Group set</h3>"));
        // Exclusive-group filtering is switched on in the design schema and reaches live only
        // through the sync.
        sql("UPDATE " + Install.TEST + ".form SET FilterExclusiveGroup=1 WHERE SagID=?", cities);
        assertTrue(app.get("main?command=sync&SagID=" + cities).contains("Design-Live synchronization completed"));
        save(app, cities, odense, "DATA_CITY", "Odense C");
        // The saved record now carries the admin's chosen group 7.
        assertEquals("7", value("ExclusiveGroupID", data("cities"), "DataID=" + odense));
        assertTrue(app.get(page + "FixTranslationReset").contains("I18N cache was reset"));
    }

    @Test
    public void publicPageCodeunitsMailATokenAndCheckWebsites() throws Exception {
        // Members holds the address a visitor types in; the public page looks it up by EMAIL.
        int members = deploy(app, "Members", "Name;Email\nAnn;none\n", null, null);
        int ann = dataID("members", "NAME='Ann'");
        String address = SolutionCodeunits.address("member");
        // The address is written straight into the table so no save, and no codeunit, runs for it.
        sql("UPDATE " + data("members") + " SET EMAIL=? WHERE DataID=?", address, ann);
        // The page codeunit reads these names from systemconfig as they are spelled here,
        // including FormReponseSuccess and FormReponseFailure.
        for (String[] config : new String[][] { { "FormHeader", "<div class='tokens'>" }, { "FormFooter", "</div>" }, { "FormIntroduction", "Your e-mail:" },
                { "FormSubmitButton", "Send link" }, { "FormReponseSuccess", "A link was sent" }, { "FormReponseFailure", "Unknown address" },
                { "LookupSolution", "members" }, { "LookupFieldName", "EMAIL" }, { "TokenInterface", "member" }, { "TokenInterfaceAlt", "memberalt" },
                { "EmailHeader", "Your link" }, { "EmailContent", "Open your record:" } }) {
            sql("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES (?,?)", config[0], config[1]);
        }
        app.get("service?CacheClear");
        // A browser without a login session, reaching the page through mainpublic.
        HttpClient visitor = PageServicesTest.newBrowser();
        String page = "mainpublic?command=" + PACKAGE + "PagePublicTokenBuilder";
        assertTrue(PageServicesTest.visit(app, visitor, page).body().contains("Your e-mail:<form>"));
        // An address that matches no record shows the failure text inside the configured header
        // and footer.
        assertTrue(PageServicesTest.visit(app, visitor, page + "&EmailMatch=nobody@example.com").body().contains("<div class='tokens'>Unknown address</div>"));
        // AltToken=1 makes the mailed link use TokenInterfaceAlt, so the link names memberalt
        // instead of member.
        assertTrue(PageServicesTest.visit(app, visitor, page + "&AltToken=1&EmailMatch=" + address).body().contains("<div class='tokens'>A link was sent</div>"));
        assertTrue(value("body", Install.LIVE + ".queuemail", "mail='" + address + "'")
                .contains("Open your record:<br><a href='http://localhost:8080/" + AppServer.APP + "/webinterface?memberalt=" + ann + "-0-"));

        // the health monitor's check of the listed websites for their good word
        PageServicesTest.setPolicy(app, "serviceWebsiteMonitorGW", "password");
        // Newline-separated site list: the server's own login page, and a local port that the two
        // later assertions expect to come back false.
        PageServicesTest.setPolicy(app, "serviceWebsiteMonitorURL", app.url + "login\nhttp://127.0.0.1:19161/down");
        String check = "mainpublic?command=" + PACKAGE + "CheckListOfWebsites";
        // Without the health-monitor password the check only asks for it.
        assertTrue(PageServicesTest.visit(app, visitor, check).body().contains("Please apply password"));
        // The password is passed as a bare parameter name with no value.
        String negative = PageServicesTest.visit(app, visitor, check + "&wt16-health").body();
        // One site failing makes the overall result NEGATIVE, and each site is listed with its own
        // status.
        assertTrue(negative, negative.contains("<result>NEGATIVE</result><siteList><siteItem><url>" + app.url + "login</url><status>true</status></siteItem>"
                + "<siteItem><url>http://127.0.0.1:19161/down</url><status>false</status></siteItem>"));
        // With only the reachable login page left, every site passes and the result turns
        // POSITIVE.
        PageServicesTest.setPolicy(app, "serviceWebsiteMonitorURL", app.url + "login");
        assertTrue(PageServicesTest.visit(app, visitor, check + "&wt16-health").body().contains("<result>POSITIVE</result>"));
    }
}
