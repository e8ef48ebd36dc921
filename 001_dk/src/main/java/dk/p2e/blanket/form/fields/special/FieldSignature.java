package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bool felt specielt designet til afkrydsning af handlinger eks. en opgave markeres som
 * udført.
 * Til forskel fra FieldBool gemmes data i forbundet tabel (en bruger kan kun bidrage med
 * 1 signatur på 1 felt).
 */
public class FieldSignature extends Field  {
	/**
	 * Id of the current user, set in initialize; used to detect an existing signature and written
	 * into the inserted signature row.
	 */
	int UserID		= 0;
	String tablenameFile	= "";
	String trueName	= "Yes";
	String falseName= "No";

	// (FieldConfig1) = antal krævede signaturer
	// (FieldConfig2) = tekst ved signatur knap
	int requiredSignatures = 1;
	String doSignText = "";

	int signaturesFound	= 0;
	boolean userHasSignature = false;

	// Konstruktør
	public FieldSignature() {
		this.isComparable = false;
		this.isValueSilent = true;
		this.isTypeReference = true;
		this.isValueUpdateTable = true;		// Signaturerne gemmes i en relateret tabel

		// The stored value is "1" once enough signatures exist, otherwise "0"; it starts as "0".
		this.FieldDefault = "0";
	}


	// Bruges til ikke database afhængig initiering af feltet inden formularen vises.
	public void initialize(Command c, Security s) {
		trueName = c.language.BooleanTrue;
		falseName = c.language.BooleanFalse;

		UserID = s.getUserID();
		// Signatures live in a separate table named after the form's data table plus a fixed
		// postfix.
		tablenameFile = c.tablename + DbNames.SIGNER_POSTFIX;

		// A configured value replaces the default of one required signature.
		if( this.FieldConfig1!=null ) requiredSignatures = Parser.getInteger(FieldConfig1);
		if( this.FieldConfig2!=null ) doSignText = this.FieldConfig2;
		else doSignText = c.language.FieldAddSignature;

		// Sets the validator's event handler to 2 for this field.
		validator.EventHandler = Validator.EVENT_ONCLICK;
	}



	/* ************************************************************************************************** */
	/*                           Render metoder                                                      */
	/* ************************************************************************************************** */

	public String translateDisplayValue(String newValue) {
		// Any count above zero shows as the true text, so "3" shows true and "0" or unparsable
		// text shows false.
		int signatureCount = Parser.getInteger(newValue);
		if( signatureCount > 0 ) {
			return this.trueName;
		} else {
			return this.falseName;
		}
	}

	// Liste visning af værdien
	public String renderItemList() {
		return translateDisplayValue( FieldValue );
	}

	// Enkeltvisning af værdien med listen af signaturer
	public String renderItemShow() {
		// Liste visning, der forventes ikke handlingsknap til felt.
		if( c.listMode ) return translateDisplayValue( FieldValue );

		ResultSet rs = null;
		String resultat= "";
		try {
			// Newest signatures first; only rows for this record and this field are read, joined
			// to user for the signer's name.
			String sql = "SELECT "+ tablenameFile+".FormData, " + tablenameFile+".Timestamp, user.Name, user.UserID" +
					" FROM " + tablenameFile +
					" JOIN user ON user.UserID = " + tablenameFile+".UserID " +
					" WHERE DataID="+c.DataID+" AND FeltID = "+FeltID +
					" ORDER BY "+ tablenameFile+".Timestamp DESC";
			rs = c.getConnection().createStatement().executeQuery(sql);

			while ( rs.next() ) {
				// Counts every row for the field, also rows whose FormData is null, which are not
				// shown in the table.
				signaturesFound++;
				String FormData = rs.getString(1);
				String Timestamp= rs.getString(2);
				String Username	= rs.getString(3);
				// Marks that the current user already signed; renderItemEdit relies on this to
				// hide the checkbox.
				if( rs.getInt(4)==UserID ) userHasSignature = true;
				if( FormData!=null ) {
					// Only the date part before the first space is shown, so "2020-01-31 12:00:00"
					// shows as "2020-01-31".
					resultat += ElementContent.wrapTableLine( ElementContent.wrapTableCellValue(Timestamp.split(" ")[0]) + ElementContent.wrapTableCellValue(Username) + "");
				}
			}
		} catch (java.sql.SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}

		return ElementContent.wrapTable(resultat);
	}


