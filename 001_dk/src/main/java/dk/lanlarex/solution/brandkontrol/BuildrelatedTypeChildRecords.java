package dk.lanlarex.solution.brandkontrol;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Build new child records tied to the current record.
 * Records are based on the record type field select in the newly created record.
 * Configuration values are used to lookup which table to create in and which field
 * to use to match the template records with the correct type.
 * 
 * Configurations:
 * CurrentFieldReferenceType: Field that is used for lookup in the CURRENT solution to decide how to build template
 * TemplateSolution: Table from where the new records are copied
 * TemplateFieldReferenceType: Field that is used for lookup to match the type with the template record ( n records can have the same type)
 * TemplateFieldFieldListSource: Fields we want to copy, separated with space.
 * InstanceSolution: Table where the new records is to be created
 * InstanceFieldFieldListTarget: Fields in the new table that maps to the source, separated with space
 * InstanceFieldReferenceParent: Field we use to connect the new child with the parent
 * 
 *  
 * Copies matching records from the referenced table and links it to the current record
 *
 */
public class BuildrelatedTypeChildRecords extends CodeunitFormevents {

	String CurrentFieldReferenceType;
	String TemplateSolution;
	String TemplateFieldReferenceType;
	String InstanceSolution;
	String InstanceFieldReferenceParent;
	String[] copySourceFields;
	String[] copyTargetFields;
	
	/**
	 * Reads configuration with defaults and splits the two field lists on single spaces; a double
	 * space yields an empty name and shifts the pairing.
	 */
	private void getConfigurations() throws Exception {
		CurrentFieldReferenceType = getConfigurationValue("CurrentFieldReferenceType", "KONTROLTYPE");
		TemplateSolution = getConfigurationValue("TemplateSolution", "brtasktypeelement");
		TemplateFieldReferenceType = getConfigurationValue("TemplateFieldReferenceType", "KONTROLTYPE");
		String TemplateFieldFieldListSource = getConfigurationValue("TemplateFieldFieldListSource", "KONTROLTITEL ANBEFALETFREKVENS");
		InstanceSolution = getConfigurationValue("InstanceSolution", "brtasktemplate");
		InstanceFieldReferenceParent = getConfigurationValue("InstanceFieldReferenceParent", "ANLG");
		String InstanceFieldFieldListTarget = getConfigurationValue("InstanceFieldFieldListTarget", "TITEL FREKVENS");
		copySourceFields = TemplateFieldFieldListSource.split(" ");
		copyTargetFields = InstanceFieldFieldListTarget.split(" ");
		
		// Source and target lists pair by position, so unequal lengths would copy values into the
		// wrong fields.
		if (copySourceFields.length != copyTargetFields.length) {
			throw new Exception("Parameter count mismatch: TemplateFieldFieldListTarget=" + copyTargetFields.length + " vs TemplateFieldFieldListSource=" + copySourceFields.length);
		}
	}
	
	/**
	 * Runs after each save, but children are only built when none exist for this parent, so
	 * repeated saves do not duplicate them.
	 */
	public void afterUpdateItem() throws Exception {
		getConfigurations();
		
		String strType = c.fields.getElementByFieldName(CurrentFieldReferenceType).getFieldValue(); 
		System.out.println("Found type = " + strType);
		
		// A type that does not parse to a positive integer, including an empty selection, builds
		// nothing.
		int type = Parser.getInteger(strType);
		if (type > 0) {
			int childRecords = DbConnection.dLookupInt("COUNT(*)", "data_" + InstanceSolution, InstanceFieldReferenceParent + "=" + c.DataID, c.getConnection() );
			System.out.println("Found records = " + childRecords);
			if (childRecords == 0) {
				createRecordsFromTemplate(type);
			}
		}
	}

	/**
	 * Returns true if at least one template row matched, even if an insert then failed; errors are
	 * logged, not rethrown, so the save itself still succeeds.
	 */
	private boolean createRecordsFromTemplate(int type) {
		// Create record of type in the solution given by configuration
		// Create the record with data taken from the template records
		// The template records must have a reference to the type of record
		
		boolean	anyRecordsCreated = false;
		
		ResultSet rs = null;
		try {
			String sql = "SELECT * "
					+ "FROM data_" + TemplateSolution 
					+ " WHERE " + TemplateFieldReferenceType+ "=" + type;
			System.out.println("Finding template records: " + sql);

			rs = c.getConnection().createStatement().executeQuery(sql);
			while(rs.next()) {
				System.out.println("Found template record ID: " + rs.getString("DataID"));
				anyRecordsCreated = true;
				createRecordFromResultset(rs);
			}

		} catch (Exception e) {
			EventHandler.addEvent(EventHandler.DOMAIN_CODEUNIT, EventHandler.SEVERITY_ERROR, "Item creation failed", this, e);
		} finally {
			DbClose.close(rs);
		}
		return anyRecordsCreated;
	}

	/**
	 * Builds one child record from the current template row, linked to the current record through
	 * InstanceFieldReferenceParent.
	 */
	private void createRecordFromResultset(ResultSet rs) throws Exception {
		Hashtable fieldValues = new Hashtable();

		// Connect the new record to the current
		fieldValues.put("DATA_" + InstanceFieldReferenceParent, "" +  c.DataID);
		
		// Loop through and copy values from resultset to fields
		for(int i = 0; i < copySourceFields.length; i++) {
			String value = rs.getString(copySourceFields[i]);
			// Null source values are left out, so the new record keeps its default for that field.
			if (value != null) {
				fieldValues.put("DATA_" + copyTargetFields[i], value);
				System.out.println(copyTargetFields[i] + " -> " + value);
			}
		}

		
        int instanceSagID = c.getDefinition(InstanceSolution).FORMID;
        System.out.println("Creating solution type: ID=" + instanceSagID + " Name=" + InstanceSolution);
        // Uses the caller's connection and cache so the insert shares the current database
        // session.
        Command cItem = new Command(instanceSagID, 0, HttpNames.COMMAND_NEW, c.liveMode);
        cItem.conn = c.conn;
        cItem.cache = c.cache;
        cItem.initialize();
        FormViewSingleDatasave handler = new FormViewSingleDatasave();
        // Inserted as the system user, not the editing user, so the user's own permissions do not
        // limit child creation.
        boolean ok = handler.insertData(cItem, SecurityFactory.getSystemUser(), fieldValues);
        System.out.println("Creation ok: " + ok);
	}

}
