package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Renders a radar chart built from other fields' current values, plus optional aggregates and
 * limits, as a chart service image URL.
 */
public class FieldDiagramBuilder extends Field{

	String[] fieldsToDisplay;
	
	public FieldDiagramBuilder(){
		super();
		isValueVirtual=true;
		isValueSelect=false;
		isInLists=false;
		isSearchable=false;
	}
	
	//Configuration variables from table Formfield
	String customParameters="";		
	
	boolean doAvg=false;
	boolean doMin=false;
	boolean doMax=false;
	boolean doUsl=true;
	boolean doLsl=true;
	
	@Override
	public void initialize(Command c, Security s) {
		// Without FieldConfig1 fieldsToDisplay stays null, and getStringLineDataList fails on its
		// length.
		if (!Parser.isEmpty(FieldConfig1)){
			// Field names separated by commas, spaces or line breaks
			fieldsToDisplay=FieldConfig1.replace(",", " ").replace("\n", " ").replace("  "," ").trim().split(" ");
		}
		if (!Parser.isEmpty(FieldConfig2)){
			// Substring matching means any text containing "min" enables the minimum series, and
			// so on for each keyword.
			String params=FieldConfig2.toLowerCase();
			doAvg=params.contains("avg"); // Average (gennemsnit)
			doMin=params.contains("min"); // Min
			doMax=params.contains("max"); // Max
			// USL and LSL default to on, but once FieldConfig2 is set they are on only if listed.
			doUsl=params.contains("usl"); // Upper Specification Limit (standard ensured)
			doLsl=params.contains("lsl"); // Lower Specification Limit (standard ensured)			
		}
		if (!Parser.isEmpty(FieldConfig3)){
			customParameters=FieldConfig3;
		}
	}

	@Override
	public String renderItemEdit() {
		return "";
	}
	

