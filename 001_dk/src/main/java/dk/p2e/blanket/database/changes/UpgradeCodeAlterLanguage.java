/*
 * Shrinks each varchar(255) column of guilanguage to varchar(128) NOT NULL and keeps each column's
 * default. execute first collects names and defaults from SHOW COLUMNS and closes the result set.
 * It then alters each column through changeField.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class UpgradeCodeAlterLanguage extends UpgradeCode
{
 /**
  * Column names, with the default for each name stored at the same index in dList, so the two
  * lists stay parallel.
  */
 Vector <String> nList=new Vector<>();
 Vector <String> dList=new Vector<>();
    @Override
    public boolean execute(Connection conn) throws Exception
    {
        ResultSet rs = null;
        rs=conn.createStatement().executeQuery("SHOW COLUMNS FROM guilanguage;");
        while(rs.next())
        {           
            if(rs.getString("Type").equals("varchar(255)"))
            {
               nList.add(rs.getString("Field"));
               dList.add(rs.getString("Default"));
            } 
        }
        DbClose.close(rs);
        for(int i=0;i<nList.size();i++)
        {           
            changeField(conn,nList.get(i),dList.get(i));
        }
        return true;
    }
    public void changeField(Connection conn,String field,String defaultValue)
    {
        try
        {            
            // A NULL default becomes an empty string, since the column is made NOT NULL.
            defaultValue=defaultValue==null?"":defaultValue;
            String sql="ALTER TABLE guilanguage MODIFY COLUMN "+field+" varchar(128) NOT NULL DEFAULT '"+defaultValue+"'";
            Systemout.printstructure(sql);
            conn.createStatement().executeUpdate(sql);
        }
        catch(SQLException ex)
        {
            // A failed column is reported and skipped, and execute still returns true.
            Systemout.printstructure("Failed to update language field: "+field);
            ex.printStackTrace();
        }
    }
}
