/*
 * Contract for converting a stored field value and reporting load errors and deprecations.
 */
package dk.p2e.blanket.form.fields;

public interface InterfaceFetchValues
{
   String fetchValue(String fieldValue) throws Exception;

   boolean hasLoadError();

   void addDeprecation(String extraMsg);
}
