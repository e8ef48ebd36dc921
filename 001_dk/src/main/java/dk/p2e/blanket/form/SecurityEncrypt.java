/*
 * Hashes and checks user passwords with either BCrypt or SHA-256 over the password plus
 * Policy.securityPasswordSpice, chosen by Policy.securityPasswordUseBCrypt. The same flag drives
 * encryptPassword, testPassword and the bulk conversion of stored passwords. As a result, hashes
 * made under one setting do not verify under the other.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.AeSimpleMD5;
import org.mindrot.jbcrypt.BCrypt;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SecurityEncrypt {

    /*
     * ENCRYPT: KRYPTERING AF PASSWORDS HOS BRUGERE   
     */
    public static int encryptAllPassword(Connection conn) {
    
        // Check unencrypted passwords
        if( Policy.securityPasswordUseBCrypt ){
            // Returns the number of users converted; both branches return 0 when an exception
            // occurs.
            return encryptAllPasswordBCrypt(conn);
        } else{
            return encryptAllPasswordSha256(conn);
        }
        
    }
    
    private static int encryptAllPasswordSha256(Connection conn) {
        
        // Check for missing encryption
        int missingEncryption = DbConnection.dLookupInt("COUNT(*)", DbNames.USER, NamedQuery.userUnencryptedPassword, conn);

        // Encrypt
        try {

            // Update all records, one statement - Note use key from policy
            DbConnection.executePreparedUpdate(NamedQuery.userAllEncryptPassword, Policy.securityPasswordSpice, conn);

        } catch (Exception e) {

            // Show
            e.printStackTrace();
            return 0;

        }

        // Returning number of records encrypted
        return missingEncryption;
        
    }    

    private static int encryptAllPasswordBCrypt(Connection conn) {
            
        // Found 
        int missingEncryption = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // Encrypt
        try {

            // Prepare to update
            ps = conn.prepareStatement(NamedQuery.userAllEncryptPassword2_update);
            
            // Loop all
            rs = conn.createStatement().executeQuery(NamedQuery.userAllEncryptPassword2_select);
            // Each selected row is rehashed and written back by UserID, reusing the one prepared
            // update, and the counter counts every row the select returns.
            while(rs.next()){
                
                // Find
                int UserID = rs.getInt("UserID");
                String oldPwd = rs.getString("PASSWORD");
            
                // Update
                ps.clearParameters();
                // encryptPasswordBCrypt returns values already starting with "$2a$" unchanged, so
                // a row hashed earlier is written back as is.
                ps.setString(1, encryptPasswordBCrypt(oldPwd));
                ps.setInt(2, UserID);
                ps.executeUpdate();
                
                missingEncryption++;
                
            }
            
        } catch (Exception e) {

            // Show
            e.printStackTrace();
            // Any exception returns 0, regardless of how many rows were updated before it.
            return 0;

        } finally {        
            DbClose.close(rs);
            DbClose.close(ps);     
        }

        // Returning number of records encrypted
        return missingEncryption;
        
    }    

    
    /*
     * TEST: Test password against the stored hash
     */
    public static boolean testPassword(String clearTextPassword, String hashedPassword) {
    
        if( Policy.securityPasswordUseBCrypt ){
            // BCrypt reads the salt and cost from the stored hash itself, so the spice plays no
            // part here.
            return BCrypt.checkpw(clearTextPassword, hashedPassword);
        } else{
            // SHA-256 hashing is deterministic, so the check rehashes the clear text with the
            // spice and needs an exact string match.
            return encryptPasswordSHA256(clearTextPassword).equals(hashedPassword);
        }
        
    }
        
    
    /*
     * ENCRYPTION    
     */
    public static String encryptPassword(String password) {
       
        if( Policy.securityPasswordUseBCrypt ){
            return encryptPasswordBCrypt(password);
        } else{
            return encryptPasswordSHA256(password);
        }
        
    }

    public static String encryptPasswordMD5(String password) {
        try {
            return AeSimpleMD5.MD5(password + Policy.securityPasswordSpice);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure, the current System.nanoTime() is returned as text instead of throwing.
            return "" + System.nanoTime();
        }
    }


    public static String encryptPasswordSHA256(String password) {
        try {
            return AeSimpleMD5.SHA256(password + Policy.securityPasswordSpice);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "" + System.nanoTime();
        }
    }
    
    
    // BCrypt
    private static int workload = 12;
    /**
     * The workload of 12 gives 2^12 key-expansion rounds in jBCrypt. The "$2a$" check makes
     * repeated calls on a hash idempotent. A null password throws inside the try and also gets the
     * nanoTime text.
     */
    public static String encryptPasswordBCrypt(String password) {
        
        try {
            
            // Assume already hashed
            if( password.startsWith("$2a$")){
                return password;
            }

            // Encrypt
            return BCrypt.hashpw(password, BCrypt.gensalt(workload));
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return "" + System.nanoTime();
        }
        
    }    

    public static void main(String[] args) {
        // Prints the hash of a fixed string under the current policy; with BCrypt each run prints
        // a different hash, because gensalt draws a new random salt.
        System.out.println( encryptPassword("PASSWORD_PLACEHOLDER") );
    }    
    
}
