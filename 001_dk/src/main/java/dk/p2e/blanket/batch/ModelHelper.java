package dk.p2e.blanket.batch;

import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ModelHelper
 * used to get details about a database model.
 * 
 */
public class ModelHelper {

	/*
	 * Key fields for content
	 */
	Vector<String> keyFields = new Vector<String>();

	/*
	 * All available fields
	 */
	Vector<String> allFields = new Vector<String>();

	/*
	 * Name translation types
	 */
	Hashtable<String, String> translate = new Hashtable<String, String>();

	public ModelHelper(int SagID, Connection conn) {

		ResultSet rs = null;

		try {
			// SagID is an int, so concatenating it into the query gives a plain number.
			rs = conn.createStatement().executeQuery("SELECT FeltSystemNavn, FeltNavn, IsUniquePart FROM formfield WHERE IsActive=1 AND SagID=" + SagID);

			String systemName;
			String displayName;

			while (rs.next()) {
				systemName = rs.getString("FeltSystemNavn");
				allFields.add(systemName);

				displayName = rs.getString("FeltNavn");

				// Only rows with both names are translatable; rows without a display name still
				// count as fields.
				if (!Parser.isEmpty(displayName) && !Parser.isEmpty(systemName))
					translate.put(displayName, systemName);

				if (rs.getBoolean("IsUniquePart"))
					keyFields.add(systemName);
			}

			// add special fields
			if (!allFields.contains("StatusID"))
				allFields.add("StatusID");

			if (!allFields.contains("Revision"))
				allFields.add("Revision");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
	}

	/**
	 * Translate displayname to fieldname
	 * 
	 * @param displayName
	 * @return
	 */
	public String translateDisplayName(String displayName) {
		// A display name that is also some field's system name is left as is, so system names in
		// headers still work.
		if (translate.containsKey(displayName) && !translate.containsValue(displayName))
			return translate.get(displayName);

		return displayName;
	}

	/**
	 * Find matching key fields (if one fails then NULL is returned)
	 * 
	 * @param foundInFile
	 * @return
	 */
	public Vector<Integer> matchingKeyFields(Vector<String> foundInFile) {

		int i = 0;
		while (i < keyFields.size()) {
			// Every key field must appear in the header; one missing gives null and no key
			// matching.
			if (!foundInFile.contains(keyFields.get(i)))
				return null;

			i++;
		}

		// With no key fields defined this returns an empty vector, not null, so hasIdentity
		// becomes true.
		return matchVectors(keyFields, foundInFile);
	}

	/**
	 * Find matching all fields
	 * 
	 * @param foundInFile
	 * @return
	 */
	public Vector<Integer> matchingAllFields(Vector<String> foundInFile) {
		return matchVectors(allFields, foundInFile);
	}

	/**
	 * Compare vectors, and return matching fields (There can be not duplicates)
	 * 
	 * @param baseline
	 * @param foundInFile
	 * @return
	 */
	private Vector<Integer> matchVectors(Vector<String> baseline, Vector<String> foundInFile) {

		Vector<Integer> position = new Vector<Integer>();

		int i = 0;
		// Returns header positions, not baseline positions; a name repeated in the header is
		// listed once per position.
		while (i < foundInFile.size()) {
			
			if(i < foundInFile.size()) {
				
				if(baseline.contains(foundInFile.get(i)))
					position.add(i);
			}

			i++;
		}

		return position;
	}
}
