package dk.p2e.blanket.database.tables;

public class TableReference {
		String localTableName;
		String localFieldName;
		String remoteTableName;
		String remoteFieldName;

		/**
		 * A back-reference points to a row in the same table, such as a parent; these are looked
		 * up through TableAll.isBackReference.
		 */
		boolean isBackReference=false;  //Feks en tabel (parent) der refererer til sig selv
		boolean translateNullToZero=false;  //Null i feltet skal placeres som 0

		public TableReference(String localTableName,String localFieldName,String remoteTableName,String remoteFieldName,boolean isBackReference,boolean translateNullToZero) {
			this.localTableName=localTableName;
			this.localFieldName=localFieldName;
			this.remoteTableName=remoteTableName;
			this.remoteFieldName=remoteFieldName;
			this.isBackReference=isBackReference;
			this.translateNullToZero=translateNullToZero;
		}
	}
