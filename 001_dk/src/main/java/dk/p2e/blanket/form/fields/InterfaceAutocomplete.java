/*
 * Contract for producing an autocomplete query from input text, subtype, connection and security
 * context.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Security;

import java.sql.Connection;

public interface InterfaceAutocomplete
{
   String getAutoCompleteQuery(String query, boolean isParamNumber, int subtype, Connection aConn, Security security);
}
