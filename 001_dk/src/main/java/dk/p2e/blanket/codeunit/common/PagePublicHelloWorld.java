/*
 * Public page codeunit that returns a fixed HTML heading, whatever the command, user or
 * parameters.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublic;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class PagePublicHelloWorld extends CodeunitPagecontentPublic {
    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        return "<h1>Hello world !</h1>";
    }
}
