/*
 * Keeps the static settings held in Policy in step with a policy table, using reflection over
 * Policy's declared fields. savePolicies reads each field's current value, tags it with a type
 * code (boolean, integer or string), and inserts a row when none exists for that name, or updates
 * the row when doUpdates is set. loadPolicies reads every row, lets a caller-supplied map override
 * values by their full policy name, and writes each value into the field of the same name
 * according to its stored type code. The one-argument loadPolicies runs a load and then a save
 * with doUpdates false on one live connection, so fields that have no row yet get one holding
 * their current value.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Naming;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class PolicyHandler {

    /**
     * Type codes written to the DataType column by savePolicies and switched on by loadPolicies; a
     * row with any other code matches no case and leaves its field unchanged.
     */
    final static int TYPE_BOOLEAN=1;
    final static int TYPE_INTEGER=2;
    final static int TYPE_STRING=3;

    public static boolean savePolicies(Connection conn,boolean doUpdates){
        boolean succes=true;
        Policy tmp = new Policy();
        Class c = tmp.getClass();
        // Every declared field is visited, not just public ones; a field that cannot be read fails
        // on its own and only clears the success flag.
        Field[] f = c.getDeclaredFields();
        for(int i=0;i<f.length;i++){
            String name = f[i].getName();
            PreparedStatement ps=null;
            try{
                String value;
                int dataType;
                Type type = f[i].getGenericType();
                // Only the primitive types boolean and int get their own codes; every other type
                // goes to the string branch, where a non-String value makes the cast throw and
                // that field is counted as failed.
                if (type.equals(boolean.class)){
                    // A null target is accepted by reflection only for static fields, so an
                    // instance field throws here and lands in the catch below.
                    value = "" + f[i].getBoolean(null);
                    dataType = TYPE_BOOLEAN;
                }else if (type.equals(int.class)){
                    value = "" + f[i].getInt(null);
                    dataType = TYPE_INTEGER;
                }else{
                    value = (String)f[i].get(null);
                    dataType = TYPE_STRING;
                }
                // Counts rows whose PolicyName equals the field name; any count above zero means
                // the policy is already stored.
                int exists = DbConnection.dLookupInt("COUNT(ID)", DbNames.POLICY, "PolicyName='" + name + "'", conn);
                //update or add policy
                if(exists>0){
                    // With doUpdates false an existing row is left untouched, so only missing
                    // policies get written.
                    if(doUpdates){
                        // Four parameters are bound in order: name, value, type code, and the name
                        // again, matching the placeholders of the named query.
                        ps = conn.prepareStatement(NamedQuery.policyUpdate);
                        ps.setString(1, name);
                        ps.setString(2, value);
                        ps.setInt(3, dataType);
                        ps.setString(4, name);
                        ps.execute();
                        ps.close();
                        dk.p2e.util.Systemout.println("Policy updated: '" + name + "' = '" + value + "' (type" + dataType + ")");
                    }
                }else{
                    ps = conn.prepareStatement(NamedQuery.policyInsert);
                    ps.setString(1, name);
                    ps.setString(2, value);
                    ps.setInt(3, dataType);
                    ps.setString(4, name);
                    ps.execute();
                    ps.close();
                    dk.p2e.util.Systemout.println("Policy inserted: '" + name + "' = '" + value + "' (type" + dataType + ")");
                }
            }catch(Exception e){
                // A failing field does not stop the loop; the remaining fields are still saved and
                // the method returns false.
                succes = false;
                EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER,"Failed saving policy = "+name, null,e);
            }finally{
                // Closes the statement also when an exception skipped the explicit close above; ps
                // stays null when nothing was prepared.
                dk.p2e.util.DbClose.close(ps);
            }
        }
        return succes;
    }

    /**
     * Loading policies into the policy.class.
     * NB: If used anywhere outside initialization, this method is not thread safe.
     */

    public static void loadPolicies(Hashtable<String,String> overloadedPolicyValues){
        // One connection is shared by the load and the save and is closed in the finally block
        // even if either fails.
        Connection conn = DbConnection.getConnectionLive();
        try{
            loadPolicies(overloadedPolicyValues,conn);
            // Runs after loading, so existing rows keep their stored values and only fields with
            // no row are inserted, using their in-memory defaults.
            savePolicies(conn,false);
        }catch(Exception e){
            // Failures are only printed; this overload gives the caller no result.
            e.printStackTrace();
        }finally{
            dk.p2e.util.DbClose.close(conn);
        }
    }

    /**
     * Loading policies into the policy.class.
     * NB: If used anywhere outside initialization, this method is not thread safe.
     * Initialize policies from database from http request. Can be null.
     */

    public static boolean loadPolicies(Hashtable<String,String> overloadedPolicyValues,Connection conn) throws ClassNotFoundException{
        // The instance serves only for getClass and as the target of Field.set; for a static field
        // Java ignores that target and sets the class-wide value.
        Policy tmp = new Policy();
        Class c = tmp.getClass();

        // A null map turns off all overrides.
        boolean doOverload = overloadedPolicyValues!=null;
        boolean succes=true;
        ResultSet rs=null;
        try{
            rs = conn.createStatement().executeQuery(NamedQuery.policySelect);
            while(rs.next()){
                try {
                    String name = rs.getString("PolicyName");
                    String value = rs.getString("PolicyValue");
                    int dataType = rs.getInt("DataType");
                //overload with value from http request
                    String nameProperty = Naming.getFullnamePolicy(name);
                    if(doOverload && overloadedPolicyValues.containsKey(nameProperty)){
                        value = overloadedPolicyValues.get(nameProperty);
                    }
					try{
                        // A row with no matching field throws NoSuchFieldException; the inner
                        // catch reports it and the field keeps its default value.
                        Field f = c.getDeclaredField(name);
                        switch(dataType){
                            case TYPE_BOOLEAN:
                                // parseBoolean gives true only for "true" in any letter case; any
                                // other text, null included, gives false without an error.
                                f.set(tmp, Boolean.parseBoolean(value));
                                break;
                            case TYPE_INTEGER:
                                // Non-numeric or null text throws NumberFormatException, so the
                                // field keeps its previous value and the load is counted as
                                // failed.
                                f.set(tmp, Integer.parseInt(value));
                                break;
                            case TYPE_STRING:
                                f.set(tmp, value);
                                break;
                        }
                        // Also printed for a row with an unknown type code, even though no field
                        // was set.
                        dk.p2e.util.Systemout.printloading("Policy load: '" + name + "' = '" + value + "'");
                    }catch(Exception ex){
                        succes = false;
						dk.p2e.util.Systemout.println("Policy load FAILED: '" + name + "' using default value '"+value+"'");                                                
                    }
                } catch (SQLException ex) {
                    succes = false;
                	ex.printStackTrace();
                }
            }
        }catch(SQLException ex){
            succes = false;
            ex.printStackTrace();
        }finally{
            dk.p2e.util.DbClose.close(rs);
        }
        return succes;
    }
}
