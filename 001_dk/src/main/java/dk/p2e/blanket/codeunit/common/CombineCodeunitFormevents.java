/*
 * Puts two form event codeunits behind one: every hook of the form is forwarded to both, page
 * fragments are concatenated, filter checks are OR-ed and one where builder is shared so each
 * active codeunit appends its own conditions. A codeunit that stays null is skipped, so one
 * configured codeunit also works.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.codeunit.CodeunitFormeventsFactory;

import java.util.ArrayList;

public class CombineCodeunitFormevents extends CodeunitFormevents {

    String codeunitA = "";
    String codeunitB = "";

    CodeunitFormevents codeA;
    CodeunitFormevents codeB;

    /**
     * The two form event codeunits named in the configuration (codeunitA, codeunitB), created on
     * first use with this codeunit's command, user, fields and parameters; each event runs A, then B.
     */
    private ArrayList<CodeunitFormevents> codeunits() {
        // Instances are built only while both are still null, so configuration is read once per
        // object; if one name resolves and the other does not, the missing one is not tried again.
        if (codeA == null && codeB == null) {
            codeunitA = getConfigurationValue("codeunitA", codeunitA);
            codeunitB = getConfigurationValue("codeunitB", codeunitB);
            codeA = CodeunitFormeventsFactory.getCodeunitFormevents(codeunitA);
            codeB = CodeunitFormeventsFactory.getCodeunitFormevents(codeunitB);
        }
        ArrayList<CodeunitFormevents> list = new ArrayList<>();
        for (CodeunitFormevents code : new CodeunitFormevents[] { codeA, codeB }) {
            if (code != null) {
                // Checking code.c keeps a codeunit from being initialized twice, since this list
                // is rebuilt on every hook call.
                if (code.c == null) code.initialize(c, s, fields, parameters);
                list.add(code);
            }
        }
        return list;
    }

    @Override
    public String appendListPageHead() {
        StringBuilder html = new StringBuilder();
        for (CodeunitFormevents code : codeunits()) html.append(code.appendListPageHead());
        return html.toString();
    }

    @Override
    public String appendListPageFoot() {
        StringBuilder html = new StringBuilder();
        for (CodeunitFormevents code : codeunits()) html.append(code.appendListPageFoot());
        return html.toString();
    }

    @Override
    public String appendItemPageHead() {
        StringBuilder html = new StringBuilder();
        for (CodeunitFormevents code : codeunits()) html.append(code.appendItemPageHead());
        return html.toString();
    }

    @Override
    public String appendItemPageFoot() {
        StringBuilder html = new StringBuilder();
        for (CodeunitFormevents code : codeunits()) html.append(code.appendItemPageFoot());
        return html.toString();
    }

    @Override
    public void beforeSelectList() throws Exception {
        // An exception from A propagates before B runs, so B's hook is skipped when A throws.
        for (CodeunitFormevents code : codeunits()) code.beforeSelectList();
    }

    @Override
    public void beforeRenderList() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.beforeRenderList();
    }

    @Override
    public void beforeSelectItem() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.beforeSelectItem();
    }

    @Override
    public void beforeChangeItem() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.beforeChangeItem();
    }

    @Override
    public void beforeUpdateItem() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.beforeUpdateItem();
    }

    @Override
    public void beforeRenderItem() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.beforeRenderItem();
    }

    @Override
    public void afterUpdateItem() throws Exception {
        for (CodeunitFormevents code : codeunits()) code.afterUpdateItem();
    }

    /** The first codeunit that redirects gives the redirect */
    @Override
    public boolean afterUpdateRedirectActive() {
        for (CodeunitFormevents code : codeunits()) {
            if (code.afterUpdateRedirectActive()) {
                // The content is fetched at once and kept in redirectContent, so it always comes
                // from the same codeunit that answered true.
                redirectContent = code.afterUpdateRedirectContent();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean listFilterActive() {
        // Example: A inactive and B active gives true, and listFilterHandler then calls only B's
        // handler.
        for (CodeunitFormevents code : codeunits()) if (code.listFilterActive()) return true;
        return false;
    }

    @Override
    public void listFilterHandler(StringBuilder where) {
        // Each active codeunit gets the same builder in turn, so B's conditions are appended after
        // A's; how they join depends on what each handler writes.
        for (CodeunitFormevents code : codeunits()) if (code.listFilterActive()) code.listFilterHandler(where);
    }

    @Override
    public boolean itemFilterActive() {
        for (CodeunitFormevents code : codeunits()) if (code.itemFilterActive()) return true;
        return false;
    }

    @Override
    public void itemFilterHandler(StringBuilder where) {
        for (CodeunitFormevents code : codeunits()) if (code.itemFilterActive()) code.itemFilterHandler(where);
    }
}
