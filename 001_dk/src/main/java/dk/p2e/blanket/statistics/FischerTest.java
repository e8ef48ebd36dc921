package dk.p2e.blanket.statistics;

import java.math.BigDecimal;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

/**
 * Holds a 2×2 table of counts n11, n12 (first row) and n21, n22 (second row); n is their total,
 * fixed at construction, so changing a cell later leaves n stale.
 */
public class FischerTest {

	public FischerTest(int n11, int n12, int n21, int n22) {
		this.n11 = n11;
		this.n12 = n12;
		this.n21 = n21;
		this.n22 = n22;
		this.n = n11 + n12 + n21 + n22;
	}

	/**
	 * Fisher's exact test, two-sided: the sum of the (hypergeometric) probabilities of the tables
	 * with the same margins that are no more probable than the observed one.
	 */
	public double getP() throws Exception {
		// An empty table has no evidence either way, so it gives p = 1.
		if (n == 0) return 1;
		// Population n, first-column total n11+n21 as successes, first-row total n11+n12 drawn, so
		// n11 is the hypergeometric variable.
		HypergeometricDistribution h = new HypergeometricDistribution(n, n11 + n21, n11 + n12);
		// a relative margin, so that a table as probable as the observed one counts despite rounding
		double observed = h.probability(n11) * (1 + 1e-7), p = 0;
		for (int k = h.getSupportLowerBound(); k <= h.getSupportUpperBound(); k++) {
			if (h.probability(k) <= observed) p += h.probability(k);
		}
		// Rounding while summing can push p slightly past 1.
		return Math.min(p, 1);
	}

	public BigDecimal prod(int x) {
		BigDecimal result = new BigDecimal(1);
		// 0 and 1 both give 1; otherwise this is x!, e.g. 4 gives 24.
		if (x==0) return result;
		for (int i=2;i<=x;i++) {
			result = result.multiply(new BigDecimal(i));
		}
		return result;
	}
	
	@Override
	public String toString() {
		try {
			double p = getP();
			String result = p<0.05 ? "accept" : "reject";
			return "p value: " + p + " ("+result+")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

	public int n11;
	public int n12;
	public int n21;
	public int n22;
	public int n;
}
