/*
 * Holds the state of one form-solution request: the numeric command and the mode and flag booleans
 * it implies, the chosen solution (SagID) and record (DataID), and the language, style, wrapper,
 * template and list query loaded for it. A constructor turns the command text into a code, and
 * setCommand turns that code into mode flags. initialize then resolves the table name, status and
 * presentation objects through the ApplicationCache from ServerRessources, using the connection
 * that getConnection opens on demand. The header, footer and stylesheet builders read these flags,
 * and the list helpers pass sorting, paging and filtering to the Query. Status changes are
 * recorded by changeStatus or setInitialStatus and acted on later by finalizeNotificationSession.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.SharedListContainer;
import dk.p2e.blanket.form.handler.Configuration;
import dk.p2e.blanket.form.handler.NotificationBuilder;
import dk.p2e.blanket.form.handler.ParentTable;
import dk.p2e.blanket.form.handler.Query;
import dk.p2e.blanket.form.handler.StatusActionHandler;
import dk.p2e.blanket.form.handler.contentpart.ContentPart;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.form.objects.RemoteDb;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.form.objects.Template;
import dk.p2e.blanket.form.objects.Wrapper;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.template.TemplateFactory;
import dk.p2e.blanket.form.template.TemplateParser;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class Command {

    /**
     * Numeric command code last passed to setCommand. It is compared with the COMMAND_ constants
     * below, for example in getHttpCommand, and is passed to Query.initializeFieldSelection.
     */
    public int COMMAND;
    /**
     * Selected solution; 0 means none, in which case initialize applies Policy defaults instead of
     * resolving a table name.
     */
    public int SagID;
    /**
     * Selected record; when non-zero, both initialize methods read its StatusID from the
     * solution's data table.
     */
    public int DataID = 0;
    /**
     * 0 means no status is known yet; getStatusID then falls back to the solution's initial status
     * unless list mode is on.
     */
    public int StatusID = 0;

    /**
     * sagnavn is the definition's FORMSYSTEMNAME and tablename is that name with
     * DbNames.DATA_PREFIX in front; both stay empty until a non-zero SagID is resolved.
     */
    public String sagnavn = "";
    public String tablename = "";

    /**
     * Per-pass working data; resetTemporaryData replaces all three with fresh empty instances.
     */
    public FieldCollection fields=new FieldCollection();
    public SharedListContainer sharedList = new SharedListContainer();
    public Hashtable sharedObjects = new Hashtable();

    public Hashtable requestParameters = new Hashtable();
    /**
     * Drops the fields, shared list and shared objects of a previous pass. requestParameters,
     * every flag and the list query are kept.
     */
    public void resetTemporaryData(){
        fields=new FieldCollection();
        sharedList = new SharedListContainer();
        sharedObjects = new Hashtable();
    }

    /**
     * Chooses the live or non-live cache, connection and status action handler through
     * ServerRessources and DbConnection.
     */
    public boolean liveMode = true;
    /**
     * Mode flags are raised by setCommand; the item flags describe work on a single record.
     */
    public boolean mainIndex = false;
    public boolean mainDashboard = false;
    public boolean itemMode = false;
    public boolean itemEdit=false;
    public boolean itemSave=false;
    public boolean itemCreate=false;
    public boolean itemResponse=false;
    public boolean itemEditAgain=false;
    public boolean itemExportXML=false;
    public boolean itemExportFile=false;
    public boolean itemBuildTest=false;


    /**
     * List flags. setCommand sets listMode for most overview commands, and listSums, listFind and
     * subsMode for some of them.
     */
    public boolean listMode = false;
    public boolean listViews = false;
    public boolean listSearch = false;
    public int listSearchType = 0;
    public boolean listAllColumns = false;
    public boolean listAllRecords = false;
    public boolean listGetParents = false;
    public boolean listGetChildren = false;
    public boolean listFind = false;
    public boolean listSums = false;
    public boolean listHiddenMode = false;

    public boolean logsMode = false;
    public boolean syncMode = false;
    public boolean calcMode = false;
    public boolean codeMode = false;
    public boolean subsMode = false;
    public boolean defsMode = false;

    /**
     * Output flags read by getHeader, getFooter and getStylesheet. getTemplate, setResponseType
     * and setTemplateAttributes also set several of them when the response is a file.
     */
    public boolean flagInclude=false;
    public boolean flagExport=false;
    public boolean flagNoLinks=false;
    public boolean flagNoMenus=false;
    public boolean flagNoPages=false;
    public boolean flagFileResponse=false;
    public boolean flagFileBinary=false;
    public boolean flagStepping = false;
    public boolean flagSubform = false;
    public boolean flagSkipValidate = false;
    public boolean flagRestSession = false;
    public boolean flagInlineTable = false;
    public boolean flagRedirect=false;
    public boolean flagAjaxMode=false;
    public boolean flagExportSystem=false;
    public boolean flagSearchSession=false;
    public boolean flagUseBootstrap=false;

    public long requestStart = 0;

    /**
     * Builds a command with no solution selected. SagID stays 0, so initialize fills the
     * stylesheet and template with Policy defaults, then loads language, style and wrapper through
     * the cache.
     */
    public Command(boolean isLive){
        liveMode = isLive;
        styleID=Policy.defaultStyleID;
        languageID = Policy.defaultLanguageID;
        initialize();
    }

    /**
     * Sets only SagID and styleID. No command, cache or languageID is set here and initialize is
     * not called, so cache stays null until setCache or initialize runs.
     */
    public Command(int SagID){
        this.SagID = SagID;
        styleID=Policy.defaultStyleID;
    }

    /**
     * Holds the command text when it is not a known command and is longer than five characters;
     * codeMode is set with it.
     */
    public String codeunitName = null;

    /**
     * Known command text plus "Command"; getStylingClasses uses it as a CSS class.
     */
    public String commandClass = "";

    /**
     * Needs language to be loaded. A known command text X gives "XCommand" followed by a space and
     * the language's LocaleName.
     */
    public String getStylingClasses(){
        return commandClass + " " + language.LocaleName;
    }

    /**
     * Translates the command text with CommandTranslator and raises the matching flags. This
     * constructor does not call initialize or setCache.
     */
    public Command(int sagID, int dataID, String command, boolean isLive)  {
        SagID = sagID;
        DataID = dataID;
        liveMode = isLive;

        int CommandID = CommandTranslator.translateCommand(command);

        // Empty text overrides whatever translateCommand returned: it becomes the dashboard when
        // Policy.dashboardMain is set, otherwise the index.
        if(command.isEmpty()) CommandID = Policy.dashboardMain?COMMAND_BOARD:COMMAND_INDEX;
        boolean known = setCommand(CommandID);
        // For an unknown code no mode flag is raised. Texts of five characters or fewer are left
        // with only COMMAND set to the unknown code.
        if(!known){
            if(command.length()>5){
                codeMode = true;
                codeunitName = command;
            }
        }else{
            if(command!=null) commandClass = command + "Command";
        }
        // Edit pages need the validation script; getScriptFooter emits codePageLoaded when this is
        // set.
        if(itemEdit) requireScriptValidation = true;
        // The query is created here only for list modes. initializeFieldSelection, setLimit and
        // setLimitOffset create it on demand, while getSortOrderSQL, getLimitSQL, getPageSize,
        // getPageOffset, setFieldsToDisplay and isFieldDisplayed expect it to exist already.
        if(listMode) listQuery = new Query();
    }

    /**
     * Stores the code and raises the flags it implies; for example COMMAND_SEND sets itemMode,
     * itemEdit and itemResponse. Flags are only set to true and never cleared here, so two calls
     * combine the modes of both codes. A code not listed returns false with COMMAND still updated.
     */
    public boolean setCommand(int CommandID) {
        COMMAND = CommandID;
        switch (COMMAND) {
            case COMMAND_SHOW:
                itemMode=true;
                break;
            case COMMAND_EDIT:
                itemMode=true;
                itemEdit=true;
                break;
            case COMMAND_SEND:
                itemMode=true;
                itemEdit=true;
                itemResponse=true;
                break;
            case COMMAND_NEW:
                itemMode=true;
                itemEdit=true;
                itemCreate=true;
                break;
            case COMMAND_SAVE:
                itemMode=true;
                // flagNoLinks makes getHeader and getFooter use the plain default HTML page
                // instead of the wrapper.
                itemSave=true;
                flagNoLinks=true;
                break;
            case COMMAND_EXPORT:
                itemMode=true;
                itemExportFile=true;
                break;
            case COMMAND_LIST:
                listMode=true;
                break;
            case COMMAND_SUMS:
                listMode=true;
                listSums=true;
                break;
            case COMMAND_XTAB:
                listMode=true;
                break;
            case COMMAND_STAT:
                listMode=true;
                break;
            case COMMAND_TIME:
                logsMode=true;
                break;
            case COMMAND_HEAT:
                listMode=true;
                break;
            case COMMAND_DIST:
                listMode=true;
                break;
            case COMMAND_TIFF:
                logsMode=true;
                break;
            case COMMAND_FILE:
                // FILE, NAME, TASK and MAIL are list views that also set subsMode.
                listMode=true;
                subsMode=true;
                break;
            case COMMAND_NAME:
                listMode=true;
                subsMode=true;
                break;
            case COMMAND_TASK:
                listMode=true;
                subsMode=true;
                break;
            case COMMAND_MAIL:
                listMode=true;
                subsMode=true;
                break;
            case COMMAND_FIND:
                listMode=true;
                listFind=true;
                break;
            case COMMAND_LOG_ACCESS:
                logsMode=true;
                break;
            case COMMAND_LOG_MEASURE:
                logsMode=true;
                break;
            case COMMAND_LOG_STATUS:
                logsMode=true;
                break;
            case COMMAND_LOG_REVISION:
                logsMode=true;
                break;
            case COMMAND_LOG_TIMELINE:
                logsMode=true;
                break;
            case COMMAND_SYNC:
                syncMode=true;
                break;
            case COMMAND_CALC:
                calcMode=true;
                break;
            case COMMAND_BUILDTEST:
                itemMode=true;
                itemBuildTest=true;
                break;
            case COMMAND_XSD:
                defsMode=true;
                break;
            case COMMAND_WADL:
                defsMode=true;
                break;
            case COMMAND_CALM:
                listMode=true;
                break;
            case COMMAND_GANT:
                listMode=true;
                break;
            case COMMAND_MAPS:
                listMode=true;
                break;
            case COMMAND_GRID:
                listMode=true;
                break;
            case COMMAND_OPEN:
                logsMode=true;
                break;
            case COMMAND_STAV:
                listMode=true;
                break;
            case COMMAND_STAS:
                listMode=true;
                break;
            case COMMAND_STAA:
                listMode=true;
                break;
            case COMMAND_STAP:
                listMode=true;
                break;
            case COMMAND_STAC:
                listMode=true;
                break;
            case COMMAND_STAF:
                listMode=true;
                break;
            case COMMAND_STAR:
                listMode=true;
                break;
            case COMMAND_INDEX:
                mainIndex=true;
                break;
            case COMMAND_BOARD:
                mainDashboard=true;
                break;
            // Reached by COMMAND_EMPTY (0) and any unlisted code.
            default:
                return false;
        }
        return true;
    }

    /**
     * Creates the cache once if it is missing. With a solution set it resolves the name and table;
     * without one it fills zero IDs with Policy defaults. It then reads the record status and
     * loads language, style and wrapper, and loadLanguage and loadStyle consult the definition
     * through the cache set up above.
     */
    public void initialize() {
        if(cache==null)setCache();
        if(SagID!=0){
            sagnavn=getSagnavn(SagID);
            tablename= DbNames.DATA_PREFIX+sagnavn;
        }else{

            if(stylesheetID==0)stylesheetID=Policy.defaultStylesheetID;
            if(languageID==0) languageID = Policy.defaultLanguageID;
            if(templateID==0)templateID=Policy.defaultTemplateID;
            if(styleID==0)styleID=Policy.defaultStyleID;
        }
        // Uses tablename, which stays empty when SagID is 0.
        if(DataID!=0) StatusID = DbConnection.getStatusID(getConnection(), tablename, DataID);
        loadLanguage();
        loadStyle();
        loadWrapper();
    }
    /**
     * Points an existing command at another solution or record and reloads only what changed.
     * Language, style and wrapper are not reloaded, and StatusID is kept when only SagID changes.
     */
    public void initialize(int newSagID, int newDataID) {
        if(SagID!=newSagID){
            SagID=newSagID;
            sagnavn=getSagnavn(SagID);
            tablename= DbNames.DATA_PREFIX+sagnavn;
        }
        if(DataID!=newDataID){
            DataID=newDataID;
            StatusID = DbConnection.getStatusID(getConnection(), tablename, DataID);
        }
    }

    private String getSagnavn(int SagID) {
       return getDefinition(SagID).FORMSYSTEMNAME;
    }
    public String getTablename(int SagID) {
        return DbNames.DATA_PREFIX+getSagnavn(SagID);
    }

    /**
     * A known StatusID wins. Without one, lists get 0 and other modes get the solution's
     * INITIALSTATUSID; for example a new record opened for editing with StatusID 0 gets the
     * initial status.
     */
    public int getStatusID(){
        if(StatusID>0) return StatusID;
        if(listMode) return 0;
        return getDefinition().INITIALSTATUSID;
    }

    /**
     * Reads the field named "Revision" from the current fields; if that field is absent the result
     * is 0.
     */
    public int getItemRevision(){
        Field revision = fields.getElementByFieldName("Revision");
        if(revision!=null) return Parser.getInteger(revision.FieldValue);
        return 0;
    }

    /**
     * A revision of 0 or below counts as new, which includes the case where no Revision field is
     * loaded.
     */
    public boolean isItemNew(){
        return getItemRevision()<=0;
    }

    public int listRowNumber=0;

    public int createParentDataID=0;
    /**
     * Parses the text with Parser.getInteger.
     */
    public void setParentDataID(String parentDataID){createParentDataID=Parser.getInteger(parentDataID);}

    public int parentDataID = 0;

    /**
     * ParentTable objects per parent SagID (autoboxed key). Each is built on first request and
     * reused for the rest of this command's life.
     */
    private Hashtable linkedTables = new Hashtable();
    public ParentTable getLinkedTable(int parentSagID){
        if(!linkedTables.containsKey(parentSagID)){
            ParentTable parentTable = new ParentTable(this, parentSagID);
            linkedTables.put(parentSagID, parentTable);
        }
        return (ParentTable)linkedTables.get(parentSagID);
    }

    /**
     * Created lazily by getSharedContent. It collects the script functions, onChange and onLoad
     * code that getScriptFooter writes out.
     */
    SharedContent sharedContent=null;

    public ApplicationCache cache;

    public SharedContent getSharedContent(){
        if(sharedContent==null) sharedContent=new SharedContent();
        return sharedContent;
    }

    /**
     * Clears only an existing instance and never creates one.
     */
    public void clearSharedContent(){
        if(sharedContent!=null) getSharedContent().clear();
    }

    public void setCache(){
        cache = ServerRessources.getCache(liveMode);
    }

    /**
     * The definition lookups need cache to be set first, by setCache or initialize.
     */
    public Definition getDefinition() {
        return cache.getDefinition(SagID, getConnection());
    }

    public Definition getDefinition(int SagID) {
        return cache.getDefinition(SagID, getConnection());
    }

    public Definition getDefinition(String formSystemName) {
        return cache.getDefinitionByName(formSystemName, getConnection());
    }
    /**
     * Uses the current SagID and StatusID.
     */
    public Status getStatus() {
        return cache.getStatus(SagID, StatusID, getConnection());
    }
    /**
     * Finding the next status by name is left to the current Status object.
     */
    public Status getStatusNextByName(String name){
        return getStatus().getNextStatusByName(name, this);
    }
    public Status getStatus(int StatusID) {
        return cache.getStatus(SagID, StatusID, getConnection());
    }
    public String getStatusStyle() {
        return cache.getStatusStyle(SagID, getConnection());
    }
    /**
     * The filter depends on listHiddenMode; getWhereList appends it to the list WHERE clause.
     */
    public String getStatusFilter() {
        return cache.getStatusFilter(SagID, listHiddenMode, getConnection());
    }
    public Status getStatus(int SagID, int StatusID) {
        return cache.getStatus(SagID, StatusID, getConnection());
    }
    /**
     * Side effect: marks the page-select script as required.
     */
    public PageSelector getPageSelector(int SagID) {
        requireScriptPageSelect=true;
        return cache.getPageSelector(SagID, getConnection());
    }

    public String getStylesheet(int StyleID) {
        return cache.getStyleSheet(StyleID, getConnection());
    }

    /**
     * Reads solution configuration when SagID is positive, otherwise system configuration. This
     * overload reads only the definition's loaded values and has no default fallback.
     */
    public String getConfigurationValue(String name) {
        return (SagID>0)?getDefinition(SagID).getConfigutation(name):getSystemConfigurationValue(name);
    }
    /**
     * Same split as above, but both paths take a default value.
     */
    public String getConfigurationValue(String name, String defaultValue) {
        return (SagID>0)?getConfigurationValue(SagID, name, defaultValue):getSystemConfigurationValue(name, defaultValue);
    }
    /**
     * The boolean default becomes "true" or "false", goes through the string lookup, and is parsed
     * back with Parser.getBoolean.
     */
    public boolean getConfigurationValue(String name, boolean defaultValueBoolean) {
        String defaultValue = defaultValueBoolean?"true":"false";
        return Parser.getBoolean(getConfigurationValue(name, defaultValue));
    }
    /**
     * The default is turned into text, for example 25 becomes "25", and the result is parsed with
     * Parser.getInteger.
     */
    public int getConfigurationValue(String name, int defaultValueInteger) {
        String defaultValue = "" + defaultValueInteger;
        return Parser.getInteger(getConfigurationValue(name, defaultValue));
    }

    /**
     * Uses the definition's loaded value first. Only when that is null does it ask the definition
     * again with the default and a connection.
     */
    public String getConfigurationValue(int SagID, String name, String defaultValue) {
        String result = getDefinition(SagID).getConfigutation(name);
        if(result==null) return getDefinition(SagID).getConfiguration(name, defaultValue, getConnection());
        return result;
    }
    /**
     * cache.isLive picks which configuration set is read.
     */
    public String getSystemConfigurationValue(String name){
        return Configuration.getConfigurationValue(cache.isLive, name, getConnection());
    }
    public String getSystemConfigurationValue(String name, String defaultValue) {
        return Configuration.getConfigurationValue(cache.isLive, name, defaultValue, getConnection());
    }

    public RemoteDb getRemoteDb(int RemoteDbID) {
        return cache.getRemoteDb(RemoteDbID, getConnection());
    }
    public String getQuickSearchLinkList(int SagID) {
        return cache.getQuickSearchLinkList(SagID, getConnection(), style, language);
    }

    /**
     * Returns an empty string when StatusID is 0 or the cache has no matching status.
     */
    public String getStatusInstructions() {
        String result = "";
        if(StatusID>0){
            Status status = cache.getStatus(SagID, StatusID, getConnection());
            if(status!=null){
                return status.instructions;
            }
        }
        return result;
    }

    /**
     * Same fallback as getStatusInstructions, but returns the status's custom codes.
     */
    public String getStatusCustomCodes() {
        String result = "";
        if(StatusID>0){
            Status status = cache.getStatus(SagID, StatusID, getConnection());
            if(status!=null){
                return status.getCustomCodes();
            }
        }
        return result;
    }

    /**
     * Same fallback again, but returns the custom event.
     */
    public String getStatusCustomEvent() {
        String result = "";
        if(StatusID>0){
            Status status = cache.getStatus(SagID, StatusID, getConnection());
            if(status!=null){
                return status.getCustomEvent();
            }
        }
        return result;
    }

    /**
     * Script requirements. Rendering code raises them, and getScriptFooter and getStylesheet read
     * them. Tooltip, dragable item and window helper start as true.
     */
    public boolean requireScriptValidation=false;
    public boolean requireScriptDatePicker=false;
    public boolean requireScriptTimePicker=false;
    public boolean requireScriptPageSelect=false;
    public boolean requireScriptAjaxLookup=false;
    public boolean requireScriptRichEditor=false;
    public boolean requireScriptUploadHelp=false;
    public boolean requireScriptTableHandler=false;
    public boolean requireScriptTooltip=true;
    public boolean requireScriptDragableItem=true;
    public boolean requireScriptQuickSearch=false;
    public boolean requireScriptWindowHelper=true;
    public boolean requireScriptLargeButtons=false;

    /**
     * Restores the starting values listed above. requireScriptLargeButtons is not touched.
     */
    public void requireScriptReset(){
        requireScriptValidation=false;
        requireScriptDatePicker=false;
        requireScriptTimePicker=false;
        requireScriptPageSelect=false;
        requireScriptAjaxLookup=false;
        requireScriptRichEditor=false;
        requireScriptUploadHelp=false;
        requireScriptTableHandler=false;
        requireScriptTooltip=true;
        requireScriptDragableItem=true;
        requireScriptQuickSearch=false;
        requireScriptWindowHelper=true;
    }

    /**
     * The wrapper is an empty placeholder until loadWrapper fetches the one for WrapperID.
     */
    int WrapperID = Policy.defaultWrapperID;
    Wrapper wrapper = new Wrapper();

    public void setWrapperID(int ID){
        this.WrapperID = ID;
    }

    /**
     * Applies the parsed text only while the current WrapperID is positive; when it is 0 the call
     * has no effect.
     */
    public void setWrapperID(String ID){
        if(WrapperID>0) this.WrapperID = Parser.getInteger(ID);
    }

    public int getWrapperID(){
        return WrapperID;
    }

    /**
     * Extra header parts. getHeaderWrapper appends each part's render() output after the wrapper
     * header, and getHeaderDefault appends renderNoLinks() instead.
     */
    public Vector<ContentPart> contentHeader = new Vector<ContentPart>();

    public Style style;

    /**
     * Checked in order: include mode gives only the stylesheet (if HTML), ajax gives nothing, and
     * HTML templates give the default or wrapper header. Non-HTML responses give an empty string.
     * For example a save command with an HTML template gets getHeaderDefault, because setCommand
     * set flagNoLinks.
     */
    public String getHeader(){
        if(flagInclude) return (templateHtml)?getStylesheet():"";
        if(flagAjaxMode) return "";
        if(templateHtml) return (flagNoLinks)?getHeaderDefault():getHeaderWrapper();
        return "";
    }

    /**
     * Needs language and wrapper loaded; the wrapper wraps the page title and stylesheet block.
     */
    private String getHeaderWrapper(){
        StringBuilder s=new StringBuilder();
        s.append(wrapper.getHeader(language.PageHeader, getStylesheet()));
        for(int i=0;i<contentHeader.size();i++){
            s.append(contentHeader.get(i).render());
        }
        return s.toString();
    }

    /**
     * Minimal standalone document built from Policy values. The stylesheet is left out when
     * exporting.
     */
    public String getHeaderDefault(){
        StringBuilder s=new StringBuilder();
        s.append(Policy.defaultHtmlDoctype);
        s.append("\n<html ");
        s.append(Policy.defaultHtmlVersion);
        s.append(">\n<head>");
        s.append("\n<title>"+Policy.applicationDisplayName+"</title>");
        s.append("\n<meta http-equiv=\"Content-Type\" content=\""+Policy.defaultHtmlEncoding+"\"/>");
        if(!flagExport)s.append(getStylesheet());
        s.append("\n</head>\n<body>");
        for(int i=0;i<contentHeader.size();i++){
            s.append(contentHeader.get(i).renderNoLinks());
        }
        return s.toString();
    }


    /**
     * Mirrors getHeader: include mode adds nothing, and ajax mode adds only the collected scripts
     * without any closing markup.
     */
    public String getFooter(){
        if(flagInclude) return "";
        if(flagAjaxMode) return getScriptFooter();
        if(templateHtml) return (flagNoLinks)?getFooterDefault():getFooterWrapper();
        return "";
    }

    private String getFooterWrapper(){
        return getScriptFooter()+wrapper.getFooter(language.PageFooter);
    }

    /**
     * Writes scripts in a fixed order: tooltip, validation, shared functions, onChange, onLoad.
     * getSharedContent creates the shared content if it is missing.
     */
    private String getScriptFooter(){
        StringBuilder finalScripts = new StringBuilder();
        if(requireScriptTooltip) finalScripts.append(ScriptElements.tooltipBuilder(language.TooltipFileLocation));
        if(requireScriptValidation) finalScripts.append(ScriptElements.codePageLoaded());
        if(getSharedContent().hasFunction()) finalScripts.append(getSharedContent().getFunction());
        if(getSharedContent().hasOnChange()) finalScripts.append(getSharedContent().getOnChange());
        if(getSharedContent().hasOnLoad()) finalScripts.append(getSharedContent().getOnLoad());
        return finalScripts.toString();
    }

    /**
     * Closes the body and html elements opened by getHeaderDefault.
     */
    public String getFooterDefault(){
        return "\n</body>\n</html>";
    }

    public String getNewLine(){
        if(templateHtml) return "<br/>";
        return "\n";
    }

    /**
     * Replaces the placeholder wrapper with the cached one for the current WrapperID.
     */
    public void loadWrapper(){
        wrapper = cache.getWrapperID(WrapperID, getConnection());
    }

    /**
     * 0 means not chosen; loadStyle then takes the solution's DEFAULTSTYLE. setStyleName resolves
     * a style name to its ID through the cache.
     */
    private int styleID=0;
    public void setStyleName(String name){
        styleID = cache.getStyleID(name, getConnection());
    }

    public void loadStyle(){
        if(styleID==0){
            styleID = getDefinition(SagID).DEFAULTSTYLE;
        }
        style = cache.getStyle(styleID, getConnection());
    }

    public String listRowClassName="";

    /**
     * Set by loadLanguage. Header, footer and number formatting read it.
     */
    public Language language;

    private int languageID=0;

    public boolean useI18N = false;
    public int getLanguageID(){return languageID;}

    /**
     * Reloads at once, so with a solution set the definition is consulted again.
     */
    public void setLanguageID(int id){
        this.languageID = id;
        loadLanguage();
    }

    public void setLanguageFromLocale(String locale) {
        setLanguageID(cache.getLanguageFromLocale(locale, getConnection()));
    }

    /**
     * When Policy.languageUseI18N is on and the solution has DOTRANSLATION, the requested language
     * is kept, and useI18N is set if it differs from the solution language (or from the default
     * when the solution has none). Otherwise a non-zero solution language replaces the request.
     * Example: requested 2, solution 1: with translation on, language 2 loads with useI18N true;
     * with it off, language 1 loads. useI18N is never set back to false here.
     */
    public void loadLanguage(){
        if(languageID==0) languageID = Policy.defaultLanguageID;
        if(SagID!=0){
            int solutionLanguageID = getDefinition().DEFAULTLANGUAGE;
            if(Policy.languageUseI18N && getDefinition().DOTRANSLATION){
                if(solutionLanguageID!=0 && languageID!=solutionLanguageID) useI18N = true; //Page in solutionLanguage
                if(solutionLanguageID==0 && languageID!=Policy.defaultLanguageID) useI18N = true; //Page in defaultLangugage
            }else{
                if(solutionLanguageID!=0) languageID = solutionLanguageID; //Page in solutionLanguage
            }
        }
        language = cache.getLanguage(languageID, getConnection());
    }

    /**
     * 0 means not chosen; getStylesheetID fills it on first use.
     */
    int stylesheetID=0;
    public void setStylesheetID(int id){this.stylesheetID = id;}

    /**
     * Builds the style block: optional library imports, then bootstrap or the basic sheet, the
     * print-list sheet for lists, then the solution stylesheet. That sheet is inlined in include
     * mode or when Policy.DoLinkedCSS is off, so included fragments carry their own CSS. With
     * bootstrap it is added only if Policy.bootstrapUseStylesheets is set.
     */
    public String getStylesheet(){
        // Called for its side effect of filling stylesheetID before it is used below.
        getStylesheetID();
        StringBuilder s=new StringBuilder();
        if(Policy.cssStylesheetJQuery) s.append(ElementContent.getStyleImportJQuery());
        if(requireScriptUploadHelp) s.append(ElementContent.getStyleImportUploadProgress());
        if(Policy.cssStylesheetFontAwesome) s.append(ElementContent.getStyleImportFontAwesome());
        if(flagUseBootstrap){
            if(Policy.bootstrapCssStylesheetBasic) s.append(ElementContent.getStyleBootstrap());
        }else{
            if(Policy.cssStylesheetBasic) s.append(ElementContent.getStyleImportBasic());
        }
        if(listMode) s.append(ElementContent.getStylePrintList());
        if(!flagUseBootstrap || Policy.bootstrapUseStylesheets){
            if(!flagInclude && Policy.DoLinkedCSS){
                s.append(ElementContent.getStylesheetHeaderLink(stylesheetID)).append("\n");
            }else{
                s.append(ElementContent.getStylesheetInline(getStylesheet(stylesheetID))).append("\n");
            }
        }
        return s.toString();
    }

    /**
     * Order of choice: an explicit ID, then the solution's DEFAULTSTYLESHEET, then the Policy
     * default. The result is stored, so later calls skip the lookup.
     */
    public int getStylesheetID(){
        if(stylesheetID==0){
            stylesheetID = getDefinition(SagID).DEFAULTSTYLESHEET;
            if(stylesheetID==0) stylesheetID=Policy.defaultStylesheetID;
        }
        return stylesheetID;
    }

    /**
     * templateHtml stays true until a file response is chosen. templateParser is built once by
     * getTemplate.
     */
    private int templateID=0;
    public boolean templateHtml=true;
    public TemplateParser templateParser=null;

    public void setTemplateName(String name){
        this.setTemplateID(cache.getTemplateID(SagID, name, getConnection()));
    }

    public void setTemplateID(int TemplateID){
        this.templateID = TemplateID;
    }
    public boolean hasTemplateID(){
        return templateID>0;
    }

    /**
     * The first call builds the parser and copies its response type and extension; for a file
     * template it turns off editing, links and HTML and sets export. Later calls return the same
     * parser even if templateID has changed since.
     */
    public TemplateParser getTemplate(){
        getTemplateID();
        if(templateParser==null){
            Template template = cache.getTemplate(templateID, getConnection());
            templateParser = TemplateFactory.getTemplateParser(template);
            flagFileResponse = templateParser.isFileResponse;
            responseMimeType = templateParser.responseType;
            responseFileExtension = templateParser.filenameExtension;
            if(flagFileResponse){
                itemEdit=false;
                flagNoLinks=true;
                flagExport = true;
                templateHtml = false;
            }
        }
        return templateParser;
    }

    /**
     * Same order of choice as getStylesheetID: explicit, solution default, Policy default.
     */
    public int getTemplateID(){
        if(templateID==0){
            templateID = getDefinition(SagID).DEFAULTTEMPLATE;
            if(templateID==0) templateID=Policy.defaultTemplateID;
        }
        return templateID;
    }

    /**
     * Marks a file export. The extension is the last dot-separated part of fileRef, for example
     * "report.v2.docx" gives "docx"; a name without a dot gives the whole name. Any exception,
     * such as from a null fileRef, falls back to the Word MIME type and "docx".
     */
    public void setTemplateAttributes(AbstractTemplate exportTemplate, String fileRef){
        flagExport = true;
        itemExportFile = true;
        this.flagFileResponse = true;
        this.flagFileBinary = exportTemplate.isGeneratedFile();

        try{
            this.responseMimeType = exportTemplate.getMimeType();
            String[] filenameExt = fileRef.split("\\.");
            this.responseFileExtension = filenameExt[filenameExt.length-1];
        }catch (Exception e){
            this.responseMimeType = "application/msword"; // word for all types
            this.responseFileExtension = "docx";
        }

    }

    /**
     * Defaults for HTML responses until a template or format changes them.
     */
    public String responseMimeType = Policy.defaultHtmlEncoding;
    public String responseFileExtension = "htm";

    public String getResponseType(){
        return responseMimeType;
    }
    public boolean getIsFileResponse(){
        return flagFileResponse;
    }
    public String getFilenameExtension(){
        return responseFileExtension;
    }
    /**
     * Empty names are ignored. The format table is searched only for rows with AllowFakeMime=1 and
     * the given extension, with the name passed as a bound parameter. No match changes nothing; a
     * match switches to a bare file response, and "xml" also sets itemExportXML.
     */
    public void setResponseType(String formatName){
        if(formatName.equals("")) return;
        String mimeType = DbConnection.dLookupSafe("MimeType", DbNames.FORMAT, "AllowFakeMime=1 AND FileExtension=?", formatName, getConnection());
        if(mimeType!=null){
            responseMimeType = mimeType;
            responseFileExtension = formatName;
            flagNoLinks = true;
            flagExport = true;
            templateHtml = false;
            flagFileResponse=true;
            if(formatName.equals("xml")){
                itemExportXML=true;
                responseFileExtension = "xml";
            }
        }
    }
    /**
     * True only when the extension equals the spreadsheet format name.
     */
    public boolean isResponseSpreadsheet(){
        return responseFileExtension.equals(HttpNames.FORMAT_SPREADSHEET);
    }
    /**
     * Reuses itemExportXML so number formatting drops locale separators. Unlike setResponseType,
     * it leaves the MIME type, templateHtml and flagFileResponse unchanged.
     */
    public void setResponseTypeCSV(){
        flagNoLinks = true;
        flagExport = true;
        itemExportXML=true;
    }

    /**
     * XML and CSV output never use a comma, spreadsheets always do, otherwise the language
     * decides. With no language loaded the answer is true.
     */
    public boolean useKommaDecimalSeperator(){
        if(itemExportXML) return false;
        if(isResponseSpreadsheet()) return true;
        if(language!=null) return language.LocaleKommaSeperator;
        return true;
    }
    /**
     * XML and CSV output always turn thousand separators off; otherwise the caller's preference is
     * kept.
     */
    public boolean useThousandSeperator(boolean defaultPreference){
        if(itemExportXML) return false;
        return defaultPreference;
    }

    /**
     * Reads messages from the cached interface looked up by name.
     */
    public String getInterfaceSuccesMessage(String interfaceName) {
        return cache.getInterface(interfaceName, getConnection()).messageSucces;
    }

    public String getInterfaceFailedMessage(String interfaceName) {
        return cache.getInterface(interfaceName, getConnection()).messageFailed;
    }


    private int saveToFieldID=0;
    public void setSaveToFieldID(String ID){saveToFieldID=Parser.getInteger(ID);}
    public int getSaveToFieldID(){return saveToFieldID;}
    public Connection conn;

    /**
     * Runs the SQL text as given after logging it. The statement is closed on success and on
     * failure, and any exception is rethrown after closing.
     */
    public void execute(String sql) throws Exception{
        Statement st = getConnection().createStatement();
        try{
            Systemout.printsql(sql);
            st.execute(sql);
            DbClose.close(st);
        }catch (Exception e){
            DbClose.close(st);
            throw e;
        }
    }

    /**
     * Opens a connection on first use and reopens it when isClosed reports true. If isClosed
     * itself throws, the current connection is returned unchanged.
     */
    public Connection getConnection() {
        if(conn == null){
            conn = DbConnection.getConnection(liveMode);
            return conn;
        }else{
            try {
                if(conn.isClosed()){
                    System.out.println("Connection was closed, now reopening.");
                    conn = DbConnection.getConnection(liveMode);
                    return conn;
                }

            } catch (Exception ignored){ }

            return conn;
        }
    }

    /**
     * Clears conn only when close succeeds. If conn is null, the exception is caught and printed.
     */
    public void closeConnection(){
        try{
            conn.close();
            conn = null;
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 0 means no status. changeStatus or setInitialStatus fill these, and
     * finalizeNotificationSession acts on them.
     */
    private int oldStatusID=0;
    private int newStatusID=0;
    private NotificationBuilder notifySession;
    public Query listQuery;
    public Query subtableQuery;

    public void changeStatus(int fromStatusID, int toStatusID){
        oldStatusID=fromStatusID;
        newStatusID=toStatusID;
    }

    public void setInitialStatus(int toStatusID){
        newStatusID=toStatusID;
    }
    public int getNewStatus(){
        return newStatusID;
    }
    /**
     * Built on first use with the SagID and DataID of that moment; later changes to them do not
     * reach the builder.
     */
    public NotificationBuilder getNotificationSession(){
        if (notifySession==null)notifySession= new NotificationBuilder(SagID,DataID,getConnection());
        return notifySession;
    }
    /**
     * Leave actions run only when a positive old status differs from the new one. Enter actions
     * run for any positive new status, so setInitialStatus triggers enter actions only.
     */
    private void handleNewStatusActions() {
        StatusActionHandler statusActionHandler = ServerRessources.getStatusActionHandler(liveMode);
        if(oldStatusID>0 && oldStatusID!=newStatusID){
            statusActionHandler.handleActionsLeave(oldStatusID, this);
        }
        if(newStatusID>0){
            statusActionHandler.handleActionsEnter(newStatusID, this);
        }
    }
    /**
     * Example: changeStatus(3,5) runs leave actions for 3, enter actions for 5, and adds a "Status
     * changed" alert; setInitialStatus(5) runs only enter actions and adds no alert. Notifications
     * are saved only if a builder exists, either created earlier or by the alert.
     */
    public void finalizeNotificationSession(String itemResume){
        if(newStatusID>0){
            handleNewStatusActions();
            if(oldStatusID>0){
                getNotificationSession().addNotificationFlagAlerts("Status changed");
            }
        }
        if(notifySession!=null)notifySession.saveNotifications(itemResume);
    }

    public Query getListQuery(){
        return listQuery;
    }

    /**
     * Creates the query if needed and lets it choose fields for the current command code.
     */
    public void initializeFieldSelection() {
        if(listQuery==null) listQuery = new Query();
        listQuery.initializeFieldSelection(COMMAND);
    }

    public boolean isListQueryActive(){
        if(listQuery==null) return false;
        return listQuery.displayFields();
    }

    /**
     * Trims the list before passing it on; listQuery must already exist.
     */
    public void setFieldsToDisplay(String fieldList){
        listQuery.setDisplayFields(fieldList.trim());
    }

    public boolean isFieldDisplayed(String name){
        return listQuery.displayFieldListContains(name);
    }

    /**
     * Without a query this returns an empty string; getQueryLength likewise returns 0.
     */
    public String getQueryParts(){
        return (listQuery!=null)?listQuery.getListOfParts(this):"";
    }

    public int getQueryLength(){
        return (listQuery!=null)?listQuery.getQueryParts().size():0;
    }

    /**
     * Pending sort and grouping requests. null means no request, an empty name means switch off,
     * and a field name means sort or group by that field.
     */
    boolean sortOrderDescending = false;
    String sortOrderChange;
    boolean groupOrderDescending = false;
    String groupOrderChange;

    public void setSortOrder(String fieldName, boolean isDescending){
        sortOrderChange = fieldName;
        sortOrderDescending = isDescending;
    }
    /**
     * Applies the solution's default list sort only when no sort was requested and the query is
     * not already sorting.
     */
    public void setSortOrderListDefault(){
        if(listQuery==null) return;
        if(Parser.isEmpty(sortOrderChange) && !listQuery.isSortingActive()){
            if(getDefinition().hasSortList){
                sortOrderDescending = getDefinition().SortListReverse;
                sortOrderChange = getDefinition().SortListField;
            }
        }
    }

    /**
     * Command codes are not contiguous. 0 means empty, 100 and 101 are the main pages, and the
     * other codes are grouped in tens by kind.
     */
    public static final int COMMAND_EMPTY=0;

    public static final int COMMAND_INDEX=100;
    public static final int COMMAND_BOARD=101;

    public static final int COMMAND_SHOW=1;
    public static final int COMMAND_EDIT=2;
    public static final int COMMAND_SEND=3;
    public static final int COMMAND_NEW=4;
    public static final int COMMAND_SAVE=5;
    public static final int COMMAND_EXPORT=6;

    public static final int COMMAND_LIST=10;
    public static final int COMMAND_SUMS=11;
    public static final int COMMAND_STAT=12;
    public static final int COMMAND_XTAB=13;
    public static final int COMMAND_TIME=14;
    public static final int COMMAND_HEAT=15;
    public static final int COMMAND_DIST=16;
    public static final int COMMAND_TIFF=17;
    public static final int COMMAND_CALM=90;
    public static final int COMMAND_GANT=91;
    public static final int COMMAND_MAPS=92;
    public static final int COMMAND_GRID=93;
    public static final int COMMAND_OPEN=114;

    public static final int COMMAND_STAV=80;
    public static final int COMMAND_STAS=81;
    public static final int COMMAND_STAA=82;
    public static final int COMMAND_STAP=83;
    public static final int COMMAND_STAC=84;
    public static final int COMMAND_STAF=85;
    public static final int COMMAND_STAR=86;

    public static final int COMMAND_FILE=20;
    public static final int COMMAND_NAME=21;
    public static final int COMMAND_TASK=22;
    public static final int COMMAND_MAIL=23;

    public static final int COMMAND_FIND=30;

    public static final int COMMAND_LOG_ACCESS=40;
    public static final int COMMAND_LOG_MEASURE=41;
    public static final int COMMAND_LOG_STATUS=42;
    public static final int COMMAND_LOG_REVISION=43;
    public static final int COMMAND_LOG_TIMELINE=44;

    public static final int COMMAND_SYNC=50;
    public static final int COMMAND_CALC=51;

    public static final int COMMAND_BUILDTEST=60;

    public static final int COMMAND_XSD=70;
    public static final int COMMAND_WADL=71;

    public void setGrouping(String fieldName, boolean isDescending){
        groupOrderChange = fieldName;
        groupOrderDescending = isDescending;
    }

    /**
     * Sets the direction first. A pending empty sort or group name switches that part off; a
     * matching field name is replaced by the field's sorting SQL and passed to the query. With
     * neither active, the default sorting is returned using the solution's reverse flag. Otherwise
     * a sort or group on a field not shown in lists (isInLists false) is dropped before building
     * the SQL for tablename.
     */
    public String getSortOrderSQL(){
        listQuery.setSortOrderDircetion(sortOrderDescending);
        if(sortOrderChange!=null){
            if(sortOrderChange.equals("")) listQuery.setSortOff();
            Field sortBy = fields.getElementByFieldName(sortOrderChange);
            if(sortBy!=null){
                String sortCommand = sortOrderChange;
                // After a match, sortOrderChange holds the field's sorting SQL rather than its
                // name.
                sortOrderChange = sortBy.getSortingSQL();
                listQuery.setSortOrder(sortCommand, sortOrderChange, sortBy.getDisplayName(), sortOrderDescending);
            }
        }
        if(groupOrderChange!=null){
            if(groupOrderChange.equals("")){
                listQuery.setGroupingOff();
            }
            Field groupBy = fields.getElementByFieldName(groupOrderChange);
            if(groupBy!=null){
                String groupCommand = groupOrderChange;
                groupOrderChange = groupBy.getSortingSQL();
                listQuery.setGroupingOrder(groupCommand, groupOrderChange, groupBy.getDisplayName(), groupOrderDescending);
            }
        }
        if(!listQuery.getSortActive() && !listQuery.getGroupingActive()){
            sortOrderDescending = getDefinition().SortListReverse;
            listQuery.setSortOrderDircetion(sortOrderDescending);
            return listQuery.getDefaultSorting();
        }
        if(listQuery.getSortActive()){
            Field sortBy = fields.getElementByFieldName(listQuery.getSortFieldnameSystem());
            if(sortBy!=null && !sortBy.isInLists) {
                listQuery.setSortOff();
            }
        }
        if(listQuery.getGroupingActive()){
            Field groupBy = fields.getElementByFieldName(listQuery.getGroupingFieldnameSystem());
            if(groupBy!=null && !groupBy.isInLists){
                listQuery.setGroupingOff();
            }
        }

        return listQuery.getSortOrderSQL(tablename);
    }

    /**
     * Both paging setters parse the text with Parser.getInteger and create the query if it is
     * missing.
     */
    public void setLimitOffset(String number){
        if(listQuery==null) listQuery=new Query();
        listQuery.setPageOffset(Parser.getInteger(number));
    }

    public void setLimit(String number){
        if(listQuery==null) listQuery=new Query();
        listQuery.setPageSize(Parser.getInteger(number));
    }

    public String getLimitSQL(){
        return listQuery.getLimitSQL();
    }

    public int getPageSize(){
        return listQuery.getPageSize();
    }

    public int getPageOffset(){
        return listQuery.getPageOffset();
    }

    /**
     * Escapes & as &amp; when Policy.renderLinksCompliant is set; for example "a=1&b=2" becomes
     * "a=1&amp;b=2".
     */
    public String getLinkParameters(){
        if(listQuery!=null){
            String urlParameters = listQuery.getLinkParameters();
            if(Policy.renderLinksCompliant) urlParameters = urlParameters.replaceAll("&", "&amp;");
            return ElementCommand.getListWithParameters(this, urlParameters);
        }
        return "";
    }

    /**
     * Only the heat command has its own HTTP name; every other code maps to the list command.
     */
    public String getHttpCommand(){
        String command= HttpNames.COMMAND_LIST;
        switch(COMMAND){
            case COMMAND_HEAT:
                command=HttpNames.COMMAND_HEAT;
                break;
        }
        return command;
    }

    /**
     * Appends the status filter after the query's clause, qualified by tablename, for example "
     * AND " + tablename + "." + filter. With no query and a non-empty filter, the result starts
     * with " AND".
     */
    public String getWhereList(){
        StringBuilder where = new StringBuilder();
        if(listQuery!=null) where.append(listQuery.getWhereClause());
        String statusFilter = getStatusFilter();
        if(!statusFilter.isEmpty()) where.append(" AND "+tablename+"."+statusFilter);
        return where.toString();
    }


}
