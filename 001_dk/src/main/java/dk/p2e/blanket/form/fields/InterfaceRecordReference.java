/*
 * Exposes the related SagID and DataID of an implementing reference.
 */
package dk.p2e.blanket.form.fields;

public interface InterfaceRecordReference
{
   int getRelatedSagID();
   int getRelatedDataID();
}
