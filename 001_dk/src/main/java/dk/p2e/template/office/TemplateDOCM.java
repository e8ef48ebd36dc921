package dk.p2e.template.office;

/**
 * Macro-enabled Word template (.docm): filled like TemplateDOCX; the package keeps its macro
 * parts and its macro-enabled content type, so the result is again a .docm file.
 */
public class TemplateDOCM extends TemplateDOCX {

    public TemplateDOCM(String templatePath) {
        super(templatePath);
    }

    @Override
    protected String defaultMimeType() {
        return "application/vnd.ms-word.document.macroEnabled.12";
    }
}
