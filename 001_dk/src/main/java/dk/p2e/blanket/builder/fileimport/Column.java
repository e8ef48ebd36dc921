/*
 * Collects one imported column as string values indexed by data line and infers a field type ID
 * from the non-empty values as they arrive. Datahandler subclasses feed it through addValue, and
 * the SQL builders later read its names, getDataTypeID or getSqlDataType and getValue per line.
 * The type ID starts at 0 and becomes CreateFieldHandler.DEFAULT_DATATYPE if it is still unset
 * when read or if two values disagree.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.builder.CreateFieldHandler;
import dk.p2e.blanket.builder.FieldMatcher;
import dk.p2e.blanket.database.DbStructureNaming;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holder of entire column incl. values.
 */

public class Column
{
	public Column(String name) { setName(name); }

		String 	columnNameSystem= "";
		String 	columnNameDisplay="";
		
		/** holds each individual column value, in correct sequence*/
		public Vector columnValue = new Vector();
		
		private int DataTypeID = 0;
		boolean containEmptyValues = false;
		boolean keepCheckingTypes = true;
		
		/**
		 * Lines past the end read as "", so a column shorter than the others gives empty values
		 * (SQL null in buildSqlInsertData).
		 */
		public String getValue(int lineIndex)
		{ 
			if(lineIndex > columnValue.size()-1) return "";
			return (String) columnValue.get(lineIndex); 
		}
		
		public void addValue(int lineNr, String fieldValue)
		{
			// Pads with "" up to lineNr and then appends; a second value for the same last line is
			// joined with ", ". For example, addValue(2,"a") on an empty column gives ["", "",
			// "a"], and a following addValue(2,"b") turns index 2 into "a, b".
			while(lineNr > columnValue.size())
				columnValue.add("");
			
			if(lineNr != columnValue.size()-1)
			{ 
				columnValue.add(fieldValue);
			} 
			else
			{ 
				columnValue.set(lineNr, (String) columnValue.get(lineNr)+ ", " + fieldValue);
			}
			
			if(fieldValue.length() > 0)
			{
				if(keepCheckingTypes)
				{
					// A value the current type rejects gets its own type from FieldMatcher. The
					// first typed value sets the column type; a later, different type is kept only
					// if it is the current type's compatibility type, otherwise the default type
					// is used.
					int valueDataTypeID= DataTypeID;
					
					/* is the new value in its own right an unknown/ unique datatype? */
					if(!FieldMatcher.testSpecificFieldTypeID(DataTypeID, fieldValue))
						valueDataTypeID= FieldMatcher.getFieldTypeID(fieldValue);
					
					/* check for datatype and compabilty */
					if(DataTypeID == 0) DataTypeID = valueDataTypeID;
					if(valueDataTypeID != DataTypeID)
					{
						int CompabilityFieldTypeID = FieldMatcher.getCompabilityFieldTypeID(DataTypeID);
						
						/* is the field compabile with the new value */
						if(CompabilityFieldTypeID == valueDataTypeID)	DataTypeID = valueDataTypeID;
						else
						{
							// No compabile datatype found, fall back to the default type
							DataTypeID = CreateFieldHandler.DEFAULT_DATATYPE;
							keepCheckingTypes = true;
						}
					}
				}
			}
			else
			{
				// Empty values never affect the type.
				containEmptyValues = true;
			}
		}
		
		private boolean hasValidDataType()
		{
			return (DataTypeID > 0);	
		}
		
		public int getDataTypeID( )
		{
			if(!hasValidDataType())
				DataTypeID = CreateFieldHandler.DEFAULT_DATATYPE;
			return DataTypeID;
		}
		
		public String getSqlDataType()
		{
			return FieldMatcher.getSqlDataType(getDataTypeID());
		}
		
		public void setName(String name)
		{
			columnNameDisplay = name;
			columnNameSystem = DbStructureNaming.fixDatabaseFieldName(name);
		}
		
		/**
		 * With 30 lines, 9 distinct values gives 27 < 30 (lookup), while 10 gives 30 (not a
		 * lookup).
		 */
		public boolean isLookup()
		{
			// cardinatlity < 1/3 of row count
			if( (getCardinality() * 3) < columnValue.size())
				return true;
			return false;
		}
		
		private int getCardinality()
		{
			// Distinct strings are counted as Hashtable keys; "" padding counts as one value.
			Hashtable distinctValue = new Hashtable();
			for (int l=0; l < columnValue.size(); l++)
			{
				distinctValue.put(columnValue.get(l), "");
			}
			return distinctValue.size();
		}
		
	/*
	 * Incremental addValue
	 */
		int testLineCount =0;
		/**
		 * Each call writes to the next line, starting at 0.
		 */
		public void addValue( String fieldValue) 
		{   
			addValue(testLineCount,fieldValue);
			testLineCount ++;
		}

}
