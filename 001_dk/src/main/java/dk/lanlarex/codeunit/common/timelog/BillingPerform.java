/*
 * Page-content codeunit whose execute override throws UnsupportedOperationException on every call,
 * so it never returns page content to its caller.
 */
package dk.lanlarex.codeunit.common.timelog;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class BillingPerform extends CodeunitPagecontent{

    @Override
    public String execute(Command c, Security s, Hashtable parameters) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
