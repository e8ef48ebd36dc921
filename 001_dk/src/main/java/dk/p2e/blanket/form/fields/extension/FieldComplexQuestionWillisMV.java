package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.files.FieldFilesPicturesMV;

import java.sql.SQLException;

/**
 * Complex question field using the multi-value pictures implementation.
 */

public class FieldComplexQuestionWillisMV extends FieldComplexQuestionWillis {

	@Override
	public void initialize(Command c, Security s) {
		super.initialize(c, s);

		/** Change pictures implementation */
		if (pics != null)
		{
			// This replaces the picture field the parent already built, but only when the parent
			// enabled pictures; a null pics means pictures are off. It is cloned and initialized
			// again in the same order as the parent.
			pics = new FieldFilesPicturesMV();
			Factory.cloneForSubview(this, pics, "pics");
			pics.doInitialize(c, s);
		}
	}

	@Override
	public String executeFieldDefinitionCreate() throws SQLException {
		String result = super.executeFieldDefinitionCreate();
		// Adjust related table for multi-value pictures
		FieldFilesPicturesMV.fixRelatedTable(c);
		return result;
	}

	@Override
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
		String result = super.executeFieldDefinitionUpdate(fieldDefinition);
		// Adjust related table for multi-value pictures
		FieldFilesPicturesMV.fixRelatedTable(c);
		return result;
	}
}
