/*
 * Holds one status action read from a database row and runs it against a form record, either on
 * entering or leaving a status or on a timer once a date field has aged enough. setValues loads
 * the configuration and collects the record columns the action needs. A timed run uses
 * getSelectFields and getWhereClause to query those columns and then execute with the result set;
 * an event run takes the values from the command's form fields instead. Both routes end in one
 * private execute that sends mail, queues user and group notifications, creates tasks, exports a
 * template, runs a code unit, shifts status and logs the run. Queued notifications stay in a
 * shared batch until executeNotificationUpdates sends them, and used code units stay open until
 * finalizeAllUsedCodeUnits is called.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.codeunit.CodeunitStatusactionHandler;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.form.TagNames;
import dk.p2e.blanket.form.handler.NotificationBatch;
import dk.p2e.blanket.form.handler.PopulateTemplateText;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.handler.TaskBuilder;
import dk.p2e.blanket.form.handler.threads.TemplateExportThread;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;
import dk.p2e.util.Systemout;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class StatusAction {

    int StatusActionID;
    int StatusID;
    int SagID;

    boolean timedAction;
    String timedField;
    /**
     * Age threshold in days, compared with or equal to the age of timedField in getWhereClause.
     */
    int timedDelay;//days old

    boolean sendActive;
    String sendMessageBody;//message body uses tags
    String sendMessageSubject;//headline
    String sendFieldUser;
    String sendFieldGroup;
    String sendFieldEmail;
    /**
     * Fixed address that receives the mail on every run, besides any address read from
     * sendFieldEmail.
     */
    String sendEmail;
    
    int sendGruppeID;
    int sendUserID;

    /**
     * Passed with every queued mail to the mail queue.
     */
    int sendFailedStatusID;
    String sendTokenInterface;
    
    boolean taskActive;
    String taskTitle;
    String taskField;
    String taskFieldSolveBy;
    String taskFieldSolveAt;
    int taskSolveAtOffset;

    boolean exportActive;
    int exportTemplateID;
    String exportLocation;

    boolean executeActive;
    String executeHandler;

    boolean shiftActive;
    int shiftStatusID;
    
    /**
     * Record column names this action reads, without duplicates, filled by setValues and used both
     * for the timed select list and for the value lookup in execute.
     */
    Vector fieldNames = new Vector();
    /**
     * Cached id of the form field named taskField; 0 means it has not been looked up yet, so
     * createTasks repeats the lookup while it stays 0.
     */
    int taskFieldID = 0;

    public static final int ACTIONTYPE_TIMED = 1;
    public static final int ACTIONTYPE_ENTER = 2;
    public static final int ACTIONTYPE_LEAVE = 3;
    /**
     * One of the ACTIONTYPE constants, taken as read; a value outside them leaves timedAction as
     * it was.
     */
    public int actionType;

    /**
     * Notification batch created on first use and kept until executeNotificationUpdates sends it,
     * so notifications from several runs can collect in it.
     */
    NotificationBatch tn;
    /**
     * Created on the first code unit run and reused until finalizeAllUsedCodeUnits.
     */
    CodeunitStatusactionHandler codeunitHandler;

    public int getSagID() {
        return SagID;
    }

    public int getStatusID() {
        return StatusID;
    }

    public int getStatusActionID() {
        return StatusActionID;
    }

    public boolean isTimedAction() {
        return timedAction;
    }


    /**
     * Selects records in this action's status whose timedField is at least timedDelay days old,
     * e.g. a delay of 3 matches records 3 or more days old. Only meaningful after setValues has
     * loaded a timed action.
     */
    public String getWhereClause() {
        return "StatusID = " + StatusID + " AND " + DbConnection.ageDayExpression(timedField) + " >= " + timedDelay;
    }

    public String getSelectFields() {
        // Every name gets a leading comma, so the result is appended after an existing column
        // list: names A and B give ", A, B", and no names give an empty string.
        StringBuilder fieldList = new StringBuilder();
        for (int i = 0; i < fieldNames.size(); i++) {
            fieldList.append(", " + (String) fieldNames.get(i));
        }
        return fieldList.toString();
    }

    private void addField(String fieldName) {
        if (!fieldNames.contains(fieldName)) {
            fieldNames.add(fieldName);
        }
    }

    /**
     * Reads only the columns of the parts whose active flag is set, so the fields of an inactive
     * part keep their earlier or default values. Every record field a part needs is added to
     * fieldNames here, so this must run before getSelectFields or either execute.
     */
    public void setValues(ResultSet rs) throws Exception {
        SagID = rs.getInt("SagID");
        StatusID = rs.getInt("StatusID");
        StatusActionID = rs.getInt("StatusActionID");
        actionType = rs.getInt("ActionTypeID");
        switch (actionType) {
            case ACTIONTYPE_TIMED:
                timedAction = true;
                break;
            case ACTIONTYPE_ENTER:
                timedAction = false;
                break;
            case ACTIONTYPE_LEAVE:
                timedAction = false;
                break;
            default:
                break;
        }

        if (timedAction) {
            timedField = rs.getString("timedField");
            timedDelay = rs.getInt("timedDelay");
        }

        sendActive = rs.getBoolean("sendActive");
        if (sendActive) {
            sendMessageBody = rs.getString("sendMessageBody");
            sendMessageSubject = rs.getString("sendMessageSubject");
            sendGruppeID =  rs.getInt("sendGruppeID");
            sendUserID = rs.getInt("sendUserID");
            sendEmail = rs.getString("sendEmail");
            sendFieldUser = rs.getString("sendFieldUser");
            sendFieldGroup = rs.getString("sendFieldGroup");
            sendFieldEmail = rs.getString("sendFieldEmail");
            if (!Parser.isEmpty(sendFieldUser)) {
                addField(sendFieldUser);
            }
            if (!Parser.isEmpty(sendFieldGroup)) {
                addField(sendFieldGroup);
            }
            if (!Parser.isEmpty(sendFieldEmail)) {
                addField(sendFieldEmail);
            }
            sendTokenInterface = rs.getString("sendTokenInterface");
            sendFailedStatusID = rs.getInt("sendFailedStatusID");
        }

        taskActive = rs.getBoolean("taskActive");
        if (taskActive) {
            taskTitle = rs.getString("taskTitle");
            taskField = rs.getString("taskField");
            taskFieldSolveBy = rs.getString("taskFieldSolveBy");
            taskFieldSolveAt = rs.getString("taskFieldSolveAt");
            taskSolveAtOffset = rs.getInt("taskSolveAtOffset");
            if (!Parser.isEmpty(taskFieldSolveBy)) {
                addField(taskFieldSolveBy);
            }
            if (!Parser.isEmpty(taskFieldSolveAt)) {
                addField(taskFieldSolveAt);
            }
        }

        exportActive = rs.getBoolean("exportActive");
        if (exportActive) {
            exportTemplateID = rs.getInt("exportTemplateID");
            exportLocation = rs.getString("exportLocation");
        }

        executeActive = rs.getBoolean("executeActive");
        if (executeActive) {
            executeHandler = rs.getString("executeHandler");
        }

        shiftActive = rs.getBoolean("shiftActive");
        if (shiftActive) {
            shiftStatusID = rs.getInt("shiftStatusID");
        }
    }

    
    /**
     * Timed route: takes each needed value from the current row of the result set. A column that
     * cannot be read is left out of the map after its stack trace is printed.
     */
    public void execute(Command c, ResultSet rs) {
        Hashtable fieldValues = new Hashtable();
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = (String) fieldNames.get(i);
            try {
                fieldValues.put(fieldName, rs.getString(fieldName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        execute(c, fieldValues);
    }

    /**
     * Event route: takes each needed value from the command's form fields; a field that is not
     * found is reported and left out, so later steps see it as missing.
     */
    public void execute(Command c) {
        Hashtable fieldValues = new Hashtable();
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = (String) fieldNames.get(i);
            String fieldValue = "";
            try{
                fieldValue = c.fields.getElementByFieldName(fieldName).FieldValue;
                fieldValues.put(fieldName, fieldValue);
            }catch(Exception e){
                Systemout.println("Cannot find:"+fieldName);
            }
        }
        execute(c, fieldValues);
    }

    /**
     * Parts run in a fixed order: notifications, tasks, export, code unit, status shift, then the
     * run log. The status shift comes after the other parts, so they see the record before it
     * changes status.
     */
    private void execute(Command c, Hashtable fieldValues) {
        if (sendActive) {
            if (!Parser.isEmpty(sendFieldUser)) {
                addNotificationFieldUser(c, fieldValues);
            }
            if (!Parser.isEmpty(sendFieldGroup)) {
                addNotificationFieldGroup(c, fieldValues);
            }
            
            if (!Parser.isEmpty(sendFieldEmail)) {
               addNotificationEmailField(c, fieldValues);
            }
            if (!Parser.isEmpty(sendEmail)) {
               addNotificationEmailAnonoumous(c, sendEmail);
            }
            if (sendGruppeID > 0) {
                addNotificationGroup(c, sendGruppeID);
            }
            if (sendUserID > 0) {
                addNotificationUser(c, sendUserID);
            }
        }
        
        if (taskActive) {
            createTasks(c, fieldValues);
        }

        if (exportActive) {
            exportFile(c);
        }

        if (executeActive) {
            doExecuteCodeUnit(c);
        }

        if (shiftActive) {
            changeStatus(c);
        }

        PreparedStatement ps = null;
        try {
            // Records that this action ran for the record, in the form table's action log table.
            String actionLogTable = c.tablename + DbNames.ACTIONLOG_POSTFIX;
            String logActionCompleted = "INSERT INTO " + actionLogTable + " (DataID,StatusActionID) VALUES (?,?);";
            ps = c.getConnection().prepareStatement(logActionCompleted);
            ps.setInt(1, c.DataID);
            ps.setInt(2, StatusActionID);
            ps.executeUpdate();
        } catch (Exception e) {
            //Log if logging of completed action fails - logging cannot be done safely.
            if (e.getMessage().contains("doesn't exist")) {
                //auto creation of the missing action log table
                SynchronizeForm.createActionLogTable(c.tablename, new StringBuilder(), c.getConnection());
            }
            e.printStackTrace();
        } finally { DbClose.close(ps); }
    }

    public void registerLastRunTime(Command c){
        try {
            // Stores the run time for this action through a named query keyed on StatusActionID; a
            // SQL failure is only printed.
            DbConnection.executePreparedUpdate(NamedQuery.statusActionUpdateTime, StatusActionID,c.getConnection());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The field value must be a user id; an empty value sends nothing and a value that cannot be
     * parsed is only printed.
     */
    private void addNotificationFieldUser(Command c, Hashtable fieldValues) {
        try {
            String value = (String) fieldValues.get(sendFieldUser);
            if (!Parser.isEmpty(value)) {
                addNotificationUser(c, Parser.getInteger(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNotificationFieldGroup(Command c, Hashtable fieldValues) {
        try {
            String value = (String) fieldValues.get(sendFieldGroup);
            if (!Parser.isEmpty(value)) {
                addNotificationGroup(c, Parser.getInteger(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNotificationEmailField(Command c, Hashtable fieldValues) {
        try {
            String value = (String) fieldValues.get(sendFieldEmail);
            if (!Parser.isEmpty(value)) {
                addNotificationEmailAnonoumous(c, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mail is queued at once, unlike user and group notifications, which wait in the batch.
     */
    private void addNotificationEmailAnonoumous(Command c, String to){
        if (!Parser.isEmpty(to)) {
            SendMailInterface.sendMessageQueued(to, sendMessageSubject, getActionMessageAnonoumous(c), c.SagID, c.DataID, sendFailedStatusID, c.getConnection());
        }
    }

    private void addNotificationGroup(Command c, int GroupID) {
        // Adds to the shared batch only; nothing is sent until executeNotificationUpdates.
        getTableNotification(c).notifyGroup(getActionMessageHeader(c), getActionMessageBody(c),GroupID);
    }

    private void addNotificationUser(Command c, int UserID) {
        getTableNotification(c).notifyUser(getActionMessageHeader(c), getActionMessageBody(c), UserID);
    }

    private String getActionMessageHeader(Command c){
        return c.language.StatuslogAction + ": " + sendMessageSubject;
    }

    /**
     * Without a configured body, user and group notifications carry only the header.
     */
    private String getActionMessageBody(Command c) {
        if (!Parser.isEmpty(sendMessageBody)) {
            return getActionMessageAnonoumous(c);
        }
        return "";
    }

    /**
     * The link is an anchor carrying an anonymous token when a token interface is set, otherwise a
     * plain link to the record. A satellite master with satellite enabled on the form uses the
     * satellite address instead.
     */
    private String getActionMessageAnonoumous(Command c){
        String link = "";
        if (sendTokenInterface != null) {
            link = getTokenLink(c.SagID, c.DataID, sendTokenInterface);
            if (Policy.serverSateliteMaster && c.getDefinition().DoSatelite) {
                link = getTokenLinkSatelite(c.SagID, c.DataID, sendTokenInterface);
            }
        } else {
            link = SendMailInterface.getLinkToItem(c.SagID, c.DataID);
        }

        if (sendMessageBody != null) {
            boolean foundLink = false;
            String body = sendMessageBody;
            // Each placeholder found counts as placing the link; NOLINK just removes itself, so
            // the mail is sent with no link.
            if (body.contains(TagNames.EMAIL_LINK)) {
                body = body.replace(TagNames.EMAIL_LINK, link);
                foundLink = true;
            }
            if (body.contains(TagNames.EMAIL_NOLINK)) {
                body = body.replace(TagNames.EMAIL_NOLINK, "");
                foundLink = true;
            }
            if (body.contains("{RAWLINK}")) {
                try {
                    // Pulls the visible URL out of the anchor: for "<a href='u'>u</a>", splitting
                    // at ">" gives "u</a" and splitting that at "<" gives "u". A link with no ">"
                    // throws here and leaves the tag in place.
                    body = body.replace("{RAWLINK}", link.split(">")[1].split("<")[0]);
                    foundLink = true;
                } catch (Exception e) {
                    //parse error ignore
                }
            }
            if (!foundLink) {
                // No placeholder was present, so the link is appended after the body.
                body += "\n" + link + "\n\n";//auto add link
            }
            return PopulateTemplateText.populate(c, body);
        } else {
            return sendMessageSubject + "\n" + link + "\n\n";//no body - only subject
        }
    }

    private String getTokenLink(int SagID, int DataID, String interfaceName){
        String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
        // The item value has the form DataID-0-token, e.g. "42-0-" followed by the token for
        // record 42; the 0 matches the third argument used for the token.
        String item = DataID + "-" + 0 + "-" + token;
        String link = ServletURL.getServerInterfaceUrl(interfaceName, item);
        return "<a href='" + link + "'>" +link+ "</a>";
    }

    private String getTokenLinkSatelite(int SagID, int DataID, String interfaceName){
        String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
        String item = DataID + "-" + 0 + "-" + token;
        // Adds a slash only when the configured address does not end with one, so the path never
        // gets a double slash.
        String seperator = Policy.sateliteApplicationUrl.endsWith("/") ? "" : "/";
        String link = Policy.sateliteApplicationUrl + seperator + HttpNames.SERVLET_INTERFACE + "?" + interfaceName + "=" + item;
        return "<a href='" + link + "'>" +link+ "</a>";
    }

    /**
     * The batch keeps the SagID and DataID of the command that created it, even when later calls
     * pass another command.
     */
    public NotificationBatch getTableNotification(Command c) {
        if (tn == null) {
            tn = new NotificationBatch(c.SagID, c.DataID, c.getConnection());
        }
        return tn;
    }

    public void setTableNotification(NotificationBatch tn) {
        this.tn = tn;
    }

    /**
     * An empty batch is kept rather than cleared; a sent batch is dropped, so the next
     * notification starts a new one from its command.
     */
    public void executeNotificationUpdates(String resume){
        if (tn == null) {
            return;
        }
        if (tn.isEmpty()) {
            return;
        }
        tn.executeStatements(resume);
        tn = null;
    }

    /**
     * Failures of the code unit are printed and do not stop the remaining parts of the action.
     */
    public void doExecuteCodeUnit(Command c){
        try {
            if (codeunitHandler == null) {
                codeunitHandler = new CodeunitStatusactionHandler();
            }
            codeunitHandler.doExecuteCodeUnit(executeHandler,c.SagID,c.DataID,StatusID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    /**
     * Finalizes every code unit used since the handler was created and drops the handler so the
     * next run starts a fresh one.
     */
    public void finalizeAllUsedCodeUnits(){
        if (codeunitHandler != null) {
            codeunitHandler.finalizeAllUsedCodeUnits();
        }
        codeunitHandler = null;
    }

    public void createTasks(Command c, Hashtable fieldValues) {
        if (taskFieldID == 0) {
            // The lookup is keyed on this action's SagID and the field's system name.
            taskFieldID = DbConnection.dLookupInt("FeltID", DbNames.FORMFELT, "SagID='" + SagID + "' AND FeltSystemNavn='" + taskField + "'", c.getConnection());
        }
        String tablename = c.tablename;

        // Defaults that TaskBuilder receives when the fields are absent: no assignee (0) and no
        // deadline (null).
        int solveBy = 0;
        String solveAt = null;
        try {
            // Either field may be left out of the action (null), which the Hashtable cannot look up.
            if (!Parser.isEmpty(taskFieldSolveBy) && fieldValues.containsKey(taskFieldSolveBy)) {
                String fieldValue = (String) fieldValues.get(taskFieldSolveBy);
                if (fieldValue != null) {
                    solveBy = Parser.getInteger(fieldValue);
                }
            }

            Date deadline = null;
            if (!Parser.isEmpty(taskFieldSolveAt) && fieldValues.containsKey(taskFieldSolveAt)) {
                String fieldValue = (String) fieldValues.get(taskFieldSolveAt);
                if (fieldValue != null) {
                    deadline = ParserDate.getDateFromDBFormat(fieldValue);
                }
            }

            // The offset is in days and counts from the field's date, or from now when no date was
            // found: an offset of 5 with no date gives a deadline five days from now.
            if (taskSolveAtOffset != 0) {
                if (deadline == null) {
                    deadline = new Date();
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(deadline);
                cal.add(Calendar.DATE, taskSolveAtOffset);
                deadline = cal.getTime();
            }
            if (!Parser.isEmpty(taskFieldSolveAt) || (taskSolveAtOffset != 0)) {
                solveAt = FormatDatetime.getDbFormatted(deadline);
            }

        } catch (Exception e) {
            // On a parse error the task is still created with whatever values were parsed before
            // it.
            EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Error parsing task auto creation values", null, e);
        }

        TaskBuilder.createTasks(taskTitle, c.DataID, solveBy, solveAt, tablename, taskFieldID, taskField, c.getConnection());
    }

    public void exportFile(Command c){
        // The export runs on its own thread, so this returns before the file is written.
        TemplateExportThread exportSession = new TemplateExportThread(exportTemplateID, exportLocation, c);
        exportSession.start();
    }

    public void changeStatus(Command c ){
        // Works on an edit copy of the command set to this action's status, and changes the record
        // to shiftStatusID as the system user.
        Command cAfter = CommandFactory.getEditCommand(c);
        cAfter.StatusID = StatusID;
        FormViewSingleDatasave.updateDataStatus(cAfter, SecurityFactory.getSystemUser(), shiftStatusID);
    }
}
