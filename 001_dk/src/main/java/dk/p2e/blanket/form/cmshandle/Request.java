/*
 * Describes one content request: a connector name, an output format and an optional variable.
 */
package dk.p2e.blanket.form.cmshandle;

public class Request{

    /**
     * Example: name woooha, format 0 and variable null give woooha-0-null.
     */
    public String getKey() {
        return name + "-" + format + "-" + variable;
        
    }
    public String getHeader() {
        return "";
    }
    
    public String name;
    public int format;

    public static final int FORMAT_HTML = 0;
    public static final int FORMAT_JSON = 1;
    public static final int FORMAT_XML = 2;
    
    public String variable;
    
}
