/*
 * Lists records from every case-type data table the user may access as one combined list. showList
 * registers eight system fields, initializes them and builds the list query state. collectDataList
 * then reads the allowed forms, builds one subquery per form table joined to its status and master
 * status, unions them, joins creator and modifier names, and appends each row's columns to the
 * fields. buildPage from the parent renders the filled fields, and any collection error is logged
 * and shown as a message instead.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class ViewUnion extends FormViewList {

    public ViewUnion(Command command, Security security) {
        super(command, security);
    }

    @Override
    public StringBuilder showList(Hashtable parameters) {
        // generate field list

        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "&nbsp;", "DataID", true, false, 1000));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Sagstype", "SagID", true, true, 1040));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Beskrivelse", "Resume", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Masterstatus", "StatusMasterID", true, true, 1030));

        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Oprettet", "CreatedAt", false, false, 1010));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Oprettet af", "CreatedBy", false, true, 1020));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Opdateret", "ModifiedAt", false, false, 1011));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "Opdateret af", "ModifiedBy", false, true, 1021));

        // init all fields
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            Field f = (Field) e.nextElement();
            f.doInitialize(command, security);
        }
        // -----------------------------------------------------------

        buildListQuery(parameters);

        // Try collect data for list
        try {
            collectDataList();
        } catch (Exception e) {
            // The error is logged with the user ID, and an error message is returned in place of a
            // partial list.
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,
                    "Error collecting union data", this, e, security.getUserID());
            return new StringBuilder(ElementContent.wrapErrorMessage("Error handling summay list"));
        }

        return buildPage();
    }

    /**
     * Placeholder for the per-form table name in the shared filter text; it contains no regex
     * special characters, so replaceAll treats it literally.
     */
    private String replaceToken = "---TABLENAME---";

    @Override
    protected void collectDataList() throws Exception {
        StringBuilder unionSelect = new StringBuilder();

        // After the joins both formstatus and sharestatusmaster carry StatusMasterID, so the
        // filter's column is qualified with sharestatusmaster.
        String WhereLimit = " WHERE " + command.getWhereList().replace("StatusMasterID", "sharestatusmaster.StatusMasterID");
        WhereLimit = WhereLimit.replace(replaceToken + ".StatusMasterID", "sharestatusmaster.StatusMasterID");
        WhereLimit = WhereLimit.replace("data_-.", ""); // replace token autoremoved from where filter
        String OrderLimit = " " + command.getSortOrderSQL() + " " + command.getLimitSQL();
        OrderLimit = OrderLimit.replace("data_-.", ""); // replace token autoremoved from order filter

        // collect forms and statuslevels to access on
        String sqlTablesList = security.getAllowedAggregateFormsSQL()
                + " AND StateID >= " + (command.liveMode ? 4 : 3);

        Systemout.printsql(sqlTablesList);

        ResultSet rs = null;
        try {
            // Allowed forms are narrowed to StateID 4 and above in live mode and 3 and above
            // otherwise; each returned form adds one subquery.
            rs = conn.createStatement().executeQuery(sqlTablesList);
            while (rs.next()) {
                int SagID = rs.getInt("SagID");
                String tablename = DbNames.DATA_PREFIX + rs.getString("SagSystemNavn");
                // That form's record-level access SQL is appended to the shared filter, so each
                // subquery applies both the list filter and its own record rights.
                String where = WhereLimit.replaceAll(replaceToken, tablename)
                        + security.getAllowedRecordsSQL(command.getDefinition(SagID), conn)
                        + (" " + command.getSortOrderSQL()).replace("data_-.", ""); // Insert sort order
                // The second column of the forms query becomes the SagID label. DataID is prefixed
                // with the table's SagID, so 12 and 45 give "12-45", which keeps IDs from
                // different tables apart.
                unionSelect.append("\t(SELECT '" + rs.getString(2) + "' As SagID, "
                        + "CONCAT(SagID,'-',DataID) As DataID, Resume, CreatedBy, CreatedAt, ModifiedBy, ModifiedAt, sharestatusmaster.StatusMaster AS StatusMasterID "
                        + "FROM " + tablename + " "
                        + "JOIN formstatus ON " + tablename + ".StatusID = formstatus.StatusID "
                        + "JOIN sharestatusmaster ON formstatus.StatusMasterID = sharestatusmaster.StatusMasterID "
                        + where + ")");
                unionSelect.append(" UNION \n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DbClose.close(rs);
        }

        // remove last "union"
        String union = unionSelect.toString();
        // " UNION \n" is eight characters, so one trailing space remains. At least one form row is
        // needed: with none, the end index is negative and substring throws, which showList
        // reports as the error message.
        union = union.substring(0, union.length() - 7); // strips the trailing "UNION \n"

        // The outer query swaps creator and modifier IDs for user names and applies the sort order
        // and limit once, to the combined rows.
        String sql = "SELECT ALLDATA.SagID, ALLDATA.DataID, ALLDATA.Resume, ALLDATA.StatusMasterID, ALLDATA.CreatedAt, createuser.Name AS CreatedBy, ALLDATA.ModifiedAt, modifyuser.Name As ModifiedBy"
                + " FROM (\n" + union + "\n) AS ALLDATA "
                + "JOIN user AS createuser ON ALLDATA.CreatedBy = createuser.UserID "
                + "JOIN user AS modifyuser ON ALLDATA.ModifiedBy = modifyuser.UserID "
                + OrderLimit;

        Systemout.printsql(sql);

        // run select on new list query
        try {
            rs = conn.createStatement().executeQuery(sql);
            int rowsFound = 0;
            while (rs.next()) {
                rowsFound++;

                // Each row adds one value to every field in list order, so all fields end up with
                // the same number of values.
                for (int i = 0; i < fields.size(); i++) {
                    Field c = (Field) fields.elementAt(i);
                    c.addItemValue(rs.getString(c.FieldName));
                }
            }
            // The count covers the rows returned after the limit, not every matching record.
            datasetLength = rowsFound;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DbClose.close(rs);
        }

    }
}
