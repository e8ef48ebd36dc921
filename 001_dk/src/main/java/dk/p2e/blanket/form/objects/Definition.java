/*
 * Loads one form definition row, selected by SagID, into public fields and derives flags from it,
 * such as the fallback style, filter inheritance and whether a sort list exists. After the row is
 * read, the constructor registers the data table's highest DataID in the share id table, counts
 * status actions, and fills templateList and configuration from their own tables. Each of those
 * later steps catches and prints its own failures, so the steps after it still run. Configuration
 * values are read through getConfigutation, while getConfiguration also stores a missing default
 * in memory and in the database. relationList is filled from outside by DefinitionRelation, and
 * the field cache and language bar are built on first use.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Cache;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.html.ElementI18N;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to manage Definition, with all constants and their objects.
 * 
 */
public class Definition {

    // Basic constants
    public int FORMID;
    public String FORMNAME;
    public String FORMSYSTEMNAME;
    public String FORMDESCRIPTION;
    public int DEFAULTSTYLE;
    public int DEFAULTLANGUAGE;
    public int DEFAULTTEMPLATE;
    public int DEFAULTSTYLESHEET;
    public int INITIALSTATUSID;
    /**
     * Status an item gets when it is deleted through a parent relation; 0 means none is set, and
     * DefinitionRelation may replace it with a generated hidden status.
     */
    public int DeletedStatusID;
    /**
     * The initial true remains only when no row matches SagID; otherwise the DoDeleteRecursive
     * column replaces it, and DefinitionRelation links only children where it is true.
     */
    public boolean DoDeleteRecursive = true;
    public boolean DOREVISION;
    public boolean DOACCESSLOG;
    public boolean DOSTATUSLOG;
    public boolean DOMEASURETIME;
    public boolean DOSHAREDLIST;
    public boolean DOPAGESELECTOR; 
    public int PageSelectorTypeID;
    public boolean DOCREATELINK;
    public boolean DOSUBTABLELISTS;
    public boolean DOAFTERUPDATEVIEW;
    public boolean DOOVERVIEWHIDDEN;
    public boolean DOQUICKSEARCH;
    public boolean DOARCHIVELINK;
    public boolean DOTEMPLATELIST;
    public boolean DOUNIQUETEST;
    public boolean DOTRANSLATION;
    public boolean DORESTSERVICE;
    public boolean DOLOGDISPLAYALL;
    public boolean DoSatelite;
    public boolean FILTERINHERIT;
    public String FILTERINHERITCHILD;
    public String FILTERINHERITPARENT;
    public boolean FILTEROWNERGROUP;
    public boolean FILTERMEMBERUSERS;
    public boolean FILTERMEMBERGROUPS;
    public boolean FILTERCREATORUSER;
    public int FILTERIGNOREGROUP;
    public boolean QUESTIONAIRE;
    public String QUESTIONAIREPREAMPLE; 
    public String QUESTIONAIRERESPONSE;
    public String QUESTIONAIREREDIRECT;
    public String QUESTIONAIREMISSING;
    public int QUESTIONAIRECOMPLETESTATUSID;
    public int TargetAvgMinutes;
    public int TargetMaxMinutes;
    public String CODEUNIT;
    public String INSTRUCTIONS;
    public String HEADER;
    public String SCRIPT;
    public int SectionID;   
    /**
     * These initial values remain only when no row is found; a loaded row sets SortListField from
     * its column, which may be null, and hasSortList follows it.
     */
    public String SortListField = "";
    public boolean SortListReverse = true;
    public boolean hasSortList = true; 
    public boolean hasStatusActions = false;
    
    // Join objects, templateList and relationList
    public Vector<DefinitionTemplate> templateList = new Vector<DefinitionTemplate>();
    public Vector<DefinitionRelation> relationList = new Vector<DefinitionRelation>();
    /**
     * Hashtable cannot hold null keys or values, so a name that is present always maps to a
     * string, possibly empty.
     */
    public Hashtable configuration = new Hashtable();
    private Cache fieldDefintionCache;
    /**
     * Creates the cache on the first call and returns that same instance afterwards, so all
     * callers share one Cache per Definition.
     */
    public Cache getFieldCache(){
        if (fieldDefintionCache == null) fieldDefintionCache = new Cache();
        return fieldDefintionCache;
    }
 
