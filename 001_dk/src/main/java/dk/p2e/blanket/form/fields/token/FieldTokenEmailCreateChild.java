package dk.p2e.blanket.form.fields.token;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.basic.FieldTextEmail;
import dk.p2e.util.Parser;

import java.sql.SQLException;

/**
 * sends a token by e-mail to an existing or a new subrecord within
 * another solution
 *  
 * configuration is given with prefixes to avoid accidental changeover
 *
 */
public class FieldTokenEmailCreateChild extends FieldTextEmail {

	
	@Override
	public String executeFieldDefinitionUpdate( String fieldDefinition ) throws SQLException
	{
		// Reading the template with FieldConfig3 as prefix fills in the configuration defaults
		// when the field definition is saved.
		TokenHandler t = new TokenHandler( c.getConnection() );
		t.setEmailTemplate( FieldConfig3, c );
		return super.executeFieldDefinitionUpdate( fieldDefinition );			
	}
	
	
	protected void checkChangesAndSendToken()
	{
		// FieldConfig2 may name another field whose change triggers the send; without it this
		// field's own change is used.
		Field changeTest = c.fields.getElementByFieldName( FieldConfig2 );
		if (changeTest == null) changeTest = this;
		if (changeTest.needsDatabaseUpdate)
		{
			// Nothing is sent when the field holds no address.
			if (!Parser.isEmpty( this.FieldValue ))
			{
				TokenHandler t = new TokenHandler( c.getConnection() );
				t.setInterfaceName(FieldConfig1);
				t.setEmailTemplate( FieldConfig3, c );
				t.createChildRecordAndSendEmail(this.FieldValue, FieldConfig3, c );
			}
		}
		
	}

}