	// Værdien sættes ikke til default og der vil ikke komme et update på det.
	public void setFieldValueToDefault(Security s){
		// Leaves the value untouched and clears the update flag, so a new record gets no signature
		// until one is ticked.
		needsDatabaseUpdate = false;
	}


	// Editerbar visning af værdien
	public String renderItemEdit() {
		StringBuilder content = new StringBuilder();
		// Must run before the checkbox check below, because it sets userHasSignature.
		content.append( renderItemShow() );

		content.append( ElementInput.htmlHidden( getFieldName(), getFieldValue()) );

		// Tilføj afkrydsning til ny signatur
		String checkedValue = needsDatabaseUpdate? "1" : "0";
		if( !userHasSignature ) content.append(ElementInput.htmlCheckbox( getFieldName()+"_addsignature", checkedValue )+" "+doSignText);

		return content.toString();
	}




	/* ************************************************************************************************** */
	/*                           Søge metoder                                                        */
	/* ************************************************************************************************** */

	// Specialiseret ift standard til at generere HTML søgefelt
	public String renderItemSearchField(int index) {
		String namelist[] = {this.trueName, this.falseName};
		String valuelist[]= {"1", "0"};
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + index, "", namelist, valuelist, true);
	}




	/* ************************************************************************************************** */
	/*                           Database gem metoder                                                */
	/* ************************************************************************************************** */

	// Opdaterer værdien hvis der er afkrydset for ny signatur
	public int updateValuesFromParameter(Hashtable values) {
		// The checkbox name is the field name plus "_addsignature"; it is only present in the
		// request when ticked.
		if (values.containsKey(getFieldName()+"_addsignature")) {
			// Inkrementer antallet af signaturer med 1 ved tilføjelse af ny signatur
			this.signaturesFound = 1 + DbConnection.dLookupInt( "COUNT(*)", tablenameFile, "DataID="+c.DataID+" AND FeltID="+FeltID, c.getConnection());
			if( this.signaturesFound >= this.requiredSignatures ) this.FieldValue = "1";
			else this.FieldValue = "0";
			this.needsDatabaseUpdate = true;
		}
		return 0; // OK
	}



	/* ************************************************************************************************** */
	/*                Database create metoder                                                             */
	/* ************************************************************************************************** */

	// Returnerer en vektor med SQL der indsætter brugerens signatur i den relaterede tabel
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
		// Adds one row for the current user; FormData is written as an empty string, and the
		// timestamp comes from DbConnection.DB_TIMESTAMP.
		String sql	= "INSERT INTO " + tablenameFile +
		"(SagID,DataID,FeltID,UserID,FormData,Timestamp) " +
		"VALUES ("+c.SagID+","+c.DataID+","+FeltID+","+this.UserID+",'',"+DbConnection.DB_TIMESTAMP+")";
		Vector update = new Vector();
		update.add(sql);
		return update;
	}

	/**
	 * Creates the signature table for c.tablename; the arguments given are not used, and an
	 * SQLException here is swallowed.
	 */
	private void createRelatedTable(String datatablename, Connection conn) throws SQLException {
		try {
			DbStructure.executeCreateTableSignature( c.tablename, c.getConnection() );
		} catch( SQLException ex ) {
			String error = datatablename +" for "+c.tablename+" not created";
		}
	}

	public String executeFieldDefinitionCreate() throws SQLException {
		// The related table is created before the field definition itself.
		createRelatedTable( c.tablename, c.getConnection() );

		return super.executeFieldDefinitionCreate();
	}

	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
		createRelatedTable( c.tablename, c.getConnection() );

		return super.executeFieldDefinitionUpdate(fieldDefinition);
	}
}