    /**
     * Finds the SagID of the form whose SagSystemNavn equals formSystemName, passing the name as a
     * bound parameter, and converts the looked-up value with Parser.getInteger.
     */
    public static int getDefinitionID(String formSystemName,Connection conn) {
        return Parser.getInteger(DbConnection.dLookupSafe("SagID", DbNames.FORM, "SagSystemNavn=?", formSystemName,conn ));
    }
    
    /**
     * Constructor.
     * Loads the Definition with the given SagID from the database,
     * together with its active templates and its configuration values.
     */
    public Definition(int SagID, Connection conn) {
        String sql = "SELECT * FROM " + DbNames.FORM + " WHERE SagID=" + SagID;
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sql);
            // When no row matches, every field keeps its initial value and templateList and
            // configuration stay empty.
            if (rs.next()) {
                FORMID = rs.getInt("SagID");
                FORMNAME = rs.getString("SagNavn");
                FORMSYSTEMNAME = rs.getString("SagSystemNavn");
                FORMDESCRIPTION = rs.getString("Description");
                DEFAULTSTYLE = rs.getInt("DefaultStyleID");
                // A stored style of 0 means none was chosen, so the application-wide
                // Policy.defaultStyleID is used instead.
                if (DEFAULTSTYLE == 0)
                    DEFAULTSTYLE = Policy.defaultStyleID;
                DEFAULTLANGUAGE = rs.getInt("DefaultLanguageID");
                DEFAULTTEMPLATE = rs.getInt("DefaultTemplateID");
                DEFAULTSTYLESHEET = rs.getInt("DefaultStylesheetID");
                INITIALSTATUSID = rs.getInt("InitialStatusID");
                DeletedStatusID = rs.getInt("DeletedStatusID");
                DoDeleteRecursive = rs.getBoolean("DoDeleteRecursive");
                DOREVISION = rs.getBoolean("DoRevisionLog");
                DOACCESSLOG = rs.getBoolean("DoAccessLog");
                DOSTATUSLOG = rs.getBoolean("DoStatusLog");
                DOMEASURETIME = rs.getBoolean("DoMeasureTime");
                DOSHAREDLIST = rs.getBoolean("DoSharedList");
                DOPAGESELECTOR = rs.getBoolean("DoPageSelector");
                PageSelectorTypeID = rs.getInt("PageSelectorTypeID");
                DOCREATELINK = rs.getBoolean("DoCreateLink");
                DOSUBTABLELISTS = rs.getBoolean("DoSubtableLists");
                DOAFTERUPDATEVIEW = rs.getBoolean("DoAfterUpdateView");
                DOOVERVIEWHIDDEN = rs.getBoolean("DoOverviewHidden");
                DOQUICKSEARCH = rs.getBoolean("DoQuickSearch");
                DOARCHIVELINK = rs.getBoolean("DoArchiveLink");
                DOTEMPLATELIST = rs.getBoolean("DoTemplateList");
                DOUNIQUETEST = rs.getBoolean("DoUniqueTest");
                DOTRANSLATION = rs.getBoolean("DoTranslation");
                DORESTSERVICE = rs.getBoolean("DoRestService" );
                DOLOGDISPLAYALL = rs.getBoolean("DoLogDisplayAll");
                DoSatelite = rs.getBoolean("DoSatelite");
                
                FILTERINHERITCHILD = rs.getString("FilterInheritChild");
                FILTERINHERITPARENT = rs.getString("FilterInheritParent");
                // Inheritance is on only when both column values are non-null; for example, a
                // child value of "OrderID" with a null parent value gives false.
                FILTERINHERIT = FILTERINHERITCHILD!=null && FILTERINHERITPARENT!=null;
                FILTEROWNERGROUP = rs.getBoolean("FilterExclusiveGroup");
                FILTERMEMBERUSERS = rs.getBoolean("FilterMemberUser");
                FILTERMEMBERGROUPS = rs.getBoolean("FilterMemberGroup");
                FILTERCREATORUSER = rs.getBoolean("FilterCreatorUser");
                FILTERIGNOREGROUP = rs.getInt("FilterIgnoreGroupID");
                CODEUNIT = rs.getString("Codeunit");
                INSTRUCTIONS = rs.getString("Instructions");
                // A value of exactly "<br>" counts as empty and becomes null, so callers can test
                // for instructions with a null check; any other markup is kept as it is.
                if (INSTRUCTIONS!=null && INSTRUCTIONS.equals("<br>")) INSTRUCTIONS = null;
                HEADER = rs.getString("SolutionHeader");
                SCRIPT = rs.getString("SolutionScript");
                SectionID = rs.getInt("SectionID");
             
                QUESTIONAIRE = rs.getBoolean("Questionaire");
                QUESTIONAIREPREAMPLE = rs.getString("QuestionairePreample"); 
                QUESTIONAIRERESPONSE = rs.getString("QuestionaireResponse");
                QUESTIONAIREREDIRECT = rs.getString("QuestionaireRedirect");
                QUESTIONAIREMISSING = rs.getString("QuestionaireMissing");
                QUESTIONAIRECOMPLETESTATUSID = rs.getInt("QuestionaireSetStatusID");
                TargetAvgMinutes = rs.getInt("TargetAvgMinutes");
                TargetMaxMinutes = rs.getInt("TargetMaxMinutes");
                
                SortListField = rs.getString("SortListField");
                SortListReverse = rs.getBoolean("SortListReverse");
                // SortListField may be null here, which turns hasSortList off; an empty string
                // still counts as a sort field.
                hasSortList = SortListField != null;
                     
                // Runs only after FORMSYSTEMNAME and FORMID are set, because it builds the data
                // table name and the inserted share row from them; any exception is printed and
                // loading continues.
                try{
                    synchronizeUniqueID(conn);
                } catch (Exception e){
                    e.printStackTrace();
                }
                
                int statusActionCount = DbConnection.dLookupInt("COUNT(*)", DbNames.FORMSTATUSACTION, "SagID=" + SagID,conn);
                // True when at least one status action row exists for this SagID.
                hasStatusActions = statusActionCount > 0;
       
                // Now we load template list
                ResultSet rsTemplate = null;
                try {
                    // The join to the format table supplies FileExtension, which becomes the
                    // template's format; only templates with IsActive=1 are loaded.
                    String sqlList = "SELECT * FROM " + DbNames.FORMTEMPLATE + " JOIN " + DbNames.FORMAT + " ON " + DbNames.FORMAT + ".FormatID = "  + DbNames.FORMTEMPLATE + ".FormatID" + " WHERE IsActive=1 AND "  + "SagID = " + SagID;
                    rsTemplate = conn.createStatement().executeQuery(sqlList);

                    while (rsTemplate.next()) {
                        DefinitionTemplate dt = new DefinitionTemplate(rsTemplate.getInt("TemplateID"), rsTemplate.getString("Name"), rsTemplate.getString("FileExtension"));
                        templateList.add(dt);
                        // Each office-binary template overwrites defaultItemExportTemplateID, so
                        // the last one in result order wins; templates 5 (docx) and then 9 (pdf)
                        // leave 9.
                        if (dt.isOfficeBinary()){
                            hasItemExportTemplate = true;
                            defaultItemExportTemplateID = dt.id;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DbClose.close(rsTemplate);
                }
                ResultSet rsConfig = null;
                try {
                    String sqlList = "SELECT * FROM " + DbNames.FORMCONFIG + " WHERE SagID = " + SagID;
                    rsConfig = conn.createStatement().executeQuery(sqlList);
                    while (rsConfig.next()) {
                        String cname = rsConfig.getString("ConfigName");
                        String value = rsConfig.getString("ConfigValue");
                        // Because Hashtable rejects nulls, a null value is stored as an empty
                        // string and a row with a null name is skipped; a repeated name keeps the
                        // later row's value.
                        if (value == null) {value = "";}
                        if (cname != null) { configuration.put(cname, value); }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DbClose.close(rsConfig);
                }

            }
        } catch (SQLException ex) {
            // A SQL failure here can only come from the main row or the status action count, so
            // the constructor ends before templates and configuration are loaded; the object still
            // exists with the fields set so far.
            String message = "Definition " + SagID + " failed to load";
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, message, null, ex);
            return;            
        } finally {
            // Closes the main result set on every path, including the early return above.
            DbClose.close(rs);
        }

    }
  
    
    /**
     * Synchronize share id:
     * registers the highest DataID of this solution's data table in the share id table
     * when it exceeds the highest DataID registered there.
     */
    public void synchronizeUniqueID(Connection conn) throws Exception {
        // Same naming rule as getDbTableName: the data prefix followed by the form's system name.
        String table = DbNames.DATA_PREFIX + this.FORMSYSTEMNAME;        
        // The criteria string is empty, so no SagID condition is passed for this lookup, unlike
        // the per-form data table query below.
        int maxShareID = DbConnection.dLookupInt("MAX(DataID)", DbNames.SHAREID, "",conn);
        int maxItemsID = 0; 
        ResultSet rs = null;
        try {
            String selectMaxID = "SELECT MAX(DataID) FROM " + table;
            rs = conn.createStatement().executeQuery(selectMaxID);
            // MAX returns one row; on an empty table its value is SQL NULL, which getInt reads as
            // 0, so no insert follows.
            if (rs.next()) {maxItemsID = rs.getInt(1);}
        } catch (SQLException ex) {
            // A missing data table only prints a note and leaves maxItemsID at 0, which skips the
            // insert.
            Systemout.printstructure("Table " + table + " was not found.");
        } finally {
            DbClose.close(rs);
        }
        // Only the single highest id is registered: a share maximum of 100 and a data maximum of
        // 120 insert the row (120, FORMID, 1) and nothing for 101 to 119.
        if (maxItemsID>maxShareID){
            String sqlInsert="INSERT INTO "+DbNames.SHAREID+" (DataID,SagID,isCreated) VALUES ("+maxItemsID+","+FORMID+",1)";
            DbConnection.execute(sqlInsert,conn);
        }
    }
    
