/*
 * Renders the list's matching records as a map page instead of a table. Every record is loaded on
 * one page, and besides the system fields only the visible geo location fields are fetched.
 * renderDataTable turns each non-zero position into an entry of a JavaScript array. The page
 * script then loads the Maps JavaScript API, places one marker per entry, and shows a link to the
 * record when a marker is clicked. The paging bar is empty and the user's column choice is
 * ignored, so the loaded fields depend only on the form's geo location fields.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.special.FieldGeoLocation;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.util.Parser;

import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Shows all records of the list as markers on a Google map, one marker per geo location field
 * with a position; a marker opens a link to its record.
 */
public class FormViewListGeoLocation extends FormViewList {

    public FormViewListGeoLocation(Command _command, Security _security) {
        super(_command, _security);
        // The map shows every matching record on one page.
        command.listAllRecords = true;
    }

    /** Adds the Resume after DataID, used as marker title. */
    @Override
    protected void addExtraFields() {
        // renderDataTable reads the id at index 0 and Resume at index 1, so Resume must follow the
        // id column directly.
        super.addExtraFields();
        Field resume = Factory.SystemFieldFactory(command, "Resume", "Resume", Factory.FIELDTYPE_RESUME);
        resume.doInitialize(command, security);
        resume.listField = true;
        fields.add(resume);
        // Moving systemFieldCount past Resume keeps it out of the loops over form fields in
        // handleHiddenFields and renderDataTable.
        systemFieldCount = fields.size();
    }

    /** Only the geo location fields are loaded. */
    @Override
    protected void handleHiddenFields() {
        for (int i = systemFieldCount; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            // A visible field that is not a geo location field is switched off, and a hidden geo
            // field stays off, so the query loads only what the map uses.
            field.listField = field.showField && field instanceof FieldGeoLocation;
        }
    }

    /** The user's column selection does not apply: the map needs exactly the geo location fields. */
    @Override
    protected void handleFieldsToDisplay(Hashtable parameters) {
    }

    @Override
    public String getHeaderTitle() {
        return getHeaderTitle(command.language.menuSpatialMap);
    }

    @Override
    public String buildPagerBar() {
        return "";
    }

    @Override
    protected StringBuilder renderDataTable() {
        Field idColumn = (Field) fields.get(0);
        Field resume = (Field) fields.get(1);
        StringBuilder points = new StringBuilder();
        // Each row is one record. Its marker title is the Resume text, or the record number when
        // that text is empty.
        for (int row = 0; row < idColumn.getNumberOfValueLines(); row++) {
            int DataID = Parser.getInteger(idColumn.getItemValue(row));
            String title = resume.getItemValue(row);
            if (Parser.isEmpty(title)) title = "" + DataID;
            // The title is HTML-escaped inside the link, and the whole link is JavaScript-escaped
            // again when it goes into the array, so a quote in a title cannot end either string.
            String link = "<a href='" + ElementCommand.paramSagStart(SagID, DataID) + ElementCommand.COMMAND_SHOW + "'>"
                    + StringEscapeUtils.escapeHtml(title) + "</a>";
            for (int col = systemFieldCount; col < fields.size(); col++) {
                Field field = (Field) fields.get(col);
                if (!field.listField || !(field instanceof FieldGeoLocation)) continue;
                FieldGeoLocation geo = (FieldGeoLocation) field;
                // Setting the row's value parses it into FieldValueX and FieldValueY. The field
                // still holds the last row's position afterwards.
                geo.setFieldValue(geo.getItemValue(row));
                // 0,0 is the unset position.
                if (geo.FieldValueX == 0.0 && geo.FieldValueY == 0.0) continue;
                // Y is written first as latitude and X second as longitude, matching LatLng(p[0],
                // p[1]) in the script. A record with two geo fields gives two entries with the
                // same title and link, such as [55.6,12.5,'7','<a ...>'].
                points.append(points.length() > 0 ? ",\n" : "").append("[").append(geo.FieldValueY).append(",")
                        .append(geo.FieldValueX).append(",'").append(StringEscapeUtils.escapeJavaScript(title))
                        .append("','").append(StringEscapeUtils.escapeJavaScript(link)).append("']");
            }
        }
        // The center only matters when there are no markers. With one marker the map recenters on
        // it, and with more it fits them all.
        String center = Parser.isEmpty(Policy.defaultGeoLocation) ? "0,0" : Policy.defaultGeoLocation;
        StringBuilder map = new StringBuilder(4000);
        // The key is put into the script URL as stored. The div id written at the end must match
        // the getElementById call in the script.
        map.append("<script src=\"https://maps.googleapis.com/maps/api/js?key=").append(Policy.apiKeyGoogleMaps).append("&v=3.exp\"></script>\n")
            .append("<script>\nfunction initializeListMap() {\n")
            .append("  var points = [").append(points).append("];\n")
            .append("  var map = new google.maps.Map(document.getElementById('map-canvas_list'), { zoom: 10, center: new google.maps.LatLng(").append(center).append(") });\n")
            .append("  var bounds = new google.maps.LatLngBounds();\n")
            .append("  var info = new google.maps.InfoWindow();\n")
            .append("  points.forEach(function(p) {\n")
            .append("    var marker = new google.maps.Marker({ position: new google.maps.LatLng(p[0], p[1]), map: map, title: p[2] });\n")
            .append("    bounds.extend(marker.getPosition());\n")
            .append("    google.maps.event.addListener(marker, 'click', function() { info.setContent(p[3]); info.open(map, marker); });\n")
            .append("  });\n")
            .append("  if (points.length > 1) map.fitBounds(bounds);\n")
            .append("  else if (points.length == 1) map.setCenter(bounds.getCenter());\n")
            .append("}\n")
            .append("google.maps.event.addDomListener(window, 'load', initializeListMap);\n</script>\n")
            .append("<div id='map-canvas_list' class='map-canvas'></div>\n");
        return map;
    }
}
