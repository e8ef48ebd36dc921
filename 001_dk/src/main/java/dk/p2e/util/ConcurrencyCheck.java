/*
 * Stops the same job from starting twice for one record within a time window, keeping the last
 * start time per key in a shared static table. Callers call sessionStart before the work and
 * sessionEnd after it. A start throws if the key was started less than msBuffer ms ago and not
 * ended since. Both methods are synchronized on the class, so the check and the update happen as
 * one step.
 */
package dk.p2e.util;

import java.util.Hashtable;

public class ConcurrencyCheck
{
	
	static Hashtable<String, Long> sessions = new Hashtable<String, Long>();
	
	public synchronized static void sessionStart(Object caller, int RecordID, int msBuffer) throws Exception
	{
		long now = System.currentTimeMillis();
		String key = getKey(caller, RecordID);
		if (sessions.containsKey(key))
		{
			long last = sessions.get(key);
			// Example: with msBuffer 1000 and a start 300 ms ago, last+1000 is later than now, so
			// it throws with "300ms".
			if (last+msBuffer > now)
			{
				throw new Exception("Last run was only" + (now-last) +"ms ago");
			}
		}
		sessions.put(key, now);
	}
	
	public synchronized static void sessionEnd(Object caller, int RecordID)
	{
		String key = getKey(caller, RecordID);
		if (sessions.containsKey(key))
		{
			sessions.remove(key);
		}
	}
	
	/**
	 * Keys use the caller's simple class name, so all instances of one class share a single entry
	 * per RecordID.
	 */
	private static String getKey(Object caller, int RecordID)
	{
		return caller.getClass().getSimpleName() + "@" + RecordID;
	}
	
	/**
	 * The second immediate start should throw; after a 2-second sleep, a start, an end and another
	 * start should all succeed.
	 */
	public static void main (String[] args)
	{
		String s = new String();
		
		try
		{
			sessionStart(s, 0, 1000);
			System.out.println("RUN");
			sessionStart(s, 0, 1000);
			System.out.println("RUN");
		} catch (Exception e)
		{
			System.out.println("ERROR EXPECTED");
		}

		try
		{
			Thread.sleep(2000);
			sessionStart(s, 0, 1000);
			System.out.println("RUN");
			sessionEnd(s, 0);
			System.out.println("CLOSE");
			sessionStart(s, 0, 1000);
			System.out.println("RUN");
		} catch (Exception e)
		{
			System.out.println("ERROR SURPRISE");
		}

	}

}
