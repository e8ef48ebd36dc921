/*
 * Marks a test session: render wraps the language's test-session message in markup, while
 * renderNoLinks returns the bare message.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementContent;

public class ContentPartSessionIsTest extends ContentPart
{





public ContentPartSessionIsTest(Command c)
{
super(c);
}

@Override
public String render()
{
return ElementContent.getTestSessionMarkup(c.language.MessageTestSession);
}

@Override
public String renderNoLinks()
{
return c.language.MessageTestSession;
}
}
