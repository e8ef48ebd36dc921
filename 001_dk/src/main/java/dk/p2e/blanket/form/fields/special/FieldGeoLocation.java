/*
 * Map-location field stored in two columns, FieldName_X for longitude and FieldName_Y for
 * latitude, matching how the scripts build LatLng(Y, X). The SELECT joins both columns into "X@Y"
 * under the field name, and setFieldValue splits that string back into numbers. The edit page
 * shows a Google map whose clicks write lat and lng into two hidden inputs.
 * updateValuesFromParameter reads those inputs, and getUpdateSQL writes both columns. The
 * structure methods reuse the single-column DDL with the column name swapped to create or change
 * both columns.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.SQLException;
import java.util.Hashtable;

public class FieldGeoLocation extends Field {
	
    /**
     * Longitude; 0 is treated as unset by the edit script, which then tries the browser location.
     */
    public double FieldValueX = 0;
    /**
     * Latitude; it comes first in every LatLng built here.
     */
    public double FieldValueY = 0;
    
    /**
     * Database column names carry no prefix; the form input names below add HttpNames.DATA_PREFIX.
     */
    private String getFieldX() {
        return FieldName + "_X";
    }

    private String getFormFieldX() {
        return HttpNames.DATA_PREFIX + FieldName + "_X";
    }

    private String getFieldY() {
        return FieldName + "_Y";
    }

    private String getFormFieldY() {
        return HttpNames.DATA_PREFIX + FieldName + "_Y";
    }

    @Override
    public void initialize(Command c, Security s) {
    }

    /**
     * Returns a complete script tag, not a bare URL, with the Policy API key embedded.
     */
    private String getGeoLibraryUrl() {

        return "<script src=\"https://maps.googleapis.com/maps/api/js?key="+ Policy.apiKeyGoogleMaps +"&v=3.exp\"></script>";
    }

    @Override
    public String renderItemShow()
    {
        // Without links, the output is plain "lat, lng" text, e.g. Y 55.6 and X 12.5 give "55.6,
        // 12.5".
        if( c.flagNoLinks )
            return FieldValueY +", "+ FieldValueX;

        StringBuilder map = new StringBuilder();
        map.append( getGeoLibraryUrl() );
        // Centers a zoom-16 map with a marker on the stored point. The canvas id includes
        // FieldName so it matches the div appended below.
        map.append( "<script>var map;\n"
                  + "var marker;\n"
                  + "function initialize() {\n"
                  + "  var mapOptions = {\n"
                  + "    zoom: 16,\n"
                  + "    center: new google.maps.LatLng("+ FieldValueY +","+ FieldValueX +")\n"
                  + "  };\n"
                  + "  map = new google.maps.Map(document.getElementById('map-canvas_"+ FieldName +"'), mapOptions);\n"
                  + "  marker = new google.maps.Marker({\n"
                  + "     position: new google.maps.LatLng("+ FieldValueY +","+ FieldValueX +"),\n"
                  + "     map: map,\n"
                  + "     title: 'position'\n"
                  + "  });\n"
                  + "}\n"
                  + "google.maps.event.addDomListener(window, 'load', initialize);\n"
                  + "</script>" );

        map.append("<div id='map-canvas_"+ FieldName +"' class='map-canvas'></div>");
        return map.toString();
    }

    @Override
    public String renderItemEdit()
    {
        StringBuilder map = new StringBuilder();

        map.append( getGeoLibraryUrl() );
        // A map click moves the marker and writes lat and lng into the hidden inputs. If either
        // stored coordinate is 0.0, the script asks the browser for its position and falls back to
        // Policy.defaultGeoLocation when that fails.
        map.append( "<script>var map;\n"
                  + "var marker;\n"
                  + "function initialize() {\n"
                  + "  var xBase = "+ FieldValueX +";\n"
                  + "  var yBase = "+ FieldValueY +";\n"
                  + "  var mapOptions = { zoom: 16,\n"
                  + "    center: new google.maps.LatLng(yBase,xBase)\n"
                  + "  };\n"
                  + "  map = new google.maps.Map(document.getElementById('map-canvas_"+ FieldName +"'),mapOptions);\n"
                  + "  google.maps.event.addListener(map, 'click', function(e) { placeMarker(e.latLng, map); });\n"
                  + "  marker = new google.maps.Marker({\n"
                  + "     position: new google.maps.LatLng(yBase,xBase),\n"
                  + "     map: map,\n"
                  + "     title: 'position'\n"
                  + "  });\n"
                  + "  if( xBase == 0.0 || yBase == 0.0 ) {\n"
                  + "    if( navigator.geolocation ) {\n"
                  + "      navigator.geolocation.getCurrentPosition("
				  + "        function(position) {\n"
                  + "           initialLocation = new google.maps.LatLng(position.coords.latitude,position.coords.longitude);\n"
                  + "           placeMarker(initialLocation, map);\n"
                  + "        },"
                  + "        function() {"
                  + "           initialLocation = new google.maps.LatLng("+ Policy.defaultGeoLocation +");\n"
                  + "           placeMarker(initialLocation, map);\n"
                  + "        }"
                  + "      );\n"
                  + "    }\n"
                  + "  }\n"                  
                  + "}\n"
                  + "var marker = null;\n"
                  + "function placeMarker(position, map) {\n"
                  + "  map.panTo(position);\n"
                  + "  document.getElementById('"+ getFormFieldY() +"').value = position.lat();\n"
                  + "  document.getElementById('"+ getFormFieldX() +"').value = position.lng();\n"
                  + "  marker.setPosition(position);"
                  + "}"
                  + "google.maps.event.addDomListener(window, 'load', initialize);\n"
                  + "</script>" );
        map.append("<div id='map-canvas_"+ FieldName +"' class='map-canvas'></div>");
        map.append( ElementInput.htmlHidden( HttpNames.DATA_PREFIX + FieldName , "16") );

        // These names match the ids that placeMarker writes to, so submitted values reach
        // updateValuesFromParameter.
        map.append( ElementInput.htmlHidden( getFormFieldX(), "" + FieldValueX ) );
        map.append( ElementInput.htmlHidden( getFormFieldY(), "" + FieldValueY ) );
        return map.toString();
    }

    @Override
    public int updateValuesFromParameter(Hashtable values)
    {
        // Both coordinates are read and the field is flagged for update on every call, whatever
        // changed; the return value is 0.
        FieldValueX = Parser.getDouble( values.get( getFormFieldX() ) );
        FieldValueY = Parser.getDouble( values.get( getFormFieldY() ) );
        needsDatabaseUpdate = true;
        return 0;
    }

    @Override
    public String getSelectSQL(String tablename)
    {
        return "CONCAT("+ getFieldX() +",'@',"+ getFieldY() +") as "+ FieldName;
    }

    @Override
    public void setFieldValue(String value)
    {
    	// Null leaves the current coordinates; any string that does not split into exactly two
    	// parts resets both to 0.0.
    	if( value == null )
    		return;
        String[] parts = value.split("@");
        if( parts.length == 2 ) {
            FieldValueX = Parser.getDouble( parts[0] );
            FieldValueY = Parser.getDouble( parts[1] );
        }
        else {
            FieldValueX = 0.0;
            FieldValueY = 0.0;
        }
    }

    @Override
    public String getUpdateSQL(String tablename)
    {
        // Both doubles are written unquoted as numeric values.
        return getFieldX() +" = " + FieldValueX +", "+ getFieldY() +" = "+ FieldValueY;
    }

    // ========================================
    // Update Table Structure
    @Override
    public String executeFieldDefinitionCreateTableValue() throws SQLException
    {
        // Takes the single-column DDL for this field and swaps FieldName for each coordinate
        // column name. Exceptions from either statement are caught, and the returned message is
        // the same either way.
        String sql_x = DbStructure.getFieldCreate( this, this.c.tablename, this.c.getConnection() ).replace(FieldName, getFieldX());
        String sql_y = DbStructure.getFieldCreate( this, this.c.tablename, this.c.getConnection() ).replace(FieldName, getFieldY());
        try {
            c.execute(sql_x);
            c.execute(sql_y);
        }
        catch(Exception e) {}
        return "- Created 2 fields "+ getDisplayName() +" (x and y)\n";
    }

    @Override
    public String executeFieldDefinitionUpdateTableValue(String fieldDefinition) throws SQLException
    {
        // Tries to change both columns; if anything throws, the create statements are run instead
        // and their own errors are caught.
        try {
            String sql_x = DbStructure.getFieldChange( this, this.c.tablename, this.c.getConnection(), fieldDefinition ).replace(FieldName, getFieldX());
            String sql_y = DbStructure.getFieldChange( this, this.c.tablename, this.c.getConnection(), fieldDefinition ).replace(FieldName, getFieldY());
            c.execute(sql_x);
            c.execute(sql_y);
        }
        catch(Exception ex) {
            String sql_x = DbStructure.getFieldCreate( this, this.c.tablename, this.c.getConnection() ).replace(FieldName, getFieldX());
            String sql_y = DbStructure.getFieldCreate( this, this.c.tablename, this.c.getConnection() ).replace(FieldName, getFieldY());
            try {
                c.execute(sql_x);
                c.execute(sql_y);
            }
            catch(Exception e) {}
            
        }
        return "- Updated 2 fields "+ getDisplayName() +" (x and y)\n";
    }

}
