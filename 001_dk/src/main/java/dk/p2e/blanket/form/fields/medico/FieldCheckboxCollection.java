/*
 * Renders a string of '0'/'1' flags as a row of labelled checkboxes. There is one checkbox per
 * newline-separated entry of FieldConfig1, or, when that is empty, per long month name of the
 * current language. initialize builds the short and long label arrays that every render method
 * indexes, so it must run before any rendering. The flag string is posted back through a hidden
 * "_dbvalue" input. Hidden inputs, the show view and SQL sorting reduce it to the number of set
 * flags.
 */
package dk.p2e.blanket.form.fields.medico;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldText;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class FieldCheckboxCollection extends FieldText
{

    int checkboxCount = 0;

    /**
     * Visible label width in characters; with 1, the month "January" shows as "J".
     */
    int clipLength = 1;

    /**
     * Parallel arrays: the clipped labels shown on screen, and the trimmed full labels used as
     * hover titles.
     */
    String[] nameClip;
    String[] nameFull;

    @Override
    public void initialize(Command c, Security s)
    {
        isComparable = true;
        isGroupable = true;
        if (Parser.isEmpty(FieldConfig1))
        {
            StringBuilder sm = new StringBuilder();
            String[] m = c.language.getMonthNamesLong();
            for (int i = 0; i < m.length; i++)
            {
                sm.append(m[i]).append("\n");
            }
            FieldConfig1 = sm.substring(0, sm.length() - 1);
        }
        // Splitting twice gives two independent arrays, so trimming one and clipping the other do
        // not affect each other.
        nameClip = FieldConfig1.split("\n");
        nameFull = FieldConfig1.split("\n");
        checkboxCount = nameClip.length;
        for (int i = 0; i < checkboxCount; i++)
        {
            nameFull[i] = nameFull[i].trim();
            nameClip[i] = nameClip[i].substring(0, clipLength);
        }
    }

    @Override
    public String renderItemList()
    {
        return escapeHtml(FieldValue);
    }

    private static String escapeHtml(String v)
    {
        if (v == null) return null;
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String renderItemShow()
    {
        // Pads short values with '0' so charAt stays inside the string; with twelve labels, "101"
        // becomes "101000000000". Unset entries show their clipped label in light grey, and the
        // set count follows in parentheses, here " (2)".
        if (Parser.isEmpty(FieldValue)) return "";
        while (FieldValue.length() < checkboxCount)
        {
            FieldValue = FieldValue + "0";
        }
        StringBuilder s = new StringBuilder();
        s.append("<span class='checkboxCollection'>");
        for (int i = 0; i < checkboxCount; i++)
        {
            if (FieldValue.charAt(i) == '1')
            {
                s.append(getLabel(i));
            }
            else
            {
                s.append("<span style='color: #eee'>" + nameClip[i] + "</span>");
            }
        }
        s.append("</span>");
        return s.toString() + " (" + translateToNumeric(FieldValue) + ")";
    }

    @Override
    public String translateToNumeric(String value)
    {
        if (Parser.isEmpty(value)) return "0";
        // A value shorter than the label count is returned as it is, so a numeric value such as
        // "7" passes through. Otherwise every character other than '0' is counted, so
        // "110000000001" gives "3".
        if (value.length() < checkboxCount) return value;
        return "" + value.replaceAll("0", "").length();
    }

    @Override
    public String renderItemHidden()
    {
        // Option: Deliver a numeric representation of the checkbox selections
        return ElementInput.htmlHidden( getFieldName(), translateToNumeric(FieldValue) );
    }

    @Override
    public String renderItemEdit()
    {
        StringBuilder s = new StringBuilder();
        s.append(getStyling());
        s.append("<span class='checkboxCollection'>");
        for (int i = 0; i < checkboxCount; i++)
        {
            s.append(getLabel(i));
            // Checkbox ids are numbered from 1 (name_1, name_2, ...) while labels index from 0.
            // The checkboxes carry no name attribute, so the flags reach the server through the
            // "_dbvalue" hidden input.
            s.append(getCheckbox(i + 1));
            s.append("\n");
        }
        s.append("</span>");

        // Keep the old value after editing
        s.append(ElementInput.htmlHidden(getFieldName() + valuePostfix, getFieldValue()));

        // Option: Deliver a numeric representation of the checkbox selections
        s.append(renderItemHidden());

        // Script that hooks up the checkboxes
        s.append(getJsSetup());

        return s.toString();
    }

    private String getLabel(int i)
    {
        // Apostrophes are removed because the title attribute is single-quoted.
        return "<span title='" + nameFull[i].replaceAll("'", "") + "'>" + nameClip[i]
               + "</span>";
    }

    private String getCheckbox(int i)
    {
        String js = "javascript:checkboxCollectionToggle('" + getFieldName() + "');";
        return "<input type='checkbox' id='" + getFieldName() + "_" + i
               + "' value='1' onclick=\"" + js + "\" />";
    }

    private String getJsSetup()
    {
        return "<script>checkboxCollectionSetup('" + getFieldName() + "');</script>";
    }

    private String getStyling()
    {
        // A non-null FieldConfig3 replaces the default stylesheet completely.
        return FieldConfig3 != null ? FieldConfig3 : "<style>.checkboxCollection"
               + " input { opacity:0.6; z-index:2; position:relative; top:7px; left:-7px; }</style>";
    }

    /**
     * Reads the posted flag string from the "_dbvalue" input and returns 1 when updateValue
     * returns false, 0 otherwise.
     */
    @Override
    public int updateValuesFromParameter(@SuppressWarnings("rawtypes") Hashtable values)
    {
        if (updateValue( (String)values.get(getFieldName() + valuePostfix) ))
            return 0;
        else return 1;
    }

    static final String valuePostfix = "_dbvalue";

    @Override
    public String renderItemSearchField(int i)
    {
        return ElementInput.htmlInput( HttpNames.QUERY_VALUE_PREFIX + i, "", guiStandardContentWidth, true );
    }

    @Override
    public String getSortingSQL()
    {
        return sqlTranslation();
    }

    @Override
    public String getSelectFormattedSQL(String tablename)
    {
        return sqlTranslation();
    }

    @Override
    public String getFieldDefinitionSQL(String tablename)
    {
        if (c.listMode) return sqlTranslation();
        return super.getFieldDefinitionSQL(tablename);
    }

    /**
     * SQL form of translateToNumeric that counts the non-'0' characters in the column. It is used
     * for sorting, for selecting and, in list mode, for the field definition.
     */
    private String sqlTranslation()
    {
        return "(LENGTH(REPLACE(" + FieldName + ",'0','')))";
    }

}
