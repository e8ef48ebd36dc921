package dk.p2e.blanket.form.handler;

import dk.p2e.util.AeSimpleMD5;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Single-use challenges held in memory per instance. Each one expires after secondsTimesout
 * seconds.
 */
public class SsoChallenge {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**Used to store a server-side list of challenges for SSO*/
	Hashtable<String,Long> challenges = new Hashtable<String,Long>();
	
	/**Seconds after which a challenge expires*/
	private int secondsTimesout = 0;
	
	public SsoChallenge(int secondsTimesout)
	{
		this.secondsTimesout=secondsTimesout;
	}

	/** Create and store a new random challenge */
	public String requestChallenge()
	{

		// The token is an MD5 of a random double. It is stored with its creation time in
		// milliseconds.
		String hashRandom = AeSimpleMD5.RandomMD5(""+RANDOM.nextDouble());

		challenges.put(hashRandom, System.currentTimeMillis());

		return hashRandom;
		
	}

	
	/**
	 * Expired challenges are purged first, so an expired token fails like an unknown one. A valid
	 * token is removed, so reusing it returns false.
	 */
	public boolean validateChallenge (String challenge)
	{

		//First, remove all challenges too aged
		cleanupOldChallenges();

		
		//check whether challenge is known
		if(challenges.containsKey(challenge))
		{
			//remove since non-re-usable
			challenges.remove(challenge);
			
		}
			
		else
		{
			return false;
		}
		
		
		return true;
	}

	/** Remove any challenges dated too far back */
	private void cleanupOldChallenges()
	{
        Enumeration<String> hashes = challenges.keys();
        
        //look for expired challenges
        while(hashes.hasMoreElements())
        {
        	String hash = hashes.nextElement();                	
        	// Age is in milliseconds, so a timeout of 1 allows 1000 ms. That is why main sleeps
        	// 1001 ms.
        	long hashAge = System.currentTimeMillis() - challenges.get(hash);
        	if(hashAge > secondsTimesout*1000)
        	{
        		// Hashtable's keys() enumeration is not fail-fast, so removing entries during the
        		// loop does not throw.
        		challenges.remove(hash);
        	}
        }		
	}
	
	
	/**
	 * Expected result: the first two succeed, the altered token fails, and the third has aged out.
	 */
	public static void main(String[] args)
	{
		SsoChallenge sso = new SsoChallenge(1);
		String test1 = sso.requestChallenge();
		String test2 = sso.requestChallenge();
		String test3 = sso.requestChallenge();
		System.out.println("Result good: " + sso.validateChallenge(test1));
		System.out.println("Result good: " + sso.validateChallenge(test2));
		System.out.println("Result poor: " + sso.validateChallenge(test1 + "234"));
		try{Thread.sleep(1001);}catch(Exception e){};
		System.out.println("Result aged: " + sso.validateChallenge(test3));
	}
	
}