    /**
     * Returns the stored string, an empty string when the database held null, or null when the
     * name was never loaded or added.
     */
    public String getConfigutation(String name){
        if (configuration.containsKey(name)) return (String) configuration.get(name);
        return null;      
    }
    
    /**
     * A missing name with a non-null default is cached and written to the config table, so later
     * calls and later loads see it; an existing empty string is returned unchanged, and a null
     * default returns null without writing anything.
     */
    public String getConfiguration(String name,String defaultValue,Connection conn){
        String value = getConfigutation(name);
        if (value==null && defaultValue!=null){
            value = defaultValue;
            configuration.put(name,defaultValue);
            dbInsertConfiguration(name,defaultValue,conn);
        }
        return value;       
    }
    
    private void dbInsertConfiguration(String name, String defaultValue,Connection conn){
        // Name and value pass through DbConnection.escapeSQL. The caller has already put the value
        // in memory, so it stays there even when this insert fails and only an error event is
        // logged.
        String sql = "INSERT formconfig (SagID,ConfigName,ConfigValue) VALUES ("+FORMID+",'"+ DbConnection.escapeSQL(name) +"','"+ DbConnection.escapeSQL(defaultValue)  +"');";
        try {
            DbConnection.executeUpdate(sql,conn);
            String message = "Added solution config: "+name+" = "+defaultValue;
            EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, message); 
        } catch (Exception e) {
            String message = "Cannot add solution configuration: "+name+" = "+defaultValue;
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, message, null, e);
        } 
    }

    /**
     * The same table name that synchronizeUniqueID and DefinitionRelation query.
     */
    public String getDbTableName() {
        return DbNames.DATA_PREFIX + FORMSYSTEMNAME;
    }

    public String getDisplayName(int LanguageID) {
        // LanguageID matters only when translation is on; otherwise the stored name is returned
        // for every language.
        if (DOTRANSLATION) return Translator.getSolutionName(FORMID, LanguageID);
        else  return FORMNAME;
    }
    
    public String getDescription(int LanguageID) {
        String d = FORMDESCRIPTION;
        // With translation on, a null translation yields an empty string rather than
        // FORMDESCRIPTION; the result is never null.
        if (DOTRANSLATION) d = Translator.getSolutionDescription(FORMID, LanguageID); 
        if (d==null) d = "";
        return d;
      
    }
    String languageBar = null;
    public String getLanguageBar(Command command) {
        // Built from the first Command passed and reused for all later calls, whatever Command
        // they pass.
        if (languageBar == null)languageBar = ElementI18N.getLanguageIconBar( command);
        return languageBar;
    }
        
    
    /**
     * Set by the template loop in the constructor; stays false and 0 when no active template is
     * docx, pdf, pptx or xlsx.
     */
    public boolean hasItemExportTemplate = false;
    public int defaultItemExportTemplateID = 0;
   
    public void prepareHeaderContent(Command c,Connection conn){
        // Section content is added first, then the form's own header HTML and onload script, each
        // only when non-null.
        Section section = c.cache.getSection(SectionID,conn);
        section.addContent(c);
        if (HEADER!=null) c.getSharedContent().appendHeaderContent(HEADER);
        if (SCRIPT!=null) c.getSharedContent().addOnLoadCode(SCRIPT);
    }
}
