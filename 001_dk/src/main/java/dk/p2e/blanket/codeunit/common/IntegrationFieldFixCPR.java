/*
 * Integration translator that passes an incoming value through the input translation of a CPR text
 * field, sharing one static field instance across calls.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitTranslator;
import dk.p2e.blanket.form.fields.basic.FieldTextCPR;

import java.sql.Connection;

public class IntegrationFieldFixCPR extends CodeunitTranslator {

    static FieldTextCPR transformer = new FieldTextCPR();

    @Override
    public String execute(String config, String value, Connection conn) {
        return transformer.translateInputValue(value);
    }
}
