/*
 * A field whose value is a key looked up in a remote database. FieldConfig1 is the remote database
 * number, FieldConfig2 a parameterized query and FieldConfig3 an optional comma list of columns to
 * show. loadDataFromSource reads one row into valueMap and remoteFieldNames. renderLookupOutput
 * draws that row as a name/value table, and fetchValue serves the same values by column name. In
 * edit mode, changing the key replaces the table with a "changed" notice.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FieldRemoteKey extends FieldRemote {

	
	public FieldRemoteKey() {
		super();
		this.isQuickFilter = false;
	}
	
	public String renderItemShow() {
		// List mode shows only the encoded key, so no remote load happens for list rows.
		if (c.listMode) {
			return encodeHtml(FieldValue);
		}
		return renderLookupOutput(1);		
	}
	
	public String renderItemEdit() {
		String jsChangecode = buildJS();
		return ElementInput.htmlInput(this.getFieldName(), FieldValue, jsChangecode)+"<br/>"+renderLookupOutput(1);
	}

	public String renderItemSearchField(int i) {
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "", "");
	}


	protected String buildJS() {
		// The target id, field name plus lookupdataPostfix, matches the span written by
		// renderLookupOutput.
		return "document.getElementById('" + this.getFieldName() + lookupdataPostfix + "').innerHTML = '" + this.c.language.FieldRemoteKeyChanged + "';";
	}


	String lookupdataPostfix = "_lookupdata";

	Vector remoteFieldNames;

	protected void loadDataFromSource() throws Exception {

		// Both flags are set first, and only the final line clears the error. Any exception
		// therefore leaves the load marked as failed, and dataIsLoaded stops retries. With a null
		// connection, the maps stay empty without an error.
		dataIsLoaded = true;
		dataLoadError = true;
		
		// A non-numeric FieldConfig1 throws here, and callers record it as a load error.
		java.sql.Connection conn = c.getRemoteDb(Integer.parseInt(FieldConfig1)).getConnection();

		ResultSet rs = null;
		remoteFieldNames = new Vector();
		valueMap = new Hashtable();

		
		if (conn!=null){
		
			try {
				String sql = FieldConfig2;

				PreparedStatement pst = conn.prepareStatement(sql);
				// The query must take the key as its first parameter.
				pst.setString(1, FieldValue);
				rs = pst.executeQuery();

				// Only the first row is read. With no row, both collections stay empty.
				if (rs.next()) {

					int columns = rs.getMetaData().getColumnCount();

					for (int i = 1; i <= columns; i++) {
						// Column labels are used, so SQL aliases become display names. A null
						// becomes "".
						String name = rs.getMetaData().getColumnLabel(i);
						String value = rs.getString(i);
						if (value==null) value = "";
						valueMap.put(name, value);
						remoteFieldNames.add(name);
					}
				}
			} catch (Exception e) {
				if (Policy.debugExceptions)e.printStackTrace();
				try{conn.close();} catch (SQLException e1) {}
				throw new Exception(e.getMessage());
			} finally {
				dk.p2e.util.DbClose.close(conn, rs);
			}
		}
		dataLoadError = false;
	}

	protected String renderLookupOutput(int firstColumnNr) {
		
		if (!dataIsLoaded) {
			try {
				loadDataFromSource();
			} catch (Exception e) {
				dataLoadError = true;
			}
		}
		if (dataLoadError) {
			return c.language.FieldRemoteKeyError+"<br/>"+this.connectionErrorMessage;
		}
		
		// Keeps only the listed columns that exist, in the listed order. Example: "Name, City"
		// with columns ID, Name, City, Zip gives [Name, City].
		if (FieldConfig3 != null && !FieldConfig3.equals("")) {
			String fieldNamesToDisplay[] = FieldConfig3.split(",");
			Vector newNamesToDisplay = new Vector();

			for (int i = 0; i < fieldNamesToDisplay.length; i++) {
				String fieldToDisplay = fieldNamesToDisplay[i].trim();
				if (remoteFieldNames.contains(fieldToDisplay)) {
					newNamesToDisplay.add(fieldToDisplay);
				}
			}
			if (fieldNamesToDisplay.length > 0)
				remoteFieldNames = newNamesToDisplay;
		}
		
		String content = "";
		
		// firstColumnNr is 1-based. 1 shows every column, and 2 skips the first. With [Name, City]
		// and 2, only City is shown.
		if (remoteFieldNames.size() >= firstColumnNr) {
			
			for (int i = firstColumnNr; i <= remoteFieldNames.size(); i++) {
				String name = (String) remoteFieldNames.elementAt(i-1);
				String value = (String) valueMap.get(name);
				String[] line = { encodeHtml(name), encodeHtml(value) };
				content += ElementContent.wrapTableLine(line);
			}
			content = ElementContent.wrapTable(content);
		} else if (!c.itemCreate) {
			content = c.language.FieldRemoteKeyNoData + " '" + encodeHtml(FieldValue) + "'";
		}

		return "<span id='" + this.getFieldName() + lookupdataPostfix + "'>" + content + "</span>";
	}

	String connectionErrorMessage = "";

	private static String encodeHtml(String s) {
		// A null value is returned as null. Otherwise the five HTML-special characters are
		// escaped.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Treats FieldConfig1 as a JDBC driver class and FieldConfig2 as a connection URL. On failure,
	 * the reason goes into connectionErrorMessage and null is returned.
	 */
	protected java.sql.Connection getRemoteConnection() {
		java.sql.Connection connection = null;
		try {
			java.lang.Class.forName(FieldConfig1);
			connection = java.sql.DriverManager.getConnection(FieldConfig2);
		} catch (java.lang.ClassNotFoundException e) {
			this.connectionErrorMessage = e.getMessage();
	        e.printStackTrace();
		} catch (java.sql.SQLException e) {
			String message = e.getMessage();
			int nestedExceptionPosition = message.indexOf("** BEGIN NESTED EXCEPTION **");
			if (nestedExceptionPosition>0) {
				// The text is cut at the nested-exception marker, dropping the character just
				// before it. A marker at index 40 keeps characters 0–38.
				this.connectionErrorMessage = message.substring(0, nestedExceptionPosition-1);
			} else {
				this.connectionErrorMessage = message;
			}
	        e.printStackTrace();
	    }
		return connection;
	}


}
