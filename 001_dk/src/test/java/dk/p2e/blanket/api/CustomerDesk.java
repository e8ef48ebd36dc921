package dk.p2e.blanket.api;

import dk.lanlarex.api.Session;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecord;
import dk.lanlarex.api.SolutionRecordNew;
import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

/**
 * A page codeunit as a customer writes one against the Java API (dk.lanlarex.api), run by
 * main?command=dk.p2e.blanket.api.CustomerDesk: op=query (by city), read, create or move (update
 * the city) records of the solution "customers".
 */
public class CustomerDesk extends CodeunitPagecontent {

    @Override
    public String execute(Command c, Security s, Hashtable parameters) {
        StringBuilder out = new StringBuilder();
        try {
            Session session = getSession();
            int SagID = session.getSolutionID(parameters.containsKey("solution") ? (String) parameters.get("solution") : "customers");
            String op = (String) parameters.get("op");
            if ("query".equals(op)) {
                SolutionQuery query = session.getSolutionQuery("customers");
                query.addSelectField("NAME");
                query.addWhereCriterion("CITY", (String) parameters.get("city"));
                query.setSortOrderAscending("NAME");
                SolutionQueryResultSet result = query.executeQuery();
                for (int i = 0; i < result.size(); i++) {
                    out.append("[").append(result.getReference(i)).append(":").append(result.getRecord(i).getValue("NAME")).append("]");
                }
            } else if ("read".equals(op)) {
                SolutionRecord record = session.getSolutionRecord(SagID, Integer.parseInt((String) parameters.get("id")));
                out.append("[").append(record.getValue("NAME")).append(" lives in ").append(record.getValue("CITY")).append("]");
            } else if ("create".equals(op)) {
                SolutionRecordNew record = session.getSolutionRecordNew("customers");
                record.setValue("NAME", (String) parameters.get("name"));
                record.setValue("CITY", (String) parameters.get("city"));
                record.persistChanges();
                out.append("[created ").append(record.getInstanceID()).append("]");
            } else if ("move".equals(op)) {
                SolutionRecord record = session.getSolutionRecordWithReference(SagID, Integer.parseInt((String) parameters.get("id")));
                record.setValue("CITY", (String) parameters.get("city"));
                record.persistChanges();
                out.append("[moved]");
            } else if ("status".equals(op)) {
                SolutionRecord record = session.getSolutionRecord(SagID, Integer.parseInt((String) parameters.get("id")));
                out.append("[").append(record.isInStatus((String) parameters.get("status"))).append("]");
            }
        } catch (Exception e) {
            out.append("[failed: ").append(e).append("]");
        } finally {
            closeSession();
        }
        return out.toString();
    }
}
