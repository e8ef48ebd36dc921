/*
 * Runs OpgaveskabelonTilTemplate for the item given by SagID and DataID when the status action
 * fires. The handler ignores StatusID, and any exception is printed rather than rethrown.
 */
package dk.lanlarex.solution.regnskab;

import dk.p2e.blanket.codeunit.CodeunitStatusaction;

/**
 * Status action class
 */
public class OpgaveskabelonTilTemplateSA extends CodeunitStatusaction
{
    public OpgaveskabelonTilTemplateSA()
    {

    }

    @Override
    public void execute(int SagID, int DataID, int StatusID)
    {
        try
        {
            OpgaveskabelonTilTemplate handler = new OpgaveskabelonTilTemplate();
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
