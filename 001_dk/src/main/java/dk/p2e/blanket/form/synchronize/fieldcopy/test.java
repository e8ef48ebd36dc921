/*
 * Runs one field copy by hand. It sets the connection details with pooling off, then asks
 * FieldReplication to copy two fields from one form to another.
 */
package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

public class test
{
  public static void main(String[] args)
  {
    DbConnection.setConnectionInformation(1, "localhost", "sampledb", "sampledb", "dbuser", "PASSWORD");
    Policy.connectionPoolActive = false;

    int targetSagID          = 192;
    int sourceSagID          = 169;
    int sourceFieldID        = 23319;
    
    // Builds a space-separated list of two IDs, here 23319 and 23326.
    String fieldList = "" + sourceFieldID + " " + (sourceFieldID + 7);
    FieldReplication f = new FieldReplication();
    f.copyFieldList(targetSagID, sourceSagID, fieldList);
  }
}
