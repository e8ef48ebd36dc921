/*
 * Copies a text value into the form, refetching it on every render; for display the value is
 * HTML-escaped and newlines become <br/> tags. Posted input is ignored.
 */
package dk.p2e.blanket.form.fields.lookup;

public class FieldReplicateText extends FieldReplicate{
    public FieldReplicateText()
    { 
        isValueSelect = true;
        isValueVirtual = false;
        isValueSilent = true;
        isTypeText = true;
        isSearchable = true;
    }
    
    
    @Override
    public String renderItemShow()
    {
        fetchValueAndUpdate();
        if ( error ) return getErrorMessage();
        return translateDisplayValue(FieldValue) + markUpdatedValue();
    }
    
    @Override
    public String translateDisplayValue(String value)
    {        
        // In plain output (links off) the value passes through unchanged.
        if ( !c.flagNoLinks )
        {
            // Escaping comes first so the added <br/> tags are not escaped themselves; e.g.
            // "a<b\nc" becomes "a&lt;b<br/>c".
            value = escapeHtml(value).replace("\n", "<br/>");
        }
        return value;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character as
     * is; text must not be null.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean updateValue(String newValue)
    {
        fetchValueAndUpdate();
        return true;
    }
    
}
