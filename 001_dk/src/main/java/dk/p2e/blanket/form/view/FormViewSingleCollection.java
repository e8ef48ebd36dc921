/*
 * Turns a loaded record into a map from field name to field value, limited to fields marked as
 * shown. getCollection initialises, collects data and builds the map; any failure there is logged
 * and returns null. A field whose value fails, or is null (which Hashtable rejects), is logged and
 * left out, so keys can be missing.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;

import java.util.Hashtable;

public class FormViewSingleCollection extends FormViewSingleXML {
	public Hashtable<String,String> getCollection(Command command, Security security) {
		initialize(command, security);
		try {
			collectData();
			return renderFormDatagrid();
		} catch (Exception ex) {
			ex.printStackTrace();
			EventHandler.addEventERROR( EventHandler.DOMAIN_ENGINE, "Error rendering form collection", this, ex );
			return null;
		}
	}

	private Hashtable<String,String> renderFormDatagrid() {
		Hashtable<String,String> result = new Hashtable<String,String>();
		for( int i=0; i<fields.size(); i++ ) {
			Field field = (Field)fields.elementAt( i );
			try {
				if( field.showField ) {
					String value = field.getFieldValue();
					result.put(field.FieldName, value);
				} 
			} catch (Exception e) {
				EventHandler.addEventERROR( EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+field.FieldName, this, e );
			}
		}

		return result;
	}
}
