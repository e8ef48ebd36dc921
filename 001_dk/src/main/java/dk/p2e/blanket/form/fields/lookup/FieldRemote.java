/*
 * Serves named values from a source loaded lazily on the first fetchValue, which subclasses fill
 * into valueMap. Once a load fails, dataLoadError stays true and every later fetch throws the
 * generic error without retrying.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;

import java.util.Hashtable;

abstract public class FieldRemote extends Field implements InterfaceFetchValues {

	public Hashtable valueMap;
	
	boolean dataIsLoaded = false;
	boolean dataLoadError = false;
	
	public String fetchValue(String name) throws Exception {
		if (!dataIsLoaded && !dataLoadError) {
			try {
				loadDataFromSource();
			} catch (Exception e) {
				dataLoadError = true;
			}
		}
		if (dataLoadError) throw new Exception(this.c.language.FieldRemoteValueGenericError);
		// A name the source did not return throws the no-such-field message.
		if (valueMap.containsKey(name)) return (String)valueMap.get(name);
		else throw new Exception(this.c.language.FieldRemoteValueNoSuchField);
	}

	public boolean hasLoadError() {
		return dataLoadError;
	}
	
	abstract protected void loadDataFromSource() throws Exception;

}
