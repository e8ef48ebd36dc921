/*
 * Caches per-field permission lists, one per combination of SagID, StatusID, security group list
 * SQL and questionnaire mode. A lookup builds an empty list only to compute its key; on a miss the
 * rows come from the SQL that FieldCollection supplies for normal or questionnaire mode, and the
 * loaded list is kept for the life of this object with no expiry.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class CachePermission {
    Hashtable<String,CachePermissionList> all = new Hashtable<String,CachePermissionList>();
    
    public CachePermissionList getPermissionList(Command command,Security security,boolean isQuestionaire) throws SQLException {
        String groupList=security.getGroupListSql();
        CachePermissionList tmp = new CachePermissionList(command.SagID, command.StatusID, groupList, isQuestionaire);
        String key=tmp.getKey();
        if (all.containsKey(key)) return all.get(key);

        tmp = loadPermissionFromDatabase(command,security,isQuestionaire);
        all.put(tmp.getKey(), tmp);

        return tmp;
    }

    private CachePermissionList loadPermissionFromDatabase(Command command,Security security,boolean isQuestionaire) throws SQLException {
        CachePermissionList result=new CachePermissionList(command.SagID,command.StatusID,security.getGroupListSql(),isQuestionaire);
        
        String sql=(isQuestionaire?FieldCollection.getCachePermissionQuestionaireSql(command,security):FieldCollection.getCachePermissionSql(command,security));
        
        ResultSet rs=null;
        try{
            rs=command.getConnection().createStatement().executeQuery(sql);
            while(rs.next()){
                // Column order matters: the constructor takes allow read, allow write, deny read,
                // deny write, which is the order passed here.
                CachePermissionItem newItem=new CachePermissionItem(rs.getInt("FeltID"),rs.getInt("ALLOWREAD"),rs.getInt("ALLOWWRITE"),rs.getInt("DENYREAD"),rs.getInt("DENYWRITE"));
            
                result.addItem(newItem);
            }
            // The statement is taken from the result set before closing it, since rs cannot hand
            // it out once closed.
            Statement stmt=rs.getStatement();
            DbClose.close(rs);
            stmt.close();
        }catch(SQLException e){
            // Closed here on failure as well, and nothing is cached then, so the next call queries again.
            DbClose.close(rs);
            throw(e);
        }
        return result;
    }

}
