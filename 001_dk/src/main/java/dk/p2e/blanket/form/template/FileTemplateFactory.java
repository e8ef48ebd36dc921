/*
 * Turns a stored template id into a document template object for its file format. getTemplate asks
 * FileTemplateLoader for the cached holder, which fetches and writes the file on the first
 * request. It then passes the holder's format code, local path and MIME type to createTemplate,
 * which picks the template class by that code.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.basic.TemplateHTML;
import dk.p2e.template.office.TemplateDOCM;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.template.office.TemplatePDF;
import dk.p2e.template.office.TemplatePPTX;
import dk.p2e.template.office.TemplateXLSX;

public class FileTemplateFactory
{
    public static final int HTM = 1;
    public static final int XML = 2;
    public static final int EML = 4;
    public static final int RTF = 6;
    public static final int PDF = 9;
    public static final int DOC = 10;
    public static final int PPT = 11;
    public static final int XLS = 12;
    public static final int DOCM = 14;

    /**
     * Requires that the loader can supply a holder for the id, because the loader returns null
     * when the database row or file copy fails.
     */
    public static AbstractTemplate getTemplate(int templateId)
    {
        FileTemplateHolder holder = FileTemplateLoader.getTemplateHolder(templateId);
         return createTemplate(holder.getType(), holder.getPath(), holder.getMimeType());
    }
   
    public static AbstractTemplate createTemplate(int type, String location, String mimeType)
    {
        AbstractTemplate tp;
        // Codes 2, 4 and 6 (XML, EML, RTF) have constants but no case, so they reach the default
        // branch and throw; for example type 4 throws UnsupportedOperationException.
        switch(type)
        {
            case HTM:
                tp = new TemplateHTML(location);
                break;
            case DOCM:
                tp = new TemplateDOCM(location);
                break;
            case DOC:
                tp = new TemplateDOCX(location);
                break;
            case PPT:
                tp = new TemplatePPTX(location);
                break;
            case XLS:
                tp = new TemplateXLSX(location);
                break;
            case PDF:
                tp = new TemplatePDF(location);
                break;
            default:
                throw new UnsupportedOperationException("Not supported yet.");	
        }
        // The MIME type is set once after the switch, so every format that does get built carries
        // the type stored with the template.
        tp.setMimeType(mimeType);
        return tp;
    }
}
