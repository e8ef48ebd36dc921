/*
 * Holds one posted name/value pair as mutable strings; isEmpty tests only the value, and
 * cleanSqlInjection doubles single quotes in the name.
 */
package dk.p2e.blanket.html;

/**
 * A single posted name/value parameter
 */
public class PostParameter {
	public String name = "";
	public String value = "";
	int itemNr = 0;

	public PostParameter(String _Name, String _Value) {
		this.name = _Name;
		this.value = _Value;
	}

	public void cleanSqlInjection() {
		this.name = this.name.replaceAll("'", "''");
	}

	private String wrap() {
		return "'" + this.value + "'";
	}

	public boolean isEmpty() {
		if (this.value.equals("")) return true;
		return false;
	}
}
