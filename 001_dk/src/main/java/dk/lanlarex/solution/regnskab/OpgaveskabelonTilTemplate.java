package dk.lanlarex.solution.regnskab;

import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecord;
import dk.lanlarex.api.SolutionRecordNew;

import java.util.HashSet;

/**
 * Creates a selection of Tasks on a Selskab. They should come from Deadlines (Opgaveområder).
 */
public class OpgaveskabelonTilTemplate
{
    /**
     * Makes this code runnable from the front-end and the back-end. we keep the interface here simple
     * to only use primitive values and no other non-commons-language classes.
     */
    public void execute(int SagID, int DataID, int StatusID) throws Exception
    {
        // Stays null if getSession throws, and the finally block then calls close() on null, so a
        // NullPointerException replaces the original exception.
        Session session = null;
        try
        {
            session = SessionFactory.getSession(this);

            createTaskTemplates(SagID, DataID, session);
        }
        catch (Exception e)
        {
            // Rethrown unchanged, so callers see the same exception; the session is still closed
            // by the finally block.
            throw e;
        }
        finally
        {
            session.close();
        }
    }

    /**
     * For a single Selskab (selskabSagID+DataID) create Tasks
     */
    public void createTaskTemplates(int selskabSagID, int selskabDataID, Session session)
    {
        // Loaded once, outside the loop, because its KOMPLEKSITET decides which deadline column
        // every new task copies.
        SolutionRecord selskab = session.getSolutionRecordWithReference(selskabSagID, selskabDataID);

        // Tasks already set up (and any other data) on the Selskab - don't duplicate them!
        SolutionQuery opsaetning = session.getSolutionQuery("selskabopstning");
        opsaetning.addSelectField("OPGAVE"); // Actually, we need only the Tasks
        opsaetning.addWhereCriterion("SELSKAB", selskabDataID); // The relation from Task instance -> Selskab
        SolutionQueryResultSet selskabOpsaetningOpgaver = opsaetning.executeQuery(); // Execute the query on the DB.

        // Tasks from master data (i.e. not instantiated to a specific Selskab)
        SolutionQuery opgaver = session.getSolutionQuery("opgaveomrder");
        // DEADLINETYPE = number of days before the deadline, per complexity
        opgaver.addSelectField("OPGAVE DEADLINETYPE1 DEADLINETYPE2 DEADLINETYPE3");
        // NR ordering only sets the order in which missing tasks are created; it does not affect
        // which tasks are created.
        opgaver.setSortOrder("NR",false); // Sort by NR
        SolutionQueryResultSet templateOpgaver = opgaver.executeQuery(); // Execute the query on the DB.

        // We have tasks already set up on the Selskab - they shouldn't be duplicated. Thus we need a lookup
        HashSet<Integer> existingTasksId = new HashSet<>();

        for (int i = 0; i < selskabOpsaetningOpgaver.size(); i++)
        {
            // Keys are the task references already linked to this Selskab, so running this again
            // creates nothing new and the button can be pressed repeatedly.
            existingTasksId.add(selskabOpsaetningOpgaver.getRecordValueSystemInteger(i, "OPGAVE"));
        }

        // Iterate over the template tasks and create all tasks not already set up on the Selskab
        for (int i = 0; i < templateOpgaver.size(); i++)
        {
            // The same reference is looked up in existingTasksId and written to OPGAVE, so those
            // two must stay in step or duplicates will appear.
            int opgaveId = templateOpgaver.getReference(i); // Reference to the template task

            // New one
            if (!existingTasksId.contains(opgaveId))
            {
                // Each task is wrapped on its own, so one failing insert is logged and the rest
                // are still created.
                try
                {
                    SolutionRecordNew nyOpgave = session.getSolutionRecordNew("selskabopstning"); // Prepare to create a new Task
                    nyOpgave.setValueInteger("SELSKAB", selskabDataID);     // Populate it with the relevant data
                    nyOpgave.setValueInteger("OPGAVE", templateOpgaver.getReference(i));

                    // The complexity decides which template fields to use
                    int selskabKompleksitet = selskab.getValueInteger("KOMPLEKSITET");
                    // Any complexity other than 1, 2 or 3, including an unset value read as 0,
                    // falls back to DEADLINETYPE1.
                    String fieldToChoose = "DEADLINETYPE1";
                    switch (selskabKompleksitet)
                    {
                        case 1:
                            fieldToChoose = "DEADLINETYPE1";
                            break;
                        case 2:
                            fieldToChoose = "DEADLINETYPE2";
                            break;
                        case 3:
                            fieldToChoose = "DEADLINETYPE3";
                            break;
                    }

                    int deadlineOffset = templateOpgaver.getRecordValueInteger(i, fieldToChoose);
                    // Stored as a day count, not a date; TemplateTilOpgaveInstans later subtracts
                    // it from the account closing date.
                    nyOpgave.setValueInteger("DEADLINE",  deadlineOffset);

                    nyOpgave.persistChanges(); // Write back to the DB
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
