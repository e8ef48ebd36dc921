/*
 * Fills XML templates by writing each field's XML value through fillWrapped, and deletes a field
 * by filling its wrapped area with an empty string.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Template;

public class TemplateParserXML extends TemplateParser {

	public TemplateParserXML(Template prototype) {
		super(prototype);
	}


	@Override
	public void parseField(Field f, boolean insertSpan) {
		String content = f.getValueXml();
		fillWrapped(f.FieldName, content);
	}

	@Override
	public void deleteField(String fieldName) {
		fillWrapped(fieldName,"");
	}



}
