/*
 * Produces the XSD type definitions for a form's REST service. As in the WADL view, showForm has
 * to call initialize first so the field list is shared with the command and parsed. renderFormRest
 * builds three element sets with different field filters, for search or insert parameters, list
 * records and single items, and joins them after a UTF-8 XML header through
 * RestFragmentsWADL.getXSD.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.RestFragmentsWADL;

/**
 * XSD type definitions for this report
 */
public class RestServiceXSD extends FormView
{
	protected void initialize(Command command, Security security)
	{
		// The command and this view share one field list, which parseFeltDefinition then fills.
		command.fields = fields; 
		this.command = command;
		this.security = security;
		conn = command.getConnection();
		SagID = command.SagID;
		formProperties = command.getDefinition(SagID);

		//Extract specification and create Java objects from raw field definitions...
		fields.parseFeltDefinition(security, command, 0);  
	}

	/**
	 * Generates the XSD type definitions of the REST service
	 */
	public StringBuilder showForm(Command command, Security security )
	{
		//IMPORTANT - initialize before rendering
		initialize(command, security);

		try
		{
			// Errors are logged, and the exception text becomes the response body.
			return renderFormRest();
		}
		catch(Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form XML", this, ex);
			return new StringBuilder(ex.toString());
		}
	}

	private StringBuilder renderFormRest()
	{
		String name = formProperties.FORMSYSTEMNAME;

		//Generate Parameters fields (Search/Insert)...
		StringBuilder parameters = new StringBuilder();
		for(int i=0; i< fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);

			try
			{
				if (field.showField && field.isInLists  && field.isSearchable)
				{ 
					// Here the fallback type is RestFragmentsWADL.getDefaultType(), while the list
					// and item passes fall back to the literal "string"; strong typing follows
					// restStrongTypeResponse.
					String xsd = Policy.restStrongTypeResponse && !field.isTypeReference ? field.getTypeXSD() : RestFragmentsWADL.getDefaultType();
					
					String xml = RestFragmentsWADL.getElementXSD( field.FieldName, xsd);
					parameters.append(xml);
				}
			}
			catch(Exception e) 
			{
				// A failing field is logged and skipped, so the other elements are still written.
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+ field.FieldName, this, e);
			}
		}

		//Generate List record fields...
		StringBuilder listFields = new StringBuilder();
		for(int i=0; i< fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);

			try
			{
				// List records include only shown fields marked isStandard.
				if (field.showField && field.isStandard)
				{
					String xsd = Policy.restStrongTypeResponse && !field.isTypeReference ? field.getTypeXSD() : "string";
					
					String xml = RestFragmentsWADL.getElementXSD( field.FieldName, xsd );
					listFields.append(xml);
				}
			}
			catch(Exception e) 
			{
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+ field.FieldName, this, e);
			}
		}

		//Generate Item fields...
		StringBuilder itemFields = new StringBuilder();
		for(int i=0; i< fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);

			try
			{
				// Items include every shown field, which makes this the widest of the three sets.
				if (field.showField)
				{
					String xsd = Policy.restStrongTypeResponse && !field.isTypeReference ? field.getTypeXSD() : "string";
					
					String xml = RestFragmentsWADL.getElementXSD( field.FieldName, xsd );
					itemFields.append(xml);
				}
			}
			catch(Exception e) 
			{
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+ field.FieldName, this, e);
			}
		}

		//Generate full XSD...
		StringBuilder s = new StringBuilder();
		s.append(RestFragmentsWADL.xmlHeaderUTF8);
		s.append( RestFragmentsWADL.getXSD(name, parameters, listFields, itemFields)  );

		return s;
	}
}
