package dk.p2e.blanket.form.synchronize.fieldcopy;

/**
 * Table name, primary key and attributes that must be synchronized.
 */
public class Table {
	
	String tablename;
	String primaryKey;
	String[] attributesToSynchronize;
	/**
	 * All three sub-tables link to a field through this column; the field table itself also uses
	 * it as its primary key.
	 */
	String fieldForeignKey = "FeltID";
	
	public String getTablename() {
		return tablename;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public String[] getAttributesToSynchronize() {
		return attributesToSynchronize;
	}

	public String getFieldForeignKey() {
		return fieldForeignKey;
	}
	
	/**
	 * Selects primary key and UUID of the records related to the given field
	 */
	public String getSelectRelatedId(int fieldId) {
		// The first column is the primary key and the second the UUID, in that order.
		return "SELECT "+primaryKey+", UUID FROM " + tablename + " WHERE "+fieldForeignKey+"="+fieldId;
	}

}
