/*
 * Renders an address text input followed by script settings and two scripts for address
 * autocomplete and geocoding. The settings name the map field's X and Y inputs and up to four
 * address-part inputs.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldText;
import dk.p2e.util.Parser;

/**
 * Address field with autocomplete and geocoding.
 *
 * Parameters:
 *     FieldConfig1: name of the map field
 *     FieldConfig2: newline separated field names for street, house number, postal code and city
 */
public class FieldGeoAddressCoding extends FieldText
{
    @Override
    public void initialize(Command c, Security s)
    {
        // Defaults apply when the configuration is empty, so renderItemEdit always has a map field
        // name and a parts list.
        if( Parser.isEmpty( FieldConfig1 ) )
            FieldConfig1 = "KORT";

        // address parts
        if( Parser.isEmpty( FieldConfig2 ) )
            FieldConfig2 = "ADDRESSE\nHUSNR\nPOSTBY\nBYNAVN";
    }

    @Override
    public String renderItemEdit() 
    {
        StringBuilder  s = new StringBuilder();
        s.append( super.renderItemEdit() );
        // Splitting yields at least one part; parts missing at the end become empty selectors.
        // Example: "ADDRESSE\r\nHUSNR" gives #DATA_ADDRESSE and #DATA_HUSNR, with the postal and
        // city selectors left empty.
        String[] adressParts = FieldConfig2.split("\n");
        String feltA = getFieldReference( adressParts[0] );
        String feltN = adressParts.length > 1 ? getFieldReference( adressParts[1] ) : "";
        String feltP = adressParts.length > 2 ? getFieldReference( adressParts[2] ) : "";
        String feltB = adressParts.length > 3 ? getFieldReference( adressParts[3] ) : "";

        // The variable block comes between the two scripts, so its globals are defined before the
        // geocoding script runs.
        s.append("<script src='script/dawa-autocomplete.js' ></script>");
        s.append("<script>\n"
               + "var geocodingFeltFuldAddresse = '#DATA_"+ FieldName +"';\n"
               + "var geocodingFeltMapLng  = '#DATA_"+ FieldConfig1 +"_X';\n"
               + "var geocodingFeltMapLat  = '#DATA_"+ FieldConfig1 +"_Y';\n"
               + "var geocodingFeltVejNavn = '"+ feltA +"';\n"
               + "var geocodingFeltVejNr   = '"+ feltN +"';\n"
               + "var geocodingFeltPostNr  = '"+ feltP +"';\n"
               + "var geocodingFeltByNavn  = '"+ feltB +"';\n"
               + "</script>");
        s.append("<script src='script/dawa-geocoding-google.js' ></script>");
        return s.toString();
    }

    /**
     * Trims the name and removes carriage returns so CRLF-separated configuration works. A blank
     * name gives an empty string; otherwise the result is a "#DATA_" id selector.
     */
    public String getFieldReference( String nameRaw )
    {
        String name = nameRaw.trim().replace("\r","");
        return name.length() == 0 ? "" : "#DATA_" + name;
    }
}
