/*
 * Holds one active template of a form (its id, title and file format) and tells whether that
 * format is docx, pdf, pptx or xlsx, which Definition uses to choose the item export template.
 */
package dk.p2e.blanket.form.objects;

/**
 * Template object
 *
 */
public class DefinitionTemplate {

    public int id;
    public String title;
    public String format;

    public DefinitionTemplate(int id,String title,String format){
        this.id = id;
        this.title = title;
        this.format = format;
    }
    
    public boolean isWordOrPdf(){
        return isOfficeBinary();
    }

    public boolean isOfficeBinary() {
        if (format.equals("docx") ||
                format.equals("pdf") ||
                format.equals("pptx") ||
                format.equals("xlsx"))
            return true;
        return false;
    }
    
    
}
