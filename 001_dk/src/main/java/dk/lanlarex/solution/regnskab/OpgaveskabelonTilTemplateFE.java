/*
 * Adds a button, titled from the ButtonName configuration value, to the item page. When its
 * default action is invoked, it runs OpgaveskabelonTilTemplate on the current Selskab to create
 * task setup rows that the master Deadlines have but the Selskab lacks.
 */
package dk.lanlarex.solution.regnskab;

import dk.p2e.blanket.codeunit.CodeunitFormevents;

/**
 * Front-end class
 */
public class OpgaveskabelonTilTemplateFE extends CodeunitFormevents
{
    @Override
    public void beforeSelectItem() throws Exception
    {
        if (wasDefaultActionInvokedItem())
        {
            try
            {
                OpgaveskabelonTilTemplate handler = new OpgaveskabelonTilTemplate();
                // Any exception from the handler is printed here and not rethrown.
                handler.execute(c.SagID, c.DataID, c.StatusID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String appendItemPageHead()
    {
        String titel = c.getConfigurationValue("ButtonName", "Synchronize task setup");
        String defaultAction = getItemButtonDefaultAction(titel);
        return wrapButtonMenu(defaultAction);
    }

}
