/*
 * Formula field with its own document export and numeric value. When categories are displayed and
 * the category list is not empty, the export writes a bold heading with the display name and then
 * the category image for the current value; otherwise it uses the inherited export. The header
 * style is static, so all instances share it, and it is built by the first constructor call.
 * Numeric translation returns the stored value unchanged.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.fields.FieldCategoryList;
import dk.p2e.blanket.form.fields.special.FieldCalcFormula;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.StylingDOCX;
import dk.p2e.util.Parser;

public class FieldCalcFormulaWillis extends FieldCalcFormula {

    /**
     * Shared by all instances: bold, size 28, set once when the first instance is constructed.
     */
    static StylingDOCX headerStyle = null;

    private void initializeHeaderStyle() {
        headerStyle = new StylingDOCX();
        headerStyle.bold = true;
        headerStyle.size = 28;
    }

    public FieldCalcFormulaWillis() {
        if (headerStyle == null)
            initializeHeaderStyle();
    }

    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        // Glyph width as a page-width percentage, read from configuration with "3" as the default.
        int iconSizing = Parser.getInteger(c.getConfigurationValue("GlyphPageWidthPercentage", "3"));
        if (this.displayCategory) {
            FieldCategoryList cat = getCategoryHandler();
            if (cat != null && cat.size() > 0) {
                t.addNewline(FieldName);
                String title = getDisplayName();
                t.addTextFreeform(FieldName, title, headerStyle.toString());
                t.addNewline(FieldName);
                String imagePath = cat.getImage(FieldValue);
                // A value with no category image still gets its heading and blank lines, but no
                // picture.
                if (!Parser.isEmpty(imagePath)) {
                    byte[] glyph = ServerRessources.getCache(true).getBytesLocal(imagePath);
                    t.addPictureInline(FieldName, glyph, iconSizing);
                }
                t.addNewline(FieldName);

                return;
            }
        }
        // Reached when categories are hidden or empty; embedded is always passed as false,
        // whatever the caller gave.
        super.renderItemExport(t, false);
    }


    @Override
    public String translateToNumeric(String value) {
        // Ignores the value argument and returns this field's own FieldValue.
        return this.FieldValue;
    }

}
