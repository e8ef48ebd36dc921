/*
 * Hands out sessions and records each one's creation time in a shared static table, so sessions
 * their callers never close can be found later. A sweep closes the connection of each session
 * older than the lifetime limit, prints its caller's class name and drops it from the table;
 * Session.close removes its own entry instead.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.Policy;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates sessions and closes those that outlive the maximum session age.
 */
public class SessionFactory
{
    static int maxSessionAgeSeconds = Policy.apiSessionMaxLifetime;
    static int maxSessionCount = Policy.apiSessionMaxInstances;
    static Hashtable<Session, Long> sessionTimestamps = new Hashtable<Session, Long>();

    public static Session getSession(Object caller)
    {
        // The sweep runs only when the table is already full; e.g. with a limit of 10, 10 entries
        // and none old enough, the Error is thrown.
        if (sessionTimestamps.size() >= maxSessionCount) {
            cleanupOldSessions();
            if (sessionTimestamps.size() >= maxSessionCount)
                throw new Error("Too many active sessions");
        }
        return addSession(caller);
    }

    private static Session addSession(Object caller)
    {
        Session newSession = new Session(caller);
        sessionTimestamps.put(newSession, System.currentTimeMillis());
        return newSession;
    }


    protected static long getAgeSeconds(Session s)
    {
        if (sessionTimestamps.containsKey(s)) {
            long tsMs  = sessionTimestamps.get(s);
            return (System.currentTimeMillis() - tsMs) / 1000;
        }
        // Untracked sessions count as age 0, so the sweep never closes them.
        return 0;
    }


    public static synchronized void cleanupOldSessions()
    {
        cleanupOldSessions(maxSessionAgeSeconds);
    }

    private static void cleanupOldSessions(int maxAgeSeconds)
    {
        Enumeration<Session> keys = sessionTimestamps.keys();
        while (keys.hasMoreElements()){
            Session s = keys.nextElement();
            if (SessionFactory.getAgeSeconds(s)>maxAgeSeconds) {
                s.closedByMonitorTimeout();
                markClassAsBuggy(s);
                SessionFactory.removeFromMonitor(s);
            }

        }
    }



    protected static void removeFromMonitor(Session s)
    {
        sessionTimestamps.remove(s);
    }


    private static void markClassAsBuggy(Session s)
    {
        System.out.println(s.callerName + " probably forgot to close session");
    }


}
