/*
 * Expands placeholder tags in widget SQL text before it is run. User id, exclusive group, group
 * lists and a record filter come from the Security object and the Command, then any %name%
 * matching a request parameter key is replaced by that parameter's integer value. Text without
 * tags comes back unchanged.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.util.Parser;

import java.util.Hashtable;
import java.util.Set;

public class StatementHandler {

    public static final String TAG_USERID = "%UserID%";
    public static final String TAG_EXCLUSIVE = "%ExclusiveGroupID%";
    public static final String TAG_ALLGROUPS = "%GroupListSql%";
    public static final String TAG_ALLEXCLUSIVE = "%ExclusiveGroupListSql%";
    public static final String TAG_SECURITYFILTER = "%AndRecordFilter%";

    /**
     * Security tags are replaced before parameter tags, so a parameter named UserID finds no
     * %UserID% left to replace.
     */
    public static String injectValues( String stmt, String targetTable, Command command, Security user, Hashtable parameters){

        if(stmt.contains(TAG_USERID)){
            stmt = stmt.replace(TAG_USERID, "" + user.getUserID());
        }

        if(stmt.contains(TAG_EXCLUSIVE)){
            stmt = stmt.replace(TAG_EXCLUSIVE, "" + user.getExclusiveGroupID());
        }

        if(stmt.contains(TAG_ALLGROUPS)){
            stmt = stmt.replace(TAG_ALLGROUPS, "" + user.getGroupListSql());
        }

        if(stmt.contains(TAG_ALLEXCLUSIVE)){
            stmt = stmt.replace(TAG_ALLEXCLUSIVE, "" + user.getExclusiveGroupListSql());
        }

        // The filter comes from the definition of targetTable, and a non-empty status filter is
        // appended with that definition's table name as prefix, giving filter AND table.status.
        if(stmt.contains(TAG_SECURITYFILTER)){

            Definition filterSolution = command.getDefinition(targetTable);
            String filter = user.getAllowedRecordsSQL(filterSolution, command.getConnection());

            String status = command.getStatusFilter();
            if(!status.isEmpty()){
                filter += " AND " +filterSolution.getDbTableName() +"."+ status;
            }

            stmt = stmt.replace(TAG_SECURITYFILTER, filter);
        }
        
        // Replace %name% tags with the integer value of the matching parameter
        if(parameters != null){
            Set keys = parameters.keySet();
            for(Object key: keys){
                // E.g. a parameter limit with value 25 turns %limit% into 25; keys must be
                // strings, and only the parsed integer is inserted, never the raw value.
                String name = "%" + (String) key + "%";
                if(stmt.contains(name)){

                    String value = ""+ Parser.getInteger(parameters.get(key));
                    stmt = stmt.replace(name, value);
                }
    
            }
        }


        return stmt;
    }
    
}
