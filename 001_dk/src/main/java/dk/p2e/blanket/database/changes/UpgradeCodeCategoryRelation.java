package dk.p2e.blanket.database.changes;

import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Adds a FeltID column and index to each form's categoryrelation table, then fills FeltID for
 * lookup-based rows.
 */
public class UpgradeCodeCategoryRelation extends UpgradeCode
{   
    @Override
    public boolean execute(Connection conn) throws Exception
    {
        // Type 62 is treated as the lookup kind below; 230 and 231 take the field's ID as the
        // column default.
        String findCategoryFields = "SELECT form.SagID, form.SagSystemNavn, formfield.FeltID, formfield.FeltTypeID FROM formfield INNER JOIN form ON formfield.SagID = form.SagID WHERE formfield.FeltTypeID IN (62,230,231)";
        
        boolean allOperationsOk = true;
        String lastCategoryTable = "";
        ResultSet rs = null;
        try
        {
            Systemout.println("Adding field to all category tables ...");
            rs = conn.createStatement().executeQuery(findCategoryFields);
            while (rs.next())
            {
               boolean isLookup = rs.getInt("FeltTypeID") == 62;
               String subTableName = "data_"+rs.getString("SagSystemNavn")+"_categoryrelation";
               //Since there are two different fields pointing at the categoryrelation table a filter on the table must happen
               if (!lastCategoryTable.equals(subTableName))
               {
                   // For example, FeltID 17 of a non-lookup type gives "DEFAULT 17"; lookup fields
                   // get no default and are filled per lookup later.
                   String defaultValue = isLookup ? "" : "DEFAULT "+rs.getInt("FeltID");
                   String sqlUpdateTable = "ALTER TABLE "+subTableName+" ADD COLUMN FeltID int(11) "+defaultValue+" AFTER ID;";
                   String sqlCreateIndex = "CREATE INDEX "+subTableName+"_FeltID ON "+subTableName+" (FeltID);";
                   try
                   {
                       conn.createStatement().executeUpdate(sqlUpdateTable);
                       Systemout.println("Field FeltID added to table: "+subTableName);
                       try
                       {
                           conn.createStatement().executeUpdate(sqlCreateIndex);
                           Systemout.println("Index FeltID added to table: "+subTableName);
                       }
                       catch (Exception ee) {Systemout.println("ERROR adding index FeltID to: "+subTableName);}
                   }
                   catch (Exception ee)
                   {
                       // A column that already exists counts as success, so the step can be run
                       // more than once.
                       if (!ee.getMessage().contains("Duplicate column name"))
                       {
                           allOperationsOk = false;
                           Systemout.println("ERROR adding field FeltID to: "+subTableName);
                       }
                       else {Systemout.println("Field FeltID allready in table: "+subTableName);}
                   }
                   // Set whether the ALTER worked or not, so the same table is not attempted twice
                   // in a row.
                   lastCategoryTable = subTableName;
               }
               //If the field has a lookup the database will return two rows, fan out join
               //one with a lookup and the other row with a bad foreign key.
               else if (!isLookup)
               {
                   allOperationsOk = false;
                   Systemout.println("ERROR double reference: " + subTableName);
               }
           }            

            //If new fields contain lookups they cannot be treated the same way since each field refers to lookup it could have.
            //Therefore we have to add the right referance in every row. Else we just set the right ref to all rows marked as NULL(lookup is not changed)
            Systemout.println("Adding field to all category tables ...");
            // Builds one UPDATE per lookup, e.g. "UPDATE data_x_categoryrelation SET FeltID=5
            // WHERE LookupID=9 AND FeltID IS NULL;". The IS NULL guard keeps rows that already
            // have a FeltID.
            String buildChanges = "SELECT " +
                                  "CONCAT( " +
                                  "'UPDATE data_',form.SagSystemNavn,'_categoryrelation SET FeltID=',formfield.FeltID, " +
                                  "' WHERE LookupID=',formfieldlookup.LookupID,' AND FeltID IS NULL;' " +
                                  ") as UpdateStatements " +
                                  "FROM form " +
                                  "INNER JOIN formfield ON formfield.SagID = form.SagID " +
                                  "INNER JOIN formfieldlookup ON formfieldlookup.FeltID = formfield.FeltID " +
                                  "WHERE FeltTypeID IN (62)";
            
            ResultSet rs2 = null;
            try
            {
                rs2 = conn.createStatement().executeQuery(buildChanges);
                while (rs2.next())
                 {
                    String sqlUpdate = rs2.getString("UpdateStatements");

                    Systemout.println("Executing: " + sqlUpdate);
                    conn.createStatement().executeUpdate(sqlUpdate);
                 }
            }
            catch (Exception e2) {/*Table could not exist*/}
            finally
            {
                DbClose.close(rs2);
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            DbClose.close(rs);
        }
        
        return allOperationsOk;
    }
}
