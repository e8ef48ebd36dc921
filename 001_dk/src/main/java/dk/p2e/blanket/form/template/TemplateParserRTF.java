/*
 * Parses RTF templates, turning RTF-escaped braces back into plain braces so that brace-delimited
 * placeholder tags can be matched.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.objects.Template;

public class TemplateParserRTF extends TemplateParser {

	public TemplateParserRTF(Template prototype) {
		super(prototype);
		// unescape RTF braces
		String content = template.toString();
		if (content.indexOf("\\{")>0) content = content.replace("\\{","{");
		if (content.indexOf("\\}")>0) content = content.replace("\\}","}");
		this.template = new StringBuilder(content);
	}

}
