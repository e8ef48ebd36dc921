/*
 * Carries one loaded template's format code, the path of its copy on local disk and its MIME type,
 * from FileTemplateLoader to FileTemplateFactory.
 */
package dk.p2e.blanket.form.template;

public class FileTemplateHolder
{
    String templatePath;
    String templateMime;
    int templateType;

    public FileTemplateHolder(int type, String path, String mime)
    {
        templatePath = path;
        templateType = type;
        templateMime = mime;
    }

    public int getType()
    {
        return templateType;
    }

    public String getPath()
    {
        return templatePath;
    }

    public String getMimeType()
    {
        return templateMime;
    }
      
}
