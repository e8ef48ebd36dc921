/*
 * An HTM parser built from a Template, whose result() simply returns the HTM parser's result.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.objects.Template;

public class TemplateParserEML extends TemplateParserHTM
{

    public TemplateParserEML(Template prototype)
    {
        super(prototype);
    }

    @Override
    public StringBuilder result()
    {
        return super.result();
    }
    
}
