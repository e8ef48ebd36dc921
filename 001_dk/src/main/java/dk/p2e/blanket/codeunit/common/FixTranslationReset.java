/*
 * Page codeunit that clears the translator's cache with Translator.purge on every call and returns
 * a short confirmation text.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.i18n.Translator;

import java.util.Hashtable;

public class FixTranslationReset extends CodeunitPagecontent {

    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        Translator.purge();
        return "I18N cache was reset";
    }
}
