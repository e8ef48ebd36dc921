/*
 * Base class for dashboard widgets: subclasses supply renderInner, and renderOuter wraps its
 * result in a div whose CSS classes come from the class name, size and added classes.
 * DashboardContainer fills the public fields from the widget table before rendering. When caching
 * is on and the request has no parameters, output is stored in and served from CacheWidgetOutput
 * until cacheMaxAge minutes after the last render.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public abstract class Widget {

    int WidgetId;
    public int GroupId;

    public String title;

    /**
     * Zero puts the widget in the main dashboard block; any other value sends it to the alternate
     * block.
     */
    public int layoutPosition;
    public int layoutWidth;
    public int layoutHeight;

    public int maxLength;
    
    public String section = "";

    public String solution = "";
    public String classesAdded = "";

    boolean requireChartCode = false;

    // layout types
    public static final int LAYOUT_LIST = 1;
    public static final int LAYOUT_TABLE = 2;
    public static final int LAYOUT_CHART_PIE = 3;
    public static final int LAYOUT_CHART_BARH = 4;
    public static final int LAYOUT_CHART_BARV = 5;
    public static final int LAYOUT_TABLE_TRANSPOSED = 12;
    public static final int LAYOUT_TABLE_AGGREGATED = 13;

    /**
     * Set by renderOuter just before renderInner, so subclasses read the current request's
     * parameters here.
     */
    Hashtable parameters;
    
    public int getGroupId() {
        return GroupId;
    }

    String getTitle() {
        return title;
    }

    String getTitleHeader() {
        if (title == null) {
            return "";
        }
        return "<h3>" + title + "</h3>";
    }

    public final String renderOuter(Command c, Security s, Hashtable params) {

        // The cache is read only for requests without parameters; output for requests with
        // parameters is rendered fresh and not stored.
        if (useCache() && params.isEmpty()) {
            return CacheWidgetOutput.getCache(WidgetId);
        }
        timestamp = System.currentTimeMillis();

        String inner;
        try {
            parameters = params;
            inner = renderInner(c, s);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception message is kept in an HTML comment, and the wrapper below is still
            // built around it.
            inner ="ERROR IN WIDGET" + "<!--" + 
               e.getMessage() 
                + "-->";
        }

        StringBuilder styles = new StringBuilder();
        // E.g. a WidgetHtml with width 4 and height 2 gets the classes tsWidgetHtml tsDsWidth4
        // tsDsHeight2.
        styles.append(" ts").append(this.getClass().getSimpleName());
        styles.append(" tsDsWidth").append(layoutWidth);
        styles.append(" tsDsHeight").append(layoutHeight);

        if (!Parser.isEmpty(classesAdded)) {
            styles.append(" ").append(classesAdded);
        }

        String result = "<div id='Widget" + WidgetId + "' class='tsWidget " + styles.toString() + "'>" + inner
                + getAgeDescripton(c) + "</div>\n";

        if (cache && params.isEmpty()) {
            CacheWidgetOutput.setCache(WidgetId, result);
        }

        return result;
    }

    // abstract method should be defined in all lower level
    public abstract String renderInner(Command c, Security s);

    // cache fields
    public boolean cache;
    public int cacheMaxAge; // in minutes

    public boolean displayAge = false;
    public long timestamp = 0; // cache aging

    /**
     * A zero timestamp means never rendered, so the first call renders. Age counts whole minutes:
     * with cacheMaxAge 5, output 4.9 minutes old gives 4 and is reused, while at 5 minutes it is
     * rendered again.
     */
    public boolean useCache() {

        if (cache && timestamp != 0) {

            long ageMilliseconds = System.currentTimeMillis() - timestamp;
            long ageMins = ageMilliseconds / 60000;

            return ageMins < cacheMaxAge;

        }

        return false;
    }
    
    /* shown only when caching and age display are both enabled */
    private String getAgeDescripton(Command c) {

        if (!cache || !displayAge) {
            return "";
        }

        String dataAge = FormatDatetime.getDbFormatted(timestamp);
        return "<p class='tsWidgetAge'>" + dataAge + "<p>";
    }

    /**
     * E.g. maxLength 50 gives " LIMIT 50"; zero or a negative value adds no limit.
     */
    protected String getQueryLimit(){
        return maxLength > 0 ? " LIMIT " + maxLength : "";
    }


}
