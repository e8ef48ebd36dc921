/*
 * Caches field definitions, loading every active row for a SagID the first time any field of that
 * SagID is asked for. All SagIDs share one map keyed by FeltID, and definitionsLoaded records
 * which SagIDs have been read.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

public class CacheField {

    HashSet<Integer> definitionsLoaded = new HashSet<Integer>();
    Hashtable<Integer, CacheFieldItem> all = new Hashtable<Integer, CacheFieldItem>();

    private void loadFields(Command command) throws SQLException {
        
        if (!definitionsLoaded.contains(command.SagID)) {
            String sql="SELECT * FROM " + DbNames.FORMFELT + " WHERE IsActive=1 AND SagID=" + command.SagID;
            ResultSet rs = null;
            try {
                rs = command.getConnection().createStatement().executeQuery(sql);
                int fieldId;
                CacheFieldItem f;
                while (rs.next()) {
                    fieldId = rs.getInt("FeltID");
                    f = new CacheFieldItem(rs);
                    all.put(fieldId, f);
                }
                DbClose.close(rs);
            } catch (SQLException e) {
                // After a failure SagID is not marked loaded, so the next call retries.
                DbClose.close(rs);
                throw(e);
            }
            // Marked only after the whole result set has been read without error.
            definitionsLoaded.add(command.SagID);
        }
    }

    /**
     * Returns null when no loaded row carries this FeltID, for example an inactive field; after
     * the first call for a SagID no query is made.
     */
    public CacheFieldItem getCacheFieldItem(int fieldId, Command command) throws SQLException {
        loadFields(command);
        
        return all.get(fieldId);
        
    }
}
