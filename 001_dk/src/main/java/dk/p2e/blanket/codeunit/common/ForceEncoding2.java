/*
 * Public page codeunit that, on each call, changes two system properties for the whole JVM process
 * and reports the new encoding as plain text.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublic;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class ForceEncoding2 extends CodeunitPagecontentPublic {

    @Override
    public String execute(Command c, Security user, Hashtable parameters) {

        // force the default file and filename encoding to Cp1252
        System.setProperty("file.encoding","Cp1252");
        System.setProperty("sun.jnu.encoding","Cp1252");

        return "Encoding set to Cp1252";
    }
}
