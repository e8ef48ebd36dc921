package dk.p2e.blanket.form;

import dk.p2e.util.DbClose;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Sagslisten er en global objekt som initielt bliver indlæst ved hjælp af sagslisten.
 * 
 * Herefter bliver dataadgang i sagen styret af sikkerhedslisten.
 *
 */

public final class SecurityList implements Serializable {

   // Liste over sager og felter
   private Hashtable fieldlist = new Hashtable();

   /** Requires query to return three fields: SagID, querypart and allow */
   protected SecurityList(Connection conn, String sql) {
    ResultSet rs = null;
      try {
           // Columns are read by position: 1 is SagID, 2 is the query part, 3 is the allow flag.
           // Only rows where allow equals 1 are kept.
           rs = conn.createStatement().executeQuery(sql);
           while (rs.next()) {
             if(rs.getInt(3)==1) {
                 int key = rs.getInt(1);
                 String value = rs.getString(2);
                 // Dubletter tilladte for raekker; parametre for samme SagID samles kommasepareret
                 if(fieldlist.containsKey(new Integer(key))) {
                      // A repeated SagID adds to the stored value instead of replacing it: parts
                      // "a" and "b" become "a,b".
                      value = (String) fieldlist.get(new Integer(key)) + "," + value;
                 }
                 fieldlist.put(new Integer(key),value);
             }
           }
      }
      catch (Exception e) {
         // On any failure the list keeps whatever rows were read before the error, so allow may
         // answer false for cases that were never loaded.
         e.printStackTrace();
         return;
      }
      finally {
         DbClose.close(rs);
      }
   }

   /**
   *   Kontrol hvorvidt sagsystemet er tilgaengeligt af aktuelle bruger ..
   *   @param SagID    SagID som skal findes i sagslisten
   *   @return Returnerer true, hvis sagen findes.
   */
   public boolean allow(int SagID) {
     // Being listed is the whole test; the stored query part is not looked at here.
     if(fieldlist.containsKey(new Integer(SagID))) {
          return true;
     }
     else {
          return false;
     }
   }

   /**
   *   Returnere et muligt forespoergsel til dataliste
   *   @param SagID      SagID der soeges parameteret for.
   *   @return Returnerer parameter - eller tom streng.
   */
   public String getQueryParameter(int SagID) {
      Integer intSagID = new Integer(SagID);
      if(fieldlist.containsKey(intSagID)) {
        return (String) fieldlist.get(intSagID);
      }
      else {
           // Unknown cases give an empty string, not null, so callers can't tell "not allowed"
           // apart from "no parameter".
           return "";
      }
  }

}