	@Override
	public String renderItemShow() {
		DiagramData data=getStringLineDataList();		
		return "<img src='"+buildDiagramUrl(data)+"'>";
	}

	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded)
			throws Exception {
		// The nanoTime name keeps concurrent exports from sharing a temp file in the webapp
		// folder.
		String tempFilename=ServerInstance.getPathWebappFolder()+"/"+System.nanoTime()+".png";
			try {
				DiagramData data=getStringLineDataList();			
				 URL imgUrl = new URL(buildDiagramUrl(data));	
				// The chart is downloaded to disk and read back, since the template takes image
				// bytes rather than a URL.
				HttpContent.getHttpFile(buildDiagramUrl(data), tempFilename);
				 File file=new File(tempFilename);
			        InputStream is = new FileInputStream( file );
			        // Get the size of the file
			        long length = file.length();
			        // You cannot create an array using a long type.
			        // It needs to be an int type.
			        byte[] bytes = new byte[(int)length];
			        
			        // Read in the bytes
			        int offset = 0;
			        int numRead = 0;
			        // read may return fewer bytes than asked, so the loop runs until the array is
			        // full or the stream ends.
			        while( offset < bytes.length
			               && ( numRead = is.read( bytes, offset, bytes.length - offset ) ) >= 0 ) {
			            offset += numRead;
			        }
			        
			        // Close the input stream
			        is.close();
			        t.addPictureInline(FieldName, bytes, 100);			        
			} catch (Exception e) {
				//Ignored exception
			}finally{
				// The temp file is removed even when the download or the read fails.
				new File(tempFilename).delete();
			}
		super.renderItemExport(t, embedded);
	}

	
		// Series names
		String baseSeries="base";
		String minSeries="min";
		String maxSeries="max";
		String avgSeries="average";
		String lslSeries="lower";
		String uslSeries="upper";
		
		/**
		 * Fields that do not resolve are left out, so dimensionList only holds found fields, in
		 * configured order.
		 */
		public DiagramData getStringLineDataList() {
			DiagramData data=new DiagramData();
			for (int i = 0; i < fieldsToDisplay.length; i++) {
				
				String fieldName=fieldsToDisplay[i].trim();
				Field f=c.fields.getElementByFieldName(fieldName);
				if (f!=null){
					String dimension = f.getDisplayName();
					data.dimensionList.add(dimension);
					// The record's own value is always the "base" series; the other series are
					// added per the do* flags.
					data.addValue(baseSeries, dimension, f.translateToNumeric(f.FieldValue));
					if (doAvg) data.addValue(avgSeries, dimension, getMetric(f, f.FieldName, "avg"));
					if (doMin) data.addValue(minSeries, dimension,  getMetric(f, f.FieldName, "min"));
					if (doMax) data.addValue(maxSeries, dimension,  getMetric(f, f.FieldName, "max"));
					
					if (doLsl) data.addValue(lslSeries, dimension, f.getValidator().validateMinValue);					
					if (doUsl) data.addValue(uslSeries, dimension, f.getValidator().validateMaxValue);
				}				
			}	
			return data;
		}
		
	/**
	 * Aggregates over all records whose status is not hidden. Complex questions aggregate the
	 * chosen option's ScoreValue by joining on the stored ChoiceID, not the raw column.
	 */
	private String getMetric(Field f, String fieldName, String sqlFunction) {
		String select=null;
		String table=null;
		String where=null;
		if (f instanceof FieldComplexQuestion){
			select=sqlFunction+"(ScoreValue)";
			table=c.tablename+" JOIN formfieldchoice ON ChoiceID = "+fieldName;
			where=c.tablename+".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)";			 
		}else{
			select=sqlFunction+"("+fieldName+")";
			table=c.tablename;
			where=c.tablename+".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)";			
		}
		return DbConnection.dLookup(select , table, where, c.getConnection());	
	}

	

		
	// TEST
	public static void main(String[] args) {

		FieldDiagramBuilder f = new FieldDiagramBuilder();
		DiagramData data = f.new DiagramData();
		data.title = "Test skole 23";
		data.addValue("fundet", "Tag og spær", 48);
		data.addValue("fundet", "Fundament", 55);
		data.addValue("fundet", "Brandsikring", 78);
		data.addValue("fundet", "Tyverialarm", 59);
		data.addValue("fundet", "Halonanlæg", 22);

		data.addValue("gennemsnit", "Tag og spær", 70);
		data.addValue("gennemsnit", "Fundament", 75);
		data.addValue("gennemsnit", "Brandsikring", 65);
		data.addValue("gennemsnit", "Tyverialarm", 59);
		data.addValue("gennemsnit", "Halonanlæg", 42);

		data.addValue("minimum", "Tag og spær", 32);
		data.addValue("minimum", "Fundament", 27);
		data.addValue("minimum", "Brandsikring", 20);
		data.addValue("minimum", "Tyverialarm", 25);
		data.addValue("minimum", "Halonanlæg", 22);

		data.addValue("maximum", "Tag og spær", 95);
		data.addValue("maximum", "Fundament", 90);
		data.addValue("maximum", "Brandsikring", 85);
		data.addValue("maximum", "Tyverialarm", 80);
		data.addValue("maximum", "Halonanlæg", 75);

		System.out.println(f.buildDiagramUrl(data));		
	}

	
	

	// Converter

	private String buildDiagramUrl(DiagramData data) {

		StringBuilder s = new StringBuilder("");		

		s.append("http://chart.apis.google.com/chart")

		.append("?chxt=y,x&cht=r") // Axis types and radar chart type
				   		
		// Assemble Points and series
		.append(getDiagramSeriesData(data)) // &chd=t:
		
		// Labels
		// Diagrams title: &chtt=
		// Labels on each axis: chxl=1:
		.append(getDiagramTitle(data)) // Define title
		.append(getDiagramDimensions(data)) // User Labels over axis			

		
		// Line formatting
		.append("&chls=4,1,0");
		
		// Diagram layout
		s.append(customParameters); // User properties
		// customParameters is appended first; each default below is added only when the user did
		// not supply that key, so user settings win.
		if (!customParameters.contains("&chm="))  //data points
			s.append("&chm=").append("d,3366CC,0,-1,12,0|d,FFFFFF,0,-1,8,0"); // = diamond style + center color
		if (!customParameters.contains("&chxs=")) //Dimension font size + interval labels font size
			s.append("&chxs=").append("0,000000,12,1|1,000000,12,0");
		// Diagram display settings
		if (!customParameters.contains("&chdl="))
			s.append(getDiagramSeries(data)); // Series legend
		if (!customParameters.contains("&chco="))
			s.append(getDiagramSeriesColor(data)); // Graph color: &chco=
		if (!customParameters.contains("&chs="))
			s.append("&chs=").append("600x500"); // Diagram size: &chs=
		// Axis layout settings
		if (!customParameters.contains("&chxp="))
			s.append(getDiagramAxisIntervals(data)); // Diagram axis intervals: &chxp=
		if (!customParameters.contains("&chxr="))
			s.append(getDiagramAxisRangeMain(data)); // Diagram axis range: &chxr=
		
		return s.toString();
	}

	private static final String paramSerieNames = "&chdl=";
	private String getDiagramSeries(DiagramData data) {
		// Chart.. serie names
		if (data.seriesList.isEmpty() || data.skipSeries) return "";
		// Series legend
		String serieNames = paramSerieNames;
		Vector<String> seriesList = data.seriesList;
		for (int i = 0; i < seriesList.size(); i++) {
			serieNames += HttpContent.endodeParamUTF8(seriesList.elementAt(i));
			// Separate into multiple series
			if (i < seriesList.size() - 1)
				serieNames += "|";
		}
		return serieNames;
	}

	// Colors
	private static String[] colors = new String[] { "3366CC", "6666CC", "CC3366", "66CC33", "CCCCCC", "CCCCCC", };
	private static final String paramSerieColor = "&chco=";
	private String getDiagramSeriesColor(DiagramData data) {
		// Series color
		String colorList = paramSerieColor;
		if (data.seriesList.isEmpty() || data.skipSeries)
			return colorList + colors[0];
		Vector<String> seriesList = data.seriesList;
		for (int i = 0; i < seriesList.size(); i++) {
			colorList += colors[i];
			// Separate into multiple series
			if (i < seriesList.size() - 1)
				colorList += ",";
		}
		return colorList;
	}

	// Dimension Values
	private String getDiagramSeriesData(DiagramData data) {
		// chd=t:

		// Each series must start and end at the same value
		// So the amount of values per series is always: dimensions + 1
		StringBuilder s = new StringBuilder();
		s.append("&chd=t:");
		// Group series, with separator |

		Vector<String> series = data.seriesList;
		Vector<String> dimensions = data.dimensionList;

		for (int i = 0; i < series.size(); i++) {
			double first = 0;
			// Separate and add dimensions as different axises
			for (int ii = 0; ii < dimensions.size(); ii++) {
				// Values are scaled over range 0-100 (scaling factor = value / maxValue)
				double value=data.getValue(data.seriesList.get(i), data.dimensionList.get(ii));
				// Values are scaled to the share of the overall maximum: with maxValue 80, a value
				// of 40 becomes 50.0. If every value is 0, maxValue is 0 and the division yields
				// NaN.
				value = 100 * (data.getValue(data.seriesList.get(i), data.dimensionList.get(ii)) / data.maxValue); 
				if (ii == 0) first=value;
				s.append(value).append(",");
			}
			// Duplicate first (to complete circumcircle)
			s.append(first);			
			if (i < series.size() - 1)
				s.append("|");
		}
		return s.toString();
	}

	// Axis values
	private String getDiagramAxisIntervals(DiagramData data) {

		// Axis points: index,values
		// Equal steps, in the intervals from values of min to values of max
		double step = (data.maxValue - data.minValue) / 4.0;
		
		double q1=data.minValue;		
		double q2=data.minValue + 1 * step;
		double q3=data.minValue + 2 * step;
		double q4=data.minValue + 3 * step;
		double q5=data.maxValue;
		// Round values to 0 decimals (if rounding is needed)
		if (data.maxValue>1){
			q1=Math.round(q1);
			q2=Math.round(q2);		
			q3=Math.round(q3);
			q4=Math.round(q4);
			q5=Math.round(q5);
		}
		

		// Quartiles
		return paramIntervals + "0," + q1 + "," + q2 + "," + q3 + "," + q4 + "," + q5 + "";
	}

	private static final String paramDimensions = "&chs=";
	private static final String paramRangeMain = "&chxr=";
	private static final String paramIntervals = "&chxp=";
	private static final String paramTxtFormat = "&chxs=";
	private static final String paramDotFormat = "&chm=";
	

	private String getDiagramAxisRangeMain(DiagramData data) {

		// Axis range: index,start,end
		return "&chxr=0," + data.minValue + "," + data.maxValue;
	}

	private String getDiagramDimensions(DiagramData data) {
		// Dimension labels
		// chxl=1:|dimension1|dimension2

		String s = "&chxl=1:";
		Vector<String> dimensions = data.dimensionList;
		for (int i = 0; i < dimensions.size(); i++) {
			s += "|";
			s += HttpContent.endodeParamUTF8(dimensions.elementAt(i));
		}
		return s;
	}

	private String getDiagramTitle(DiagramData data) {
		return "&chtt=" + HttpContent.endodeParamUTF8(data.title);
	}
	
	class DiagramData{
		
		public String title = "";  //Diagram title
		public Vector<String> seriesList= new Vector<String>();  // Graph title (under diagram)
		public Vector<String> dimensionList = new Vector<String>();  // Dimensions arranged in axis
		
		public boolean skipSeries=false;		
		// Precalculated ranges
		public double minValue=1000;
		public double maxValue=0;		
		public Hashtable<String, Double> values=new Hashtable<String, Double>();
		
		public void addValue(String series, String dimension,  String value){
			addValue(series, dimension, Parser.getDouble(value));
		}
		
		public void addValue(String series, String dimension,  int value){
			addValue(series, dimension, (double)value);
		}
		
		public void addValue(String series, String dimension,  double value){
			if (!seriesList.contains(series)) seriesList.add(series);
			if (!dimensionList.contains(dimension)) dimensionList.add(dimension);
			// The "@" joined key means a series or dimension name containing "@" could collide
			// with another pair.
			String key=series+"@"+dimension; 
			values.put(key, value);	
			minValue=Math.min(minValue, value);
			maxValue=Math.max(maxValue, value);	
		}
		
		public double getValue(String series, String dimension){
			String key=series+"@"+dimension; 
			Double f=values.get(key);
			if (f!=null) return f;
			else return 0;
		}
		
	}

}
