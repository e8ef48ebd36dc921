/*
 * Converts test statistics into upper-tail p values using the Apache Commons Math F, chi-square
 * and Student t distributions, and supplies the significance level taken from the policy setting.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.Parser;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;

public class PValueCalculator {

	/**
	 * A parsed value of 0 falls back to 0.05.
	 */
	public static double getTargetPValue() {
		double pTarget = Parser.getDouble( Policy.statisticsTargetPValue );
		if (pTarget==0) pTarget = 0.05;
		return pTarget;
	}

	public static double getPfromF(double F, int df1, int df2) {
		FDistribution dist = new FDistribution(df1, df2);
		return 1 - dist.cumulativeProbability( F );
	}

	public static double getPfromChiSqaure(double chi2, int df) {
		ChiSquaredDistribution dist = new ChiSquaredDistribution(df);
		return 1 - dist.cumulativeProbability( chi2 );
	}

	/**
	 * Gives the one-sided upper tail, so t = 0 yields 0.5.
	 */
	public static double getPfromStudentT(double t, int df) {
		TDistribution dist = new TDistribution(df);
		return 1 - dist.cumulativeProbability( t );
	}

}
