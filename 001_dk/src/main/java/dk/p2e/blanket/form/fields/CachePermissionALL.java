/*
 * Caches permission lists that do not depend on the user's security groups, loading them with
 * FieldCollection's all-permission SQL. groupList is always empty and the questionnaire flag
 * always false, so the only key inputs that vary are SagID and StatusID, and the first load for a
 * pair is reused by later calls on this object.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class CachePermissionALL {
    Hashtable<String,CachePermissionList> all = new Hashtable<String,CachePermissionList>();

    
    public CachePermissionList getPermissionList(Command command) throws SQLException {
        
        CachePermissionList tmp = new CachePermissionList(command.SagID, command.StatusID, groupList,false);
        String key=tmp.getKey();
        if (all.containsKey(key)) return all.get(key);

        tmp = loadPermissionFromDatabase(command);
        all.put(tmp.getKey(), tmp);

        return tmp;
    }

    /**
     * Fixed empty value used for both key and list; nothing here changes it.
     */
    String groupList="";
    
    private CachePermissionList loadPermissionFromDatabase(Command command) throws SQLException {
        CachePermissionList result=new CachePermissionList(command.SagID,command.StatusID,groupList,false);
        
        String sql = FieldCollection.getCachePermissionAllSql(command);
        
        ResultSet rs=null;
        Statement st=null;
        try{
            st=command.getConnection().createStatement();
            rs=st.executeQuery(sql);
            while(rs.next()){
                CachePermissionItem newItem=new CachePermissionItem(rs.getInt("FeltID"),rs.getInt("ALLOWREAD"),rs.getInt("ALLOWWRITE"),rs.getInt("DENYREAD"),rs.getInt("DENYWRITE"));
            
                result.addItem(newItem);
            }
        }catch(SQLException e){
            // On failure nothing is stored in the cache.
            DbClose.close(rs);
            throw(e);
        }finally{
            DbClose.close(rs);
            if(st!=null) st.close();
        }

        return result;
    }

}
