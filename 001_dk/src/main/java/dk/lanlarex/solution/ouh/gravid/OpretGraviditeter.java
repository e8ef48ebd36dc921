/*
 * Handles saves of a parent record. When the configured count field changes, it adds child records
 * in a configured child solution until the number of children linked to this record reaches that
 * count. It then runs the inherited save logic. If this save sets the configured completed status,
 * it moves the children to the child completed status. Configuration is reloaded on every save and
 * kept in instance fields for the helper method.
 */
package dk.lanlarex.solution.ouh.gravid;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.solution.gravidskema.RejectDuplicateIntervalAndSetStatusByEmptyValue;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecordNew;

import java.sql.SQLException;

public class OpretGraviditeter extends RejectDuplicateIntervalAndSetStatusByEmptyValue {

    String fieldNamePregnancyCount = "";
    String childSolutionName = "";
    String childParentFieldName = "";
    String completedStatusID = "";
    String childCompletedStatusID = "";

    public void getConfigurations() {
        fieldNamePregnancyCount = getConfigurationValue("fieldNamePregnancyCount", "ANTALGRAVIDITETER");
        childSolutionName = getConfigurationValue("childSolutionName", "oplysningsskematg");
        childParentFieldName = getConfigurationValue("childParentFieldName", "MOR");
        completedStatusID = getConfigurationValue("completedStatusID", "58");
        childCompletedStatusID = getConfigurationValue("childCompletedStatusID", "72");

    }

    public void beforeUpdateItem() throws Exception {
        getConfigurations();
        // check if pregnancies exist or if we need to create new ones
        Field pregCountField = fields.getElementByFieldName(fieldNamePregnancyCount);
        // needsDatabaseUpdate limits this to saves where the count field changed, so an unchanged
        // count never creates records.
        if(pregCountField != null && pregCountField.needsDatabaseUpdate){
            int pregCount = Parser.getInteger(pregCountField.getFieldValue());
            if(pregCount>0){
                String  filter = childParentFieldName + "=" + c.DataID;
                int createdPreg = DbConnection.dLookupInt("COUNT(*)", DbNames.DATA_PREFIX+childSolutionName, filter, DbConnection.getConnectionLive());
                // Children are only added, never removed: a count of 3 with 1 existing child
                // creates 2, and a lowered count leaves the extra children in place.
                int missing = pregCount - createdPreg;
                if(missing>0){
                    // One session serves all new records and is closed after the loop.
                    Session so = SessionFactory.getSession(this);
                    for (int i = 0; i < missing; i++) {
                        SolutionRecordNew nr = so.getSolutionRecordNew(childSolutionName);
                        nr.setValueInteger(childParentFieldName, c.DataID);
                        nr.persistChanges();
                    }
                    so.close();
                }
                
             }
        }
        // parents logic execute
        super.beforeUpdateItem();
        updateSubRecordsIfComplete();

    }

    /**
     * Acts only when the status field changed on this save and now equals completedStatusID; with
     * the defaults, saving with 58 sets the children to 72. Children already at that status, or in
     * a status marked hidden in formstatus, are left alone.
     */
    private void updateSubRecordsIfComplete() throws SQLException {
        // Children are completed only when
        // this save sets the completed status.
        Field statusField = fields.getElementByFieldName("StatusID");
        if(statusField != null && statusField.needsDatabaseUpdate){
            if(statusField.FieldValue.equals(completedStatusID)){
                String updateSql = "UPDATE data_"+childSolutionName+" "
                        + "SET StatusID = "+childCompletedStatusID+" "
                        + "WHERE "
                        + childParentFieldName+" = "+c.DataID+" AND "
                        // only complete if not completed
                        + " StatusID <> " + childCompletedStatusID + " AND "+
                        // skip records in hidden statuses
                        " StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)";
                // Runs on the form's connection, while the child count lookup above uses the live
                // connection.
                DbConnection.executeUpdate( updateSql,c.getConnection());                
            }
        }
    
    }

    /**
     * Always redirects after a save; the content below gives a link to the dashboard viewer and a
     * script that navigates there.
     */
    public boolean afterUpdateRedirectActive() {
        return true;
    }

    public String afterUpdateRedirectContent() {
        String url = "main?command=dk.lanlarex.dashboard.DashboardViewer";
        return "<h3>Redirecting to <a href='" + url + "'>" + url + "</a></h3>"
                + "<script language='JavaScript'>window.location = '" + url + "';</script>";
    }

}
