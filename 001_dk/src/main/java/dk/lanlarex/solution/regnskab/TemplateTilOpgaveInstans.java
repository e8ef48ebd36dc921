package dk.lanlarex.solution.regnskab;

import dk.p2e.util.ParserDate;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecord;
import dk.lanlarex.api.SolutionRecordNew;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Creates a selection of Tasks on a Selskabregnskab. They will come from a copy of the Selskab
 * setup for Opgaver.
 */
public class TemplateTilOpgaveInstans
{
    /**
     * Makes this code runnable from the front-end and the back-end. we keep the interface here simple
     * to only use primitive values and no other non-commons-language classes.
     */
    public void execute(int SagID, int DataID, int StatusID) throws Exception
    {
        Session session = null;
        try
        {
            session = SessionFactory.getSession(this);

            createTaskInstances(SagID, DataID, session);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Same shape as OpgaveskabelonTilTemplate.execute: if getSession throws, session is
            // null and close() throws a NullPointerException.
            session.close();
        }
    }

    /**
     * For a single Selskabregnskab (selskabRegnskabSagID+DataID) create task instances
     */
    public void createTaskInstances(int selskabRegnskabSagID, int selskabRegnskabDataID, Session session) throws Exception
    {
        SolutionRecord selskabRegnskab = session.getSolutionRecordWithReference(selskabRegnskabSagID,
            selskabRegnskabDataID);
        // The setup rows are read from this Selskab, so a Selskabregnskab whose SELSKAB field is
        // unset matches no rows.
        int selskabDataID = selskabRegnskab.getValueInteger("SELSKAB");

        // The Account closing date, relative to which the Tasks' deadlines will be
        // computed by subtracting them
        String deadlineFinal = selskabRegnskab.getValue("GFAFHOLDELSE");

        // Tasks already set up (and any other data) on the Selskabregnskab - don't duplicate them!
        SolutionQuery regnskabOpgaverQ = session.getSolutionQuery("selskabregnskabopgaver");
        // Actually, we need only the Tasks
        regnskabOpgaverQ.addSelectField("OPGAVE");
        // The relation from Task instance -> Selskabregnskab
        regnskabOpgaverQ.addWhereCriterion("SELSKABREGNSKAB", selskabRegnskabDataID);
        // Execute the query on the DB.
        SolutionQueryResultSet regnskabOpgaver = regnskabOpgaverQ.executeQuery();

        // Tasks defined for the relevant Selskab, having responsible and days before deadline
        SolutionQuery selskabOpsaetningQ = session.getSolutionQuery("selskabopstning");
        // We need the Task, the responsible and days before deadline
        selskabOpsaetningQ.addSelectField("OPGAVE ANSVARLIG DEADLINE");
        // Rows created by OpgaveskabelonTilTemplate carry DEADLINE as a number of days before the
        // closing date.
        selskabOpsaetningQ.addWhereCriterion("SELSKAB", selskabDataID);
        // Sort by task
        selskabOpsaetningQ.setSortOrder("OPGAVE",false);
        // Execute the query on the DB.
        SolutionQueryResultSet selskabOpsaetningOpgaver = selskabOpsaetningQ.executeQuery();

        // We have tasks already set up on the Selskabregnskab - they shouldn't be duplicated. Thus we
        // need a lookup to see which of the new candidates are already there
        HashSet existingTasks = new HashSet<>();

        for (int i=0; i<regnskabOpgaver.size(); i++) {
            // Compared as strings here, unlike the Integer set in OpgaveskabelonTilTemplate, so
            // OPGAVE must come back in the same text form from both queries.
            existingTasks.add(regnskabOpgaver.getRecordValue(i, "OPGAVE"));
        }

        // Iterate over the Selskab tasks and create all tasks not already set up on the Selskabregnskab
        for (int i=0; i<selskabOpsaetningOpgaver.size(); i++) {
            String opgave = selskabOpsaetningOpgaver.getRecordValue(i, "OPGAVE");

            // New one: Create!
            if (!existingTasks.contains(opgave)) {
                SolutionRecordNew nyOpgave = session.getSolutionRecordNew("selskabregnskabopgaver");

                nyOpgave.setValueInteger("SELSKABREGNSKAB", selskabRegnskabDataID);
                // Copies the reference value that the duplicate check used, so a second run skips
                // this task.
                nyOpgave.setValue("OPGAVE", selskabOpsaetningOpgaver.getRecordValue(i, "OPGAVE"));
                nyOpgave.setValue("ANSVARLIG", selskabOpsaetningOpgaver.getRecordValue(i, "ANSVARLIG"));

                // Negated because DEADLINE counts days before the closing date; for example a
                // closing date of 2024-3-31 with DEADLINE 10 gives 2024-3-21.
                String deadlineAdjusted = dateAdd(deadlineFinal,
                        selskabOpsaetningOpgaver.getRecordValueInteger(i, "DEADLINE") * -1);

                nyOpgave.setValue("DEADLINE",deadlineAdjusted);

                // Unlike the template step, this loop has no per-task catch, so one failure stops
                // the remaining tasks and propagates to the caller.
                nyOpgave.persistChanges(); // Write back to the DB
            }
        }
    }

    // Calculates a new date relative to originalDate + a number of days
    private String dateAdd(String originalDate, int offSet)
    {
        Calendar cal = ParserDate.getCalendarFromDBFormat(originalDate);
        // Calendar.add rolls over months and years; for example 2024-3-5 plus -10 days gives
        // 2024-2-24.
        cal.add(Calendar.DAY_OF_MONTH, offSet);

        return TemplateTilOpgaveInstans.getDBFormatFromCalendar(cal);
    }

    /*
        Outputs a date in database format
    */
    public static String getDBFormatFromCalendar(Calendar date)
    {
        // Month is zero-based in Calendar, hence the +1; no zero padding is added, so March 5 is
        // written as 2024-3-5.
        return date.get(Calendar.YEAR) + "-" +
                (1 + date.get(Calendar.MONTH)) + "-" +
                    date.get(Calendar.DAY_OF_MONTH);
    }
}
