/*
 * Keeps an in-memory copy of the child rows whose ParentDataID equals the command's DataID,
 * loading them once on first read, and builds SQL text to insert, delete and update those rows.
 * Callers register extra column names first; the load then stores, for each row, its id, its
 * parent id and a map of title plus registered columns, all at the same vector position. Edits
 * change that map and also build a pending change for the row, which getRowUpdates turns into
 * UPDATE statements one time only.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MultiLocationData 
{
	/**
	 * When 0, loadLocationData adds no WHERE clause and reads every row of the table.
	 */
	int DataID = 0;
	Connection conn = null;

	String locationTableName = null;
	String locationFieldnameID = "DataID";
	String locationFieldnameParentID = "ParentDataID";
	String locationFieldnameTitle = null;
	
	boolean dataIsLoaded = false;
	/**
	 * Parallel vectors: position i in locationRowID, locationParentID and locationRows describes
	 * the same row, and every nr argument below is such a position.
	 */
	Vector<Integer> locationRowID = new Vector<Integer>();
	Vector<Integer> locationParentID = new Vector<Integer>();
	Vector<String> locationField = new Vector<String>();
	Vector<Hashtable> locationRows = new Vector<Hashtable>();
	
	public MultiLocationData(Command c, String tableName, String locationFieldnameTitle) 
	{
		DataID = c.DataID;
		conn = c.getConnection();
		locationTableName = tableName;
		this.locationFieldnameTitle = locationFieldnameTitle;
	}


	/**
	 * Only names registered before the first load are read, since loadLocationData runs its query
	 * once.
	 */
	public void registerFieldName(String subFieldName) 
	{
		locationField.add(subFieldName);
	}
	
	private void loadLocationData()
	{
		String n = null;
		String v = null;
		if (!dataIsLoaded)
		{
			// Example: DataID 7 gives " WHERE ParentDataID = 7"; DataID 0 gives an empty string.
			String where = (DataID == 0) ? "" : " WHERE " + locationFieldnameParentID +" = "+ DataID;
			String sql = "SELECT * FROM " + locationTableName + where;
	
			ResultSet rs = null;
			Statement st = null;
			try
			{
				st = conn.createStatement();
				rs = st.executeQuery(sql);
				while (rs.next())
				{
					Hashtable locationData = new Hashtable();
					locationRows.add(locationData);
					
					locationRowID.add(rs.getInt(locationFieldnameID));
					locationParentID.add(rs.getInt(locationFieldnameParentID));
					locationData.put(locationFieldnameTitle, rs.getString(locationFieldnameTitle));

					for (int i=0 ; i < locationField.size() ;i++)
					{
						n = locationField.elementAt(i);
						v = rs.getString(n);
						// Hashtable refuses null values, so a SQL NULL is stored as an empty
						// string.
						if (v==null) v = "";
						locationData.put(n, v);
					}
				}
				// Set only after every row is read; if the query throws, the flag stays false and
				// the next call queries again.
				dataIsLoaded = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try { if (rs != null) rs.close(); } catch (Exception e) {}
				try { if (st != null) st.close(); } catch (Exception e) {}
			}
		}
	}
	
	
	/**
	 * Returns one entry per cached row, in load order; a row without that key gives a null entry.
	 */
	public <T> Vector getLocationValues(T name)
	{
		if (!dataIsLoaded) loadLocationData();
		Vector<T> values = new Vector<T>();
		for (int i=0 ; i < locationRows.size() ;i++)
		{
				Hashtable f = locationRows.get(i);
				T v = (T) f.get(name);						
				values.add(v);
		}
		
		return values;
	}

	
	public <T> Vector getLocationValues(int parentDataID, T name)
	{
		if (!dataIsLoaded) loadLocationData();
		Vector<T> values = new Vector<T>();
		for (int i=0 ; i < locationRows.size() ;i++)
		{
			// The stored Integer is unboxed here, so the comparison is by value.
			if (parentDataID == locationParentID.get(i))
			{
				Hashtable f = locationRows.get(i);
				T v = (T) f.get(name);						
				values.add(v);
			}
		}
		return values;
	}
	
	
	public String getInsertRowSql(String name)
	{
		// Does not load or touch the cache, so the new row is not visible to the getters until a
		// new instance loads it; the column names here are written out, not taken from the fields.
		return "INSERT INTO "+locationTableName+" (ParentDataID,Resume) VALUES ("+DataID+",'"+DbConnection.escapeSQL(name)+"');";
	}

	public String getDeleteRowSql(int nr)
	{
		if (!dataIsLoaded) loadLocationData();
		// nr is a cache position; a position outside the loaded rows makes Vector.get throw.
		return "DELETE FROM "+locationTableName+" WHERE "+locationFieldnameParentID+"="+DataID+" AND "+locationFieldnameID+"="+locationRowID.get(nr)+";";
	}

	
	
	/**
	 * Keyed by the row's DataID, so several edits to one row merge into one UPDATE.
	 */
	Hashtable<Integer, MultiLocationChange> updates = new Hashtable<Integer, MultiLocationChange>();
	
	public void changeLocationValue(int nr, String name, String value)
	{
		// Does not load first, so rows must already be loaded by a getter or getDeleteRowSql.
		int RowDataID = locationRowID.get(nr);
		
		if (!updates.containsKey(RowDataID)) 
		{
			updates.put(RowDataID, new MultiLocationChange(RowDataID));
		}
		
		MultiLocationChange m = updates.get(RowDataID);
		m.addChange(name, value);
		
		try
		{
			Hashtable valueLines = locationRows.get(nr);
			valueLines.put(name,value); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	boolean updateExecuted = false;
	/**
	 * Builds one UPDATE per changed row in Hashtable enumeration order, which is unspecified; a
	 * second call returns an empty vector.
	 */
	public Vector getRowUpdates(int UserID) 
	{
		Vector updatesList = new Vector();
		if (!updateExecuted)
		{
			Enumeration<MultiLocationChange> e = updates.elements();
			
			while (e.hasMoreElements())
			{
				String update = e.nextElement().getUpdate(locationTableName, UserID);
				updatesList.add(update);
			}
			updateExecuted = true;
		}
		return updatesList;
	}
	
	
	/**
	 * Appends "field='escaped value'," for each addChange, so the SET list always ends with a
	 * comma that the audit columns in getUpdate follow; changing the same field twice writes it
	 * twice.
	 */
	public class MultiLocationChange
	{
		int DataID=0;
		StringBuilder valUpd = new StringBuilder();
		
		public MultiLocationChange(int DataID)
		{
			this.DataID = DataID;
		}
		
		public void addChange(String field, String value) 
		{
			valUpd.append( field+"='"+DbConnection.escapeSQL(value)+"'," );
		}

		public String getUpdate(String tablename, int UserID)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ");
			sql.append(tablename);
			sql.append(" SET ");
			
			sql.append(valUpd);
			
			// Example for DataID 12, user 5 and one change to City: "UPDATE t SET
			// City='...',ModifiedBy=5,ModifiedAt=NOW(),Revision=Revision+1 WHERE DataID=12;".
			sql.append("ModifiedBy="+UserID+",ModifiedAt=NOW(),Revision=Revision+1");
			sql.append(" WHERE DataID="+DataID+";");
			
			return sql.toString();
		}
	}
	
}
