/*
 * Shared string constants: filter folder names and time filter values that the listing handlers
 * compare against the filter parts of a request, plus one session name.
 */
package dk.lanlarex.webdav;

public class Names {

    public static final String NETDRIVE_SESSION = "drive";
    public static final String FILTERNAME_ALL = "all";
    public static final String FILTERNAME_NAME = "name";
    public static final String FILTERNAME_PAGE = "page";
    public static final String FILTERNAME_STATUS = "status";
    public static final String FILTERNAME_TIME = "time";
    public static final String FILTERNAME_TIME_CREATED = "created";
    public static final String FILTERNAME_TIME_CHANGED = "changed";
    public static final String FILTERNAME_TIME_SHIFTED = "shifted";
}
