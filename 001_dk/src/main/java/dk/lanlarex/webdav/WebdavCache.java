package dk.lanlarex.webdav;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Hashtable;

import net.sf.webdav.StoredObject;

import org.apache.commons.logging.impl.WeakHashtable;

/*
 * This class is an ATTEMPT to speed up webdav. It does so by using caching
 */
public class WebdavCache {

    /**
     * Indexing of field names, as they change slowly
     */
    static WeakHashtable fieldNameLookup = new WeakHashtable();

    /**
     * Field ids are cached per solution and system name, under a key such as "12_title" for SagID
     * 12 and field "title". The database is queried only when the key is missing.
     */
    static int getFieldID(int SagID, String fieldName, Connection conn) {
        String key = SagID + "_" + fieldName;
        if (!fieldNameLookup.containsKey(key)) {
            int fieldId = Parser.getInteger(DbConnection.dLookupSafe("FeltID", DbNames.FORMFELT, "SagID=" + SagID + " AND FeltSystemNavn=?", fieldName, conn));
            fieldNameLookup.put(key, fieldId);
        }
        return (Integer) fieldNameLookup.get(key);
    }
    /*
     * Caching StoredObject for performance
     */
    static WeakHashtable cache = new WeakHashtable();

    /**
     * Keys are stripped paths, so the same path reached under different first segments shares one
     * entry.
     */
    static boolean hasStoredObject(String url) {
        return cache.containsKey(stripUrlPrefix(url));
    }

    static StoredObject getStoredObject(String url) {
        url = stripUrlPrefix(url);
        if (cache.containsKey(url)) {
            return (StoredObject) cache.get(url);
        }
        return null;
    }

    static void removeStoredObject(String url) {
        cache.remove(stripUrlPrefix(url));
    }

    static void setStoredObject(String url, StoredObject so) {
        cache.put(stripUrlPrefix(url), so);
    }

    static void setStoredObjectAll(Hashtable<String, StoredObject> list) {
        cache.putAll(list);
    }

    /*
     * I seperate the webdav url from the internal definition
     */
    private static String stripUrlPrefix(String url) {
        // Everything before the second slash is dropped, e.g. "/abc/kontoplan/1" becomes
        // "/kontoplan/1". A URL without a second slash is logged and used unchanged as the key.
        int firstSlash = url.indexOf("/") + 1;
        if (firstSlash > 0) {
            int secondSlash = url.indexOf("/", firstSlash);
            if (secondSlash > 0) {
                return url.substring(secondSlash);
            }
        }
        System.out.println("Strip failed for: " + url);
        return url;
    }

    /*
     * Cache the result of authentication to cut down expensive calls.
     */
    static WeakHashtable authorization = new WeakHashtable();

    /**
     * Answers are cached per user, solution, data row and field, and reused while isValid(60)
     * holds. Denials are cached as well as grants.
     */
    static boolean authorizeUser(Security user, int SagID, long DataID, int FieldID, Connection conn) throws Exception {
        String key = user.getUserID() + "_" + SagID + "_" + DataID + "_" + FieldID;
        AuthorizationCheck cached = (AuthorizationCheck) authorization.get(key);
        if (cached != null && cached.isValid(60)) {
            return cached.grantAccess();
        }
        // the root lists the user's solutions itself; a solution's folders need it on that list, a field's files its read right
        boolean authentication = SagID == 0 || (FieldID == 0
                ? DbConnection.dLookupSafe("SagID", "(" + user.getAllowedFormsSQL() + ") allowed", "SagID=?", "" + SagID, conn) != null
                : user.checkAllowedField(SagID, (int)DataID, FieldID));
        AuthorizationCheck check = new AuthorizationCheck(authentication);
        authorization.put(key, check);
        return authentication;
    }
}
