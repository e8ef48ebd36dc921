/*
 * Collects one row's changes: local field names with values, key fields that identify the target
 * record, and file paths to attach. IntegrationUpdateHandler reads it to count matches, build a
 * WHERE clause, and produce either direct INSERT and UPDATE SQL or a parameter table for the form
 * engine. Both maps are Hashtables, so iteration order is not the order of the addValue or addKey
 * calls.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.QueryInsert;
import dk.p2e.blanket.database.queries.QueryUpdate;
import dk.p2e.blanket.html.HttpNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IntegrationUpdate {

	Hashtable values = new Hashtable();
	Hashtable keys = new Hashtable();
	Vector files = new Vector(); //For updating file-records, we simply store filepaths here
	String filesMapsTo = ""; //Contains a reference to the fieldname (remote) of where these files go to
			
	public IntegrationUpdate() {
		
	}
	
	public void addValue(String name, String value) {
		// Hashtable rejects null names and values, so callers must pass only non-null strings.
		values.put(name, value);
	}
	
	public void addKey(String name, String value) {
		keys.put(name, value);
	}
	
	public void addFile(String filepath) {
		files.add(filepath);
	}
	
	public int getKeyCount() {
		return keys.size();
	}
	
	/**
	 * With more than one key, the "first" entry is whichever the Hashtable yields first;
	 * countRecords relies on this only when there is exactly one key.
	 */
	public String getFirstRemoteKeyValue() {
		Enumeration en = keys.elements();
		if (en.hasMoreElements()) {
			return (String)en.nextElement();
		}
		else return null;
	}
	public String getFirstRemoteKeyName() {
		Enumeration en = keys.keys();
		if (en.hasMoreElements()) {
			return (String)en.nextElement();
		}
		else return null;
	}
	
	/**
	 * Translates the first key's name to the local column name through the KeyTranslator.
	 */
	public String getFirstLocalKeyName(KeyTranslator find) {
		return find.fixFieldName(getFirstRemoteKeyName());
	}
	
	public boolean hasAnyKeys() {
		if (keys.size()>0) return true;
		else return false;
	}
	
	/**
	 * Example: keys {id=7} give " <name> = '7'", where name is what fixFieldName returns for id;
	 * two keys are joined by " AND", and no keys give an empty string.
	 */
	public String getWhereClause(KeyTranslator find) {
		StringBuilder where = new StringBuilder();
		Enumeration en = keys.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			String value = (String)keys.get(name);
			where.append(" "+find.fixFieldName(name)+" = '"+DbConnection.escapeSQL(value)+"'");
			if (en.hasMoreElements())
				where.append(" AND");
		}
		return where.toString();
	}
	
	/**
	 * The translator is not applied here; names go into the insert exactly as stored.
	 */
	public String getInsertStatement(String tablename, KeyTranslator find) {
		QueryInsert q = new QueryInsert(tablename);
		Enumeration en = values.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			String value = (String)values.get(name);
			q.addString(name, value);
		}
		return q.getSql();
	}
	
	/**
	 * Values become SET entries and keys become WHERE conditions, both under their stored names.
	 */
	public String getUpdateStatement(String tablename, KeyTranslator find) {
		QueryUpdate q = new QueryUpdate(tablename);
		Enumeration en = values.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			String value = (String)values.get(name);
			q.addString(name, value);
		}
		Enumeration en2 = keys.keys();
		while (en2.hasMoreElements()) {
			String name = (String)en2.nextElement();
			String value = (String)keys.get(name);
			q.addWhereString(name, value);
		}
		return q.getSql();
	}
	
	/**
	 * Each value name gets HttpNames.DATA_PREFIX; this map is what FormViewSingleDatasave receives
	 * in create and update.
	 */
	public Hashtable getParameters() {
		Hashtable translated = new Hashtable();
		Enumeration copyKeys = values.keys();
		while (copyKeys.hasMoreElements()) {
			String name = (String)copyKeys.nextElement();
			String value = (String)values.get(name);
			translated.put(HttpNames.DATA_PREFIX+name, value);
		}
		return translated;
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			String val = (String)values.get(name);
			out.append(name+" = "+val+"\t");
		}
		if (files.size()>0) {
			out.append(filesMapsTo+" =");
			for (int i = 0; i<files.size(); i++) {
				out.append(" "+(String)files.elementAt(i));
			}			
		}
		return out.toString();
	}
}
