/*
 * Builds a mailto button whose body is the token value for the current record, fetched by
 * `TokenHandler` for the interface named in `FieldConfig1` with revision scope 0. The value is
 * URL-encoded as UTF-8, and "+" is turned into "%20" because `URLEncoder` writes spaces as "+" in
 * form encoding.
 */
package dk.p2e.blanket.form.fields.button;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.token.TokenHandler;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FieldTokenMailto extends FieldButtonAction {

    public FieldTokenMailto() {
    }

    @Override
    public void initializeAction(Command c, Security s) {
        String inter = !Parser.isEmpty(FieldConfig1) ? FieldConfig1 : "ERROR_NO_INTERFACE_DEFINED";
        int revisionScope = 0;
        new TokenHandler(c.getConnection());
        String url = TokenHandler.getTokenValue(c.SagID, c.DataID, revisionScope, inter);
        String action = "mailto:?body="+URLEncoder.encode(url, StandardCharsets.UTF_8).replace("+", "%20");
        String button = ElementCommand.wrapCodeunitButton(DisplayName, action);
        addButtonCode(button);
    }
}
