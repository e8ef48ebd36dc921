/*
 * Virtual field that, during document export only, builds a color legend of the heatmap fields in
 * the current command's field collection. Each qualifying field contributes its display name and
 * its index color without the leading '#'. The legend is written into the template as raw DOCX
 * markup under this field's name.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.extension.index.ComplexQuestionColorIndex;
import dk.p2e.template.AbstractTemplate;

public class FieldComplexQuestionIndex extends Field {

    public FieldComplexQuestionIndex() {
        super();
        isValueVirtual = true;
        isValueSelect = false;
        isQuickFilter = false;
        isInLists = false;
    }
    @Override
    public void initialize(Command c, Security s) {
        // Only visible for command 6 (document export)
        if (c.COMMAND != Command.COMMAND_EXPORT) {
            showField = false;
            editField = false;
        } else {
            showField = true;
            editField = true;
        }
    }

    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        // Entries are added in the order of the field collection.
        ComplexQuestionColorIndex index = new ComplexQuestionColorIndex();
        FieldCollection fc = c.fields;
        for (int i = 0; i<fc.size(); i++) {
            Field f = (Field) fc.elementAt(i);
            // Multi-location questions are left out; their index color is a configured default,
            // not an answer color.
            if (f.isHeatmap && !(f instanceof FieldComplexQuestionMultiLocation)) {
                String color = "FFFFFF";
                // A failing color lookup, such as a value with no matching choice, leaves the
                // default white FFFFFF.
                try {
                    color = f.getColorForIndex().replace("#", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String headerName = f.getDisplayName();
                index.addItem(headerName, color);
            }
        }
        // Closes the open text run and paragraph before the index and reopens them after, so the
        // index markup sits between paragraphs of the template.
        String indexCode = "</w:t></w:r></w:p>" + index.getHeatmapIndex() + "<w:p><w:r><w:t>"; //TODO: Fiks kode.
        t.put(FieldName, indexCode);
    }

    private boolean isUppercaseOnly(Field f) {
        String dn = f.getDisplayName();
        return dn.toUpperCase().equals(dn);
    }

}
