package dk.p2e.blanket.form.cmshandle;

import dk.p2e.blanket.html.HttpNames;

import java.util.HashMap;

/**
 * One ConnectorItem = CodeID + parameters that ensures botht the code (form) displayed, and the content (policy, forminstance, lookup) displayed
 * together with CacheMaxAgeMinutes to dictate how long the cache is active.
 */
public class ConnectorItem {
    /**
     * Minimal form used when the query map is filled later through setQuery; until then
     * getParameters returns null.
     */
    public ConnectorItem(String name, int maxAgeMinutes) {
        this.name=name;
        this.maxAgeMinutes=maxAgeMinutes;
    }

    public ConnectorItem(String name, int maxAgeMinutes, int SagID, String query, String queryCommand, String queryParamName) {
        this.name=name;
        this.maxAgeMinutes=maxAgeMinutes;
        this.SagID=SagID;
        // Nulls become "" so later equals checks on queryCommand never throw.
        this.queryCommand=clean(queryCommand);
        this.queryParameter=clean(queryParamName);
        setQuery(query);
    }
    private String clean(String s) {
        if (s==null) return "";
        return s.replace("\r","").trim();
    }

    //---------- DATA OBJECTS ----------
    int maxAgeMinutes = 0;
    String name;
    int htmlStylesheetID = 0;
    int SagID;

    private HashMap<String, String> queryMap;
    public void setQuery(String query) {
        queryMap = new HashMap<String, String>();
        // Both '&' and newlines separate pairs, so a query stored one pair per line parses the
        // same as a URL query string.
        String[] parts=query.replace("&", "\n").split("\n");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            if (clean(s).length()==0) continue;
            // Every non-blank part needs an '='; a part without one makes nv[1] throw
            // ArrayIndexOutOfBounds. Anything after a second '=' is dropped.
            String[] nv=s.split("=", -1);
            queryMap.put(clean(nv[0]), clean(nv[1]));
            // A command pair in the query overrides the constructor's queryCommand; the value
            // is cleaned like the map entries.
            if (clean(nv[0]).equals(HttpNames.COMMAND)) queryCommand=clean(nv[1]);
        }
    }
    String queryCommand="";
    String queryParameter="";

    // ----------------------------------------- DATA OBJECT METHODS ------------------------------------------
    public HashMap<String, String> getParameters() {
        return queryMap;
    }
    public String getUniqueName() {
        return name;
    }
    public String getParameter() {
        return queryParameter;
    }
    public String getServerUrl() {
        StringBuilder s=new StringBuilder();
        s.append("?").append(HttpNames.CMSINTERFACE_QUERY).append("=").append(getUniqueName());
        // queryParameter is only null if set directly, so this part is normally present, even as
        // "[]".
        if (queryParameter != null) s.append("&").append(HttpNames.CMSINTERFACE_PARAMETER).append("=[").append(getParameter()).append("]");
        return s.toString();
    }
    public int getMaxAgeMinutes() {
        return maxAgeMinutes;
    }

}
