/*
 * Stamps the moment it is created, so isOld can tell whether that moment lies more than ageSeconds
 * back.
 */
package dk.p2e.blanket.form.measure;

import java.util.Date;

public class MeasureUserItem {
	
	long timestamp = new Date().getTime();
	
	public boolean isOld(int ageSeconds) {
		if (timestamp < (new Date().getTime()-(ageSeconds*1000))) {
			return true;
		}
		else {
			return false;
		}
	}

}
