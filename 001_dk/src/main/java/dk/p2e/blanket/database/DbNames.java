/*
 * Holds shared name strings in one place: a data prefix, subtable and relation affixes, suffixes
 * for appending to a base name, and base names grouped by area such as forms, GUI, integration,
 * sharing, OLAP, users and system settings. Every field is public static but not final, so any
 * code can reassign one, and every later reader then sees the new value.
 */
package dk.p2e.blanket.database;

public class DbNames
{
    /**
     * The prefix ends with an underscore; for example, placed before orders it gives data_orders.
     */
    public static String DATA_PREFIX = "data_";

    /**
     * Both values begin and end with underscores, so putting one between two names keeps them
     * separated; for example a + _r_ + b gives a_r_b.
     */
    public static String SUBTABLE_PREFIX = "_t_";
	public static String RELATION_MIDFIX = "_r_";
    
    /**
     * Each suffix starts with an underscore; for example orders + _measure gives orders_measure.
     */
    public static String MEASURE_POSTFIX = "_measure";
    public static String ACCESSLOG_POSTFIX = "_accesslog";
    public static String STATUSLOG_POSTFIX = "_statuslog";
    public static String COMMENT_POSTFIX = "_comment";
    public static String SIGNER_POSTFIX = "_signature";
    public static String REVISIONLOG_POSTFIX = "_revisionlog";
    public static String ACTIONLOG_POSTFIX = "_actionlog";
    public static String MEMBER_POSTFIX = "_member";
    public static String MEMBERGROUP_POSTFIX = "_membergroup";
    public static String FILES_POSTFIX = "_file";
    public static String MAILLIST_POSTFIX = "_mail";
    public static String TASKLIST_POSTFIX = "_task";
    public static String CONTACTS_POSTFIX = "_contact";
    public static String MULTIRELATION_POSTFIX = "_categoryrelation";
    public static String MULTIVALUES_POSTFIX = "_multivalue";
    
    public static String EVENT = "event";
    
    /**
     * Go by the stored values: FORMFELT holds formfield, and FORMSECTION holds plain section
     * without the form start shared by the others.
     */
    public static String FORM = "form";
    public static String FORMPAGE = "formpage";
    public static String FORMFELT = "formfield";
    public static String FORMFELTBLOK = "formfieldblock";
    public static String FORMFELTCHOICE = "formfieldchoice";
    public static String FORMFELTKATEGORI = "formfieldcategory";
    public static String FORMFELTLOOKUP = "formfieldlookup";
    public static String FORMSTATUS = "formstatus";
    public static String FORMSTATUSFLOW = "formstatusflow";
    public static String FORMSTATUSACTION = "formstatusaction";
    public static String FORMSTATUSDEPEND = "formstatusdepend";
    public static String FORMSTATUSROUTING = "formstatusrouting";
    public static String FORMVARIANT = "formvariant";
    public static String FORMVARIANTFELT = "formvariantfield";
    public static String FORMPERMISSION = "formpermission";
    public static String FORMTEMPLATE = "formtemplate";
    public static String FORMCONFIG = "formconfig";
    public static String FORMINDICATOR = "formindicator";
    public static String FORMINTERFACE = "forminterface";
    public static String FORMSECTION = "section";
    
    /**
     * All four GUI values start with gui.
     */
    public static String STYLE = "guistyle";
    public static String STYLESHEET = "guistylesheet";
    public static String LANGUAGE = "guilanguage";
    public static String WRAPPER = "guiwrapper";

    /**
     * All six integration values start with integration.
     */
    public static String INTEGRATION = "integration";
    public static String INTEGRATIONDB = "integrationdatabase";
    public static String INTEGRATIONXML = "integrationxml";
    public static String INTEGRATIONMAIL = "integrationmail";
    public static String INTEGRATIONMAP = "integrationfieldmap";
    public static String INTEGRATIONLOG = "integrationlog";

    /**
     * SHAREID holds share, the common start of the lookup, status, content, media and news values
     * that follow.
     */
    public static String SHAREID = "share";
    public static String LOOKUP= "sharelookup";
    public static String LOOKUPVALUES= "sharelookupvalues";
    public static String STATUSMASTER = "sharestatusmaster";
    public static String CONTENT = "sharecontent";
    public static String MEDIA = "sharemedia";
    public static String NEWS = "sharenews";
    
    public static String SERVICE = "service";
    public static String SERVICELOG = "servicelog";
    
    public static String OLAP = "olap";
    public static String OLAPTIME = "olapdate";
    /**
     * These three sit with the OLAP names, but their values start with sharemonitor rather than
     * olap.
     */
    public static String OLAPACTIVITY = "sharemonitoractivity";
    public static String OLAPSTEPS = "sharemonitorflowsteps";
    public static String OLAPTOTAL = "sharemonitorflowtotal";
    
    
    public static String PERSISTENCE = "persistence";
    
    public static String QUEUEMAIL = "queuemail";
    public static String REMOTEDB = "remotedatabase";

    /**
     * All user values start with user; GROUP holds usergroup and USERGRUPPE holds usergroupmember.
     */
    public static String USER = "user";
    public static String USERLOGIN = "userlogin";
    public static String GROUP = "usergroup";
    public static String GROUPSUBGROUP = "usergroupsubgroup";
    public static String USERGRUPPE = "usergroupmember";
    public static String NOTIFICATION = "usernotification";
    public static String VIEW = "userview";
    public static String SQLLOG = "userquerylog";

    /**
     * All system values start with system; SYSQUERY holds systemnamedquerys exactly as spelled.
     */
    public static String CONFIG = "systemconfig";
    public static String POLICY = "systempolicy";
    public static String SERVER = "systemserver";
    public static String FORMAT = "systemformat";
    public static String DATATYPE = "systemdatatype";
    public static String PACKAGE = "systemdatatypepackage";
    public static String SYSQUERY = "systemnamedquerys";
    
    public static String INDICATORVIEW = "systemindicatorview";
    
    
    /**
     * METADATAVERSION holds just version, with no area prefix.
     */
    public static String METADATAVERSION = "version";
    
}
