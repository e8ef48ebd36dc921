/*
 * Adds a configurable button to the item page. When it is invoked, TemplateTilOpgaveInstans runs
 * on the current Selskabregnskab and creates dated task instances for each Selskab task setup not
 * yet present.
 */
package dk.lanlarex.solution.regnskab;

import dk.p2e.blanket.codeunit.CodeunitFormevents;

/**
 * Front-end class
 */
public class TemplateTilOpgaveInstansFE extends CodeunitFormevents
{
    @Override
    public void beforeSelectItem() throws Exception
    {
        if (wasDefaultActionInvokedItem())
        {
            // Unlike OpgaveskabelonTilTemplateFE, exceptions are not caught here and go on to the
            // form-event caller.
            TemplateTilOpgaveInstans handler = new TemplateTilOpgaveInstans();
            handler.execute(c.SagID, c.DataID, c.StatusID);
        }
    }

    @Override
    public String appendItemPageHead()
    {
        String titel = c.getConfigurationValue("ButtonName", "Synchronize task instances");
        String defaultAction = getItemButtonDefaultAction(titel);
        return wrapButtonMenu(defaultAction);
    }

}
