/*
 * Turns a query result into widget HTML. The data is a list of rows whose first row holds column
 * headings and the rest hold values as strings; render picks a number, list, table, transposed
 * table, running-sum table or chart by layout type. Table variants format NUMBER-suffixed or
 * summed columns through fixNumber, and charts go through getDataGrid into JavaScript array text
 * passed to ScriptDiagrams.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.util.Parser;

import java.util.ArrayList;

public class DataRenderer {

    final static String title = "";

    public static String render( ArrayList<ArrayList<String>> data, int layoutType, int widgetID){

        // check sample size, single value for text display
        if(data.size() == 2 &&  data.get(1).size() == 1){
            // A single value overrides the layout, e.g. [[Count],[42]] renders as a widgetNumber
            // div holding 42; only the data row's size is checked, not the header's.
            return renderNumber( data);
        }

        switch(layoutType){

            case Widget.LAYOUT_LIST:
                return renderList(data);

            case Widget.LAYOUT_TABLE:
                return renderTable(data);

            case Widget.LAYOUT_TABLE_TRANSPOSED:
                return renderTableTransposed(data);
                
            case Widget.LAYOUT_TABLE_AGGREGATED:
                return renderTableAggregated(data);

            // Layout values other than 1, 2, 12 and 13, including the chart codes 3 to 5, fall
            // through to renderChart.
            default:
                return renderChart( data, layoutType, widgetID); // chart layouts
        }

    }

    public static String renderNumber( ArrayList<ArrayList<String>> data){
        // Takes the first cell of the last row, which in the single-value case of render is the
        // one value.
        return "<div class='widgetNumber'>" + data.get(data.size() - 1).get(0) + "</div>";
    }

    public static String renderList( ArrayList<ArrayList<String>> data){

        // first row is the header and is skipped
        // first value in each row is listed

        StringBuilder s = new StringBuilder();
        s.append("<ul class='tsListLink'>\n");

        for(int i=1; i<data.size(); i++){
            ArrayList<String> line = data.get(i);
            s.append("<li>").append(line.get(0)).append("</li>");
        }

        s.append("</ul>\n");

        return s.toString();
    }

    /**
     * Each link is the template with the first cell appended directly, e.g. template ?id= and row
     * [7, Orders] give a link to ?id=7 labelled Orders; every row needs at least two cells.
     */
    public static String renderListClickable(String urlTemplate, ArrayList<ArrayList<String>> data){

        // first row is the header and is skipped
        // first value in a row is the ID appended to the link, second value is the label

        StringBuilder s = new StringBuilder();
        s.append("<ul class='tsListLink'>\n");

        for(int i=1; i<data.size(); i++){
            ArrayList<String> line = data.get(i);

            s.append("<li><a href='").append(urlTemplate + line.get(0)).append("'>")
                        .append(line.get(1)).append("</a></li>");
        }

        s.append("</ul>\n");

        return s.toString();
    }

    public static String renderTable( ArrayList<ArrayList<String>> data){

        // First line is column headings
        // Columns whose heading ends with NUMBER are formatted as numbers with negative/positive classes

        StringBuilder s = new StringBuilder();
        s.append("<table class='table table-striped'>\n");

        ArrayList<Boolean> isNumber = new ArrayList<Boolean>();

        s.append("\t<tr>\n");
        ArrayList<String> header = data.get(0);
        for(int i=0; i< header.size(); i++){
            String name = header.get(i);
            // E.g. heading AmountNUMBER is shown as Amount and its cells go through fixNumber;
            // replace removes every NUMBER in the name.
            Boolean isNumberColumn = name.endsWith("NUMBER");
            if(isNumberColumn) name = name.replace("NUMBER", "");
            isNumber.add(isNumberColumn);
            s.append("\t\t<th>").append(name).append("</th>\n");
        }
        s.append("\t</tr>\n");


        for(int i=1; i<data.size(); i++){
            ArrayList<String> line = data.get(i);
            s.append("\t<tr>\n");
            // Loops over the row's cells and looks each one up in isNumber, so a row longer than
            // the header throws IndexOutOfBoundsException.
            for(int ii=0; ii<line.size(); ii++){

                String value = isNumber.get(ii) ? fixNumber(Parser.getDouble(line.get(ii))) :  line.get(ii);
                s.append("\t\t<td>").append(value).append("</td>\n");
            }
            s.append("\t</tr>\n");
        }

        s.append("</table>\n");

        return s.toString();
    }


    public static String renderTableTransposed( ArrayList<ArrayList<String>> data){

        // First line is column headings, rendered as the first cell of each row
        // Columns whose heading ends with NUMBER are formatted as numbers with negative/positive classes

        StringBuilder s = new StringBuilder();
        s.append("<table class='table'>\n");

        // Each heading becomes one table row holding that column from every data row, e.g.
        // headings [Name, ScoreNUMBER] with rows [A, 3] and [B, 5] give rows Name A B and Score 3
        // 5; every data row needs as many cells as the header.
        for (int cols = 0; cols < data.get(0).size(); cols++){

            s.append("\t<tr>\n");
            String name = data.get(0).get(cols);
            boolean isNumberColumn = name.endsWith("NUMBER");
            if(isNumberColumn) name = name.replace("NUMBER", "");
            s.append("\t\t<th>").append(name).append("</th>\n");
            for (int rows = 1; rows < data.size(); rows++) {
                String value = data.get(rows).get(cols);

                if(isNumberColumn) value = fixNumber(Parser.getDouble(value));
                s.append("\t\t<td>").append(value).append("</td>\n");
            }
            s.append("\t</tr>\n");
        }

        s.append("</table>\n");

        return s.toString();
    }

    public static String renderTableAggregated( ArrayList<ArrayList<String>> data){
        
        // First line is column headings
        // for a header with " " (space) added, values in column are not aggregated

        // Vertical accumulation

        ArrayList<ArrayList<String>> dataAggregated = new ArrayList<ArrayList<String>>();
        // The header is kept unchanged, so a heading ending in a space still reaches renderTable,
        // which only checks for NUMBER.
        dataAggregated.add(data.get(0));
        ArrayList<Double> lastLineValue = new ArrayList<Double>();

        // initial value
        if(data.size() < 2) return renderTable(data);
        // Reached only with at least one data row, since fewer rows render as a plain table.
        // Column 0 is copied as a label and every other column of the first data row seeds the
        // running sums.
        ArrayList<String> first = data.get(1);
        ArrayList<String> aggregatedLine = new ArrayList<String>();
        aggregatedLine.add(first.get(0));
        for(int col=1; col < first.size(); col++){
            Double value = Parser.getDouble(first.get(col));
            aggregatedLine.add(fixNumber(value));
            lastLineValue.add(value);
        }
        dataAggregated.add(aggregatedLine);

        // Worked example: headings [Month, Sales, Rate ] with rows [Jan, 10, 1] and [Feb, 5, 2]
        // give Feb a Sales of 15, summed, and a Rate of 2, because the trailing space resets that
        // column on each row.
        for (int row = 2; row < data.size(); row++) {

            ArrayList<String> aggregatedLineThis = new ArrayList<String>();
            ArrayList<String> lineRaw = data.get(row);
            aggregatedLineThis.add(lineRaw.get(0));

            for (int col = 1; col < lineRaw.size(); col++) {

                // lastLineValue has one entry per value column of the first data row, so later
                // rows may not be longer than it.
                Double lastSum = lastLineValue.get(col-1);

                // a header ending with a space disables the running sum for that column
                if( data.get(0).get(col).endsWith(" ") ){
                    lastSum = 0.0;
                }

                Double nextSum = lastSum + Parser.getDouble(lineRaw.get(col));
                
                aggregatedLineThis.add(fixNumber(nextSum));

                lastLineValue.set(col-1, nextSum);
            }

            dataAggregated.add(aggregatedLineThis);
        }

        return renderTable(dataAggregated);
    }

    /**
     * Uses Double's string form and drops a trailing .0, then adds a sign class: 3.0 gives class
     * number positive with 3, -2.5 gives number negative with -2.5, and 0.0 gives just number with
     * 0.
     */
    static String fixNumber(Double d){
        String s =""+d;
        if(s.endsWith(".0")) s=s.replace(".0", "");

        String classes = "number";
        if(d < 0){
            classes += " negative";
        }
        if(d > 0){
            classes += " positive";
        }

        return "<div class='" + classes + "'>"+s+"</div>";
    }

    public static String renderChart( ArrayList<ArrayList<String>> data, int layoutType, int widgetID){
        
        // more than two columns gives a 2D chart, otherwise a 1D chart
        // each chart gets a unique id based on the widget id

        ArrayList sample = data.get(0);

        if( sample.size() > 2){
            // Three or more heading columns choose the 2D chart; every chart_1 in the returned
            // markup is renamed to chartWidget plus the widget id.
            return renderChart2D( data, layoutType).replace("chart_1", "chartWidget" + widgetID);
        } 
        else{
            return renderChart1D( data, layoutType).replace("chart_1", "chartWidget" + widgetID);
        }
    }
   
    private static String renderChart1D( ArrayList<ArrayList<String>> data, int layoutType){
     
        // simple numbers in individual columns, no axis titles
        StringBuilder datacode = getDataGrid(data, false);
        
        String chart ="";

        // Only the pie, horizontal and vertical bar layouts produce a chart; any other layout
        // returns an empty string.
        switch( layoutType){
            
            case Widget.LAYOUT_CHART_PIE:
                chart = ScriptDiagrams.getDiagramPie( 1, datacode, "" );
                break;

            case Widget.LAYOUT_CHART_BARH:
                chart = ScriptDiagrams.getDiagramColumn( 1, datacode, "" );
                break;

            case Widget.LAYOUT_CHART_BARV:
                chart = ScriptDiagrams.getDiagramBar( 1, datacode, "" );
                break;
            
            default:
               break; 
        }

        // Shrinks the fixed pixel size in the diagram markup to an em-sized box; the 2D path does
        // the same.
        chart = chart.replace("width: 900px; height: 500px;", "width: 29em; height: 14.5em;");
        return chart;
    }
    
    private static String renderChart2D( ArrayList<ArrayList<String>> data, int layoutType){   
                         
        // 2d chart, column titles included
        StringBuilder datacode = getDataGrid(data, true);
        
        return ScriptDiagrams.getDiagramBar2D( 1, datacode, "", "AXIS").replace("width: 900px; height: 500px;", "width: 29em; height: 14.5em;");

    }

    /**
     * Builds one bracketed JavaScript array per row, each cell followed by a comma; cells in the
     * header row or first column are quoted and the rest written raw. E.g. [[Month, Sales],[Jan,
     * 10]] gives ['Month','Sales',], and then ['Jan',10,], with titles, or only the second line
     * without.
     */
    private static StringBuilder getDataGrid(ArrayList<ArrayList<String>> data, boolean addColumnTitles){

        StringBuilder s = new StringBuilder("");
        
            int startRow = addColumnTitles ? 0 : 1;

            for( int i=startRow; i<data.size(); i++){

                s.append("[");
                ArrayList<String> line = data.get(i);

                for( int ii=0; ii < line.size(); ii++){

                    // Value cells are written unquoted, so they must already be valid JavaScript
                    // numbers.
                    boolean isNumber = i > 0 && ii > 0;

                    if(isNumber ){
                        s.append(line.get(ii));
                    }
                    else{
                        s.append("'").append(line.get(ii)).append("'");
                    }
                    s.append(",");
                }

                s.append("],\n");
            }
        
        return s;
    }

}
