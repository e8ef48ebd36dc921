/*
 * Integration translator that normalizes an incoming date value with the date field's own input
 * translation, using one static field instance for all calls.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitTranslator;
import dk.p2e.blanket.form.fields.basic.FieldTimeDate;

import java.sql.Connection;

public class IntegrationFieldFixDate extends CodeunitTranslator {

    static FieldTimeDate transformer = new FieldTimeDate();

    @Override
    public String execute(String config, String value, Connection conn) {
        return transformer.translateInputValue(value);
    }
}
