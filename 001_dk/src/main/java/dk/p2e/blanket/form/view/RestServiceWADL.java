/*
 * Produces a WADL service description of a form's REST interface. showForm must call initialize
 * first, because initialize links the command to this view's field list, loads the form definition
 * for the command's SagID and parses the field definitions. renderFormRest then makes two passes
 * over the fields, one for search parameters and one for insert parameters, and passes both to
 * RestFragmentsWADL.getWADL.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.RestFragmentsWADL;

/**
 * WADL service description
 */
public class RestServiceWADL extends FormView
{
	protected void initialize(Command command, Security security)
	{
		// The command and this view now share one field list, so the parsing below fills the same
		// list the command sees.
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
	 * Generates a REST service description
	 */
	public StringBuilder showForm(Command command, Security security )
	{
		//IMPORTANT - initialize before rendering
		initialize(command, security);

		try
		{
			// A rendering failure is logged, and the exception text is returned in place of the
			// description.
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

		//Generate SEARCH Parameters...
		StringBuilder searchParam = new StringBuilder();
		for(int i=0; i< fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);

			try
			{
				// A search parameter needs a field that is shown, listed and searchable.
				if (field.showField && field.isInLists && field.isSearchable)
				{
					// With restStrongTypeRequest on, a non-reference field uses its own XSD type,
					// which is then prefixed "xsd:"; reference fields, or the policy being off,
					// give "xsd:string".
					String xsd = Policy.restStrongTypeRequest && !field.isTypeReference ? field.getTypeXSD() : "string";
					
					String xml = RestFragmentsWADL.getParamWADL( field.FieldName, "xsd:"+xsd );
					searchParam.append(xml);
				}
			}
			catch(Exception e) 
			{
				// A field that throws is logged and left out, and the loop goes on with the next
				// field.
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+ field.FieldName, this, e);
			}
		}

		//Generate REST Parameters...
		StringBuilder insertParam = new StringBuilder();
		for(int i=0; i< fields.size(); i++)
		{
			Field field = (Field)fields.elementAt(i);

			try
			{
				// An insert parameter needs a field that is shown and is neither calculated nor
				// virtual.
				if (field.showField && !field.isTypeCalculated && !field.isValueVirtual)
				{
					// A parameter is required when the validator disallows null, and unique keys
					// are required even if null is allowed.
					boolean required = !field.getValidator().validateAllowNull;
					if (field.isUniqueKey) required = true; //Unique keys are always required
					
					String xsd = Policy.restStrongTypeRequest && !field.isTypeReference ? field.getTypeXSD() : "string";
					
					String xml = RestFragmentsWADL.getParamWADL( field.FieldName, "xsd:"+xsd, required );
					
					insertParam.append(xml);
				}
			}
			catch(Exception e) 
			{
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering form field: "+ field.FieldName, this, e);
			}
		}
		
		
		//Generate full WADL...
		StringBuilder s = new StringBuilder();
		s.append( RestFragmentsWADL.getWADL(name, searchParam, insertParam)  );

		return s;
	}
}
