/*
 * Holds the SQL for the view listing selectable data types, each labelled with its package prefix.
 */
package dk.p2e.blanket.database.changes;

public class DbViewHardcoded
{
	/**
	 * Matches the statement that DbView.getViewSql appends; CREATE OR REPLACE lets it run
	 * repeatedly.
	 */
	public static final String designerFieldSelector =
			"CREATE OR REPLACE VIEW viewdatatypeselector AS \n" +
			"SELECT   systemdatatype.FeltTypeID AS FeltTypeID, concat( systemdatatypepackage.TypePrefix, ': ', systemdatatype.FeltType ) AS FeltType \n" +
			"FROM     systemdatatype \n" +
			"JOIN     systemdatatypepackage on systemdatatype.PackageID = systemdatatypepackage.PackageID \n" +
			"WHERE    systemdatatype.IsSelectable = '1' \n" +
			"ORDER BY systemdatatypepackage.SortOrder, systemdatatype.FeltType;";
}
