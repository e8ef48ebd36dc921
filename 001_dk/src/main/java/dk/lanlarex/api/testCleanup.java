/*
 * Drives SessionFactory by hand, requesting one session every two seconds and never closing any,
 * up to twice the instance limit plus one. Once the limit is reached each request sweeps the
 * table, so the run shows whether old sessions are closed or an Error ends it.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.Policy;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class testCleanup {
    public static void main (String[] args)
    {
                                        
        ArrayList<Session> list = new ArrayList();
                
        int seconds=0;        
        for (int i=0;i<=2*Policy.apiSessionMaxInstances;i++)
        {            
            list.add(SessionFactory.getSession(new testCleanup()));
            System.out.println("Created session " + i + " after " + seconds + " seconds");

            try {
                Thread.sleep(2000);
                seconds+=2;
            } catch (InterruptedException ex) {
                Logger.getLogger(testCleanup.class.getName()).log(Level.SEVERE, null, ex);
            }

            
        }
    }
        
    
}
