/*
 * Runs TemplateTilOpgaveInstans for the given item when the status action fires. Each new task
 * instance's deadline is the closing date minus that setup's day offset. Exceptions are printed,
 * not rethrown.
 */
package dk.lanlarex.solution.regnskab;

import dk.p2e.blanket.codeunit.CodeunitStatusaction;

/**
 * Status action class
 */
public class TemplateTilOpgaveInstansSA extends CodeunitStatusaction
{
    public TemplateTilOpgaveInstansSA()
    {

    }

    @Override
    public void execute(int SagID, int DataID, int StatusID)
    {
        try
        {
            TemplateTilOpgaveInstans handler = new TemplateTilOpgaveInstans();
            handler.execute(SagID, DataID, StatusID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    @Override
    public void finalize()
    {
    }
}
