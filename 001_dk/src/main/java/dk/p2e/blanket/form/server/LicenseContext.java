/*
 * Identifies where and when a license report was made; toString joins server, domain and the
 * creation time with the hash separator, and that string prefixes every row hash.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;

import java.util.Date;

public class LicenseContext {

	String domain = Policy.applicationServer;
	String server = Policy.applicationName;
	String period;

	public LicenseContext() {
		final Date d = new Date();
		period = d.toString();
	}

	@Override
	public String toString() {
		return server + LicenseCalculator.HASHSEPERATOR + domain + LicenseCalculator.HASHSEPERATOR + period;
	}

}
