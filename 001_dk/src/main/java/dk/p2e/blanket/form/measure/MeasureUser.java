package dk.p2e.blanket.form.measure;

import java.util.Vector;

public class MeasureUser {
	Vector items = new Vector();
	long totalSimultanous = 0;
	static int ageSeconds = MeasureHandler.ageSeconds;	//use same as measure collector

	public MeasureUser(int amountTotal) {
		items.add(new MeasureUserItem());
	}

	/**
	 * Splits amountTotal by 1 plus the number of items from the last ageSeconds, e.g. 30 with two
	 * recent items gives 30/3 = 10.
	 */
	public int addItemTime(int amountTotal) {

		//Get current total time for user
		totalSimultanous += amountTotal;	//count this anyway to keep track !
		int nonOldItems = 1;
		for (int i = 0; i < items.size(); i++) {
			MeasureUserItem m = (MeasureUserItem) items.get(i);
			if (m.isOld(ageSeconds)) {
				//drop expired item from the simultanous count
				items.remove(m);
				i--;
			}
			else {
				nonOldItems++;
			}
		}
		amountTotal = amountTotal / nonOldItems;

		//register current
		items.add(new MeasureUserItem());
		totalSimultanous -= amountTotal;

		//true time spend on this item
		return amountTotal;

	}

}
