package dk.p2e.blanket.statistics;

import java.math.BigDecimal;
import java.math.MathContext;

public class FischerTest {

	public FischerTest(int n11, int n12, int n21, int n22) {
		this.n11 = n11;
		this.n12 = n12;
		this.n21 = n21;
		this.n22 = n22;
		this.n = n11 + n12 + n21 + n22;
	}

	public double getP() throws Exception {
		BigDecimal r1 = new BigDecimal(1, MathContext.DECIMAL128);  // Upper part
		BigDecimal r2 = new BigDecimal(1, MathContext.DECIMAL128);  // Lower part

		r1 = r1.multiply(prod(n11+n12)).multiply(prod(n21+n22)).multiply(prod(n11+n21)).multiply(prod(n12+n22));
		r2 = r2.multiply(prod(n11)).multiply(prod(n12)).multiply(prod(n21)).multiply(prod(n22)).multiply(prod(n));

		return r1.divide(r2, MathContext.DECIMAL128).doubleValue();
	}

	public BigDecimal prod(int x) {
		BigDecimal result = new BigDecimal(1);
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
