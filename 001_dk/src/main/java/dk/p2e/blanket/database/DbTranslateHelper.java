package dk.p2e.blanket.database;

/**
 * Helper methods for use in the sub classes of translators.
 *
 */
public class DbTranslateHelper
{
	/**
	 * Convert an SQL with inner A functions to a virtual table of values.
	 * Used when database dos not support the query. 
	 * ex. CONCAT/SUBSTR/LPAD in PostGreSQL
	 * 
	 * HOW IT WORKS - read the next and make it more generic and robust !
	 * 
	 * 1:       Get the content in select as <><> and inner from union on/ON. 
	 * 2:       In the from part the first table defines the name space. 
	 *          <b> Will break if this is not thruth </b>
	 * 3:       Generate a subselect based on the above. 
	 * 
	 * <li>SELECT COLUMN  from TABLE ON/on TABLE.JOIN
	 * <li>(SELECT COLUMN FROM TABLE WHERE TABLE.__AJOIN_PK = TABLE2 __AJOIN_FK) AS x 
	 * 
	 * <b>
	 * <li> 1: Does NOT support that <code> on T1.a = T2.b and T3 = TX </code> in a chain 
	 *         Use one join on each relevant table to work around this problem 
	 * <li> 2: Does NOT support that the table NS is underfined e.g. c vs A.b
	 * <li> 3: And the list goes on ....
	 * </b>
	 * 
	 *      
	 *
	 * @param selectPart            The select part of the statement and NOT including select itself
	 * @param fromPart              The from part shall include join but NOT the from itself
	 * @return the generated subselect
	 */
	public static String convertToSubselect(String selectPart, String fromPart)
	{
		//1(select array)
		String[] select_as = {"",""};
		boolean fixCast = false;
		
		// Protects " AS CHAR)" inside a CAST from the alias split below, then restores it in the
		// expression.
		if (selectPart.contains("CAST(")) {
			// Fix problem with AS on replace below.
			fixCast = true;
			selectPart = selectPart.replace( " AS CHAR)", " AS-CHAR)");
		}
		
		// Lowercase " as " is checked first. Without any alias select_as stays empty strings,
		// giving an empty expression and alias. More than one " as " leaves the parts after the
		// second one out.
		if (selectPart.contains(" as ")) {
			select_as = selectPart.split(" as ");
		} else if (selectPart.contains(" AS ")) {
			select_as = selectPart.split(" AS ");
		}
		if (fixCast) {
			select_as[0] = select_as[0].replace(" AS-CHAR)", " AS CHAR)");
		}

		//1(from array)
		String[] from_where = {"",""};
		if (fromPart.contains(" on ")) {
			from_where = fromPart.split(" on ");
		} else if (fromPart.contains(" ON ")) {
			from_where = fromPart.split(" ON ");
		}
		
		//2(table)
		String from = "";
		// The table is the text after the first "join "; only the first ON condition becomes the
		// WHERE clause.
		if (from_where[0].contains("join")) {
			from = from_where[0].split("join ")[1];
		} else if (from_where[0].contains("JOIN")) {
			from = from_where[0].split("JOIN ")[1];
		}
		
		
		
		StringBuilder sqlAlt = new StringBuilder();
		sqlAlt.append("(SELECT ");
		sqlAlt.append(select_as[0].trim());
		sqlAlt.append(" FROM ");
		sqlAlt.append(from.trim());
		sqlAlt.append(" WHERE ");
		sqlAlt.append(from_where[1].trim());
		sqlAlt.append(" ) AS ");
		sqlAlt.append(select_as[1].trim());
		
		return sqlAlt.toString();
	}
	
	public static void main(String[] args) {
		String s = DbTranslateHelper.convertToSubselect("user.name as Person", "JOIN user ON user.ID = maintable.ID");
		System.out.println(s);
	}

}
