/*
 * Sits in front of the database as a shared cache for form definitions, statuses, templates,
 * styles, stylesheets, languages, lookup lists, sections, user groups and similar objects. Most
 * getters build a key from their arguments and return the stored object when the key is present
 * and both Policy.cacheActive and this instance's isLive are true. Otherwise they load through a
 * handler, factory or constructor and store the result under the same two conditions, usually only
 * when it is non-null. Every map is a static Hashtable, so all instances share one set of entries.
 * clearCache empties the maps for one numeric id, and clearCacheAll empties them all and also
 * resets related caches elsewhere.
 */
package dk.p2e.blanket.form;

import com.inet.lib.less.Less;

import dk.p2e.blanket.codeunit.JarClassLoader;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.FieldCategoryList;
import dk.p2e.blanket.form.fields.extension.QuestionChoiceList;
import dk.p2e.blanket.form.fields.question.HandlerLogicalQuestions;
import dk.p2e.blanket.form.handler.Configuration;
import dk.p2e.blanket.form.handler.FileReaderCached;
import dk.p2e.blanket.form.handler.StatusFilterHandler;
import dk.p2e.blanket.form.handler.StatusHandler;
import dk.p2e.blanket.form.handler.StatusStylingHandler;
import dk.p2e.blanket.form.handler.ViewHandler;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.DefinitionRelation;
import dk.p2e.blanket.form.objects.IndicatorData;
import dk.p2e.blanket.form.objects.IndicatorView;
import dk.p2e.blanket.form.objects.Interface;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.LookupList;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.form.objects.RemoteDb;
import dk.p2e.blanket.form.objects.Section;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.form.objects.Template;
import dk.p2e.blanket.form.objects.Wrapper;
import dk.p2e.blanket.form.template.TemplateFactory;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;
import dk.lanlarex.dashboard.CacheWidgetOutput;

import java.sql.Connection;
import java.util.Hashtable;

public class ApplicationCache {

    /**
     * Per-instance switch: when false, most getters skip the shared maps on both read and write
     * and go to the database on every call, while other instances still use the same maps.
     */
    boolean isLive = true;
    public ApplicationCache(boolean live) {
        isLive = live;
    }

    /**
     * Ids for clearCache; each value is also the index of its label in cacheNames, so adding an id
     * means adding a label at the matching position.
     */
    public static final int CACHE_FORM = 1;
    public static final int CACHE_FORMSTATUS = 2;
    public static final int CACHE_FORMINTERFACE = 3;
    public static final int CACHE_TEMPLATE = 4;
    public static final int CACHE_WRAPPER = 5;
    public static final int CACHE_LANGUAGE = 6;
    public static final int CACHE_STYLE = 7;
    public static final int CACHE_STYLESHEET = 8;
    public static final int CACHE_REMOTEDB = 9;
    public static final int CACHE_FORMPAGES = 10;
    public static final int CACHE_CATEGORIES = 11;
    public static final int CACHE_CONFIGURATION = 12;
    public static final int CACHE_FORMLOOKUP = 13;
    public static final int CACHE_FORMCHOICE = 14;
    public static final int CACHE_SECTION = 15;
    public static final int CACHE_USERGROUP = 16;

    /**
     * Slot 0 is an empty label because the ids start at 1; the array is read only to build the log
     * line in clearCache.
     */
    public static final String[] cacheNames = {"",
            "form","status","interface","template",
            "wrapper","language","style","stylesheet",
            "remote","pages","categories","systemconfig",
            "lookup","choice","section","usergroup"};

    /**
     * Logs before the switch, so an id below 0 or above 16 throws ArrayIndexOutOfBoundsException
     * at the log line and clears nothing, while 0 logs an empty name and matches no case.
     */
    public static void clearCache(int cache) {
        Systemout.println("Cache " + cacheNames[cache].toUpperCase() + " was cleared");
        switch (cache) {
            // getDefinition fills both definition maps together, so both are cleared together;
            // indicator data, translations and definition relations built from form definitions
            // are purged with them.
            case CACHE_FORM:
                objectsDefinition.clear();
                objectsDefinitionName.clear();
                objectsIndicatorData.clear();
                Translator.purge();
                DefinitionRelation.purge();
                break;
            // getStatus stores each status under its id key and its name key, so both maps are
            // cleared as one; the per-form style and filter scripts come from the same status
            // data.
            case CACHE_FORMSTATUS:
                objectsStatus.clear();
                objectsStatusName.clear();
                objectsStatusStyle.clear(); //script
                objectsStatusFilter.clear(); //script
                DefinitionRelation.purge();
                break;
            case CACHE_FORMPAGES:
                objectsPageselector.clear();
                break;
            case CACHE_TEMPLATE:
                objectsTemplate.clear();
                objectsTemplateID.clear();
                break;
            case CACHE_CATEGORIES:
                objectsCategoryList.clear();
                break;
            case CACHE_FORMLOOKUP:
                objectsLookupList.clear();
                break;
            case CACHE_FORMCHOICE:
                objectsChoiceList.clear();
                break;
            case CACHE_FORMINTERFACE:
                objectsInterface.clear();
                break;
            case CACHE_WRAPPER:
                objectsWrapper.clear();
                break;
            case CACHE_LANGUAGE:
                objectsLanguage.clear();
                objectsLanguageID.clear();
                break;
            case CACHE_STYLE:
                objectsStyle.clear();
                objectsStyleID.clear();
                break;
            case CACHE_STYLESHEET:
                objectsStyleSheet.clear();
                break;
            case CACHE_REMOTEDB:
                objectsRemoteDb.clear();
                break;
            case CACHE_SECTION:
                objectsSection.clear();
                break;
            case CACHE_CONFIGURATION:
                objectsSystemConfigurationValue.clear();
                break;
            // Clears group id lookups together with the per-type security objects.
            case CACHE_USERGROUP:
                objectsGroupID.clear();
                objectsSecurity.clear();
                break;
        }
    }
    /**
     * Clears each CACHE_ id in turn, then caches that have no id of their own: indicator views,
     * the file reader and logical questions, plus the optional jar classpath refresh and the
     * widget output cache.
     */
    public static void clearCacheAll() {
        clearCache(CACHE_FORM);
        clearCache(CACHE_FORMSTATUS);
        clearCache(CACHE_FORMINTERFACE);
        clearCache(CACHE_FORMPAGES);
        clearCache(CACHE_TEMPLATE);
        clearCache(CACHE_CATEGORIES);
        clearCache(CACHE_FORMLOOKUP);
        clearCache(CACHE_FORMCHOICE);
        clearCache(CACHE_FORMINTERFACE);
        clearCache(CACHE_WRAPPER);
        clearCache(CACHE_LANGUAGE);
        clearCache(CACHE_STYLE);
        clearCache(CACHE_STYLESHEET);
        clearCache(CACHE_REMOTEDB);
        clearCache(CACHE_CONFIGURATION);
        clearCache(CACHE_SECTION);
        clearCache(CACHE_USERGROUP);
        Translator.purge();
        DefinitionRelation.purge();

        objectsIndicatorData.clear();
        objectsIndicatorView.clear();

        objectsFiles.clear();
        HandlerLogicalQuestions.reloadQuestions();

        //restart the codeunitClassloader if it is set to reload
        if (Policy.codeunitReloadOnClearCache) {
            JarClassLoader.refreshJarClasspath();
        }

        //side cache
        CacheWidgetOutput.clearCache();
    }


    // retrieve a javascript, css or other file
    private static FileReaderCached objectsFiles = new FileReaderCached();
    /**
     * Reads through the shared FileReaderCached whatever Policy.cacheActive or isLive say; any
     * exception is logged and becomes null, so callers must handle a null array.
     */
    public byte[] getBytesLocal(String filePathLocal) {
        try {
            return objectsFiles.getBytesLocal(filePathLocal);
        } catch (Exception e) {  //Filepath not found
            System.out.println("Cache message: " + filePathLocal + " not found");
        }
        return null;
    }


    // statuses
    private static Hashtable objectsStatus = new Hashtable();
    private static Hashtable objectsStatusName = new Hashtable();
    /**
     * Key is SagID and StatusID joined by a dash, e.g. form 12 with status 3 gives "12-3". A
     * failed load becomes null and is never stored, so it is retried on the next call.
     */
    public Status getStatus(int SagID, int StatusID, Connection conn) {
        String key = SagID+"-"+StatusID;
        Status load;
        if (objectsStatus.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: StatusID=", StatusID);
            load = (Status) objectsStatus.get(key);
            return load;
        }
        try {
            load = StatusHandler.getStatus(SagID, StatusID, conn);
        } catch (Exception ex) {
            load = null;
        }
        if (Policy.cacheActive && isLive && load != null) objectsStatus.put(key, load);
        // Also stores the status under form id and status name, e.g. "12-Approved", so a later
        // getStatusFromName call finds it without running its id query.
        if (Policy.cacheActive && isLive && load != null) objectsStatusName.put(SagID+"-"+load.getStatusName(), load);
        return load;
    }
    /**
     * Keyed by form id and status name; on a miss it goes through getStatus, which fills both
     * status maps.
     */
    public Status getStatusFromName(int SagID, String StatusName, Connection conn) {
        String key = SagID+"-"+StatusName;
        Status load;
        if (objectsStatusName.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: StatusName=", StatusName);
            load = (Status) objectsStatusName.get(key);
            return load;
        }
        try {
            //get the statusID and call with this
            String where = "Status = '"+DbConnection.escapeSQL(StatusName)+"' AND SagID="+SagID;
            // The name is resolved to an ID in formstatus within this SagID. getStatus
            // then loads the status and fills both status maps. Any exception makes the result
            // null.
            int StatusID = DbConnection.dLookupInt("StatusID","formstatus",where,conn);
            load = getStatus(SagID, StatusID, conn);
        } catch (Exception ex) {
            load = null;
        }
        return load;
    }

    private static Hashtable<Integer, String> objectsStatusStyle = new Hashtable();
    /**
     * One style script per form, keyed by SagID alone; a null result is not stored, so a failed
     * load is retried each call.
     */
    public String getStatusStyle(int SagID, Connection conn) {
        Integer key = new Integer(SagID);
        String load;
        if (objectsStatusStyle.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: Status style SagID=", SagID);
            load = objectsStatusStyle.get(key);
            return load;
        }
        try {
            load = StatusStylingHandler.getStyleScript(SagID,conn);
        } catch (Exception ex) {
            load = null;
        }
        if (Policy.cacheActive && isLive && load != null) objectsStatusStyle.put(key, load);
        return load;
    }

    private static Hashtable<Integer, String[]> objectsStatusFilter = new Hashtable();
    /**
     * The handler yields a pair of filters per form: index 1 is returned in hidden mode and index
     * 0 otherwise, so one cache entry serves both modes.
     */
    public String getStatusFilter(int SagID, boolean hiddenMode, Connection conn) {
        final int mode = hiddenMode?1:0;
        Integer key = new Integer(SagID);
        String[] load;
        if (objectsStatusFilter.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: Status filter SagID=", SagID);
            load = objectsStatusFilter.get(key);
            return load[mode];
        }
        try {
            load = StatusFilterHandler.getStatusFilter(SagID,conn);
        } catch (Exception ex) {
            // A load failure gives two empty strings; being non-null, the pair is cached and
            // returned until CACHE_FORMSTATUS is cleared.
            String[] empty = {"",""};
            load = empty;
        }
        if (Policy.cacheActive && isLive && load != null) objectsStatusFilter.put(key, load);
        return load[mode];
    }

    //lookup for questions of the type select or radiobuttons
    private static Hashtable<Integer, LookupList> objectsLookupList = new Hashtable();
    /**
     * One lookup list per field id; a failed build gives null, which is not stored.
     */
    public LookupList getLookupList(int FeltID, Connection conn) {
        Integer key = new Integer(FeltID);
        LookupList list;
        if (objectsLookupList.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: lookuplist=", FeltID);
            list = objectsLookupList.get(key);
            return list;
        }
        try {
            list = new LookupList(FeltID, conn);
        } catch (Exception ex) {
            list = null;
        }
        if (Policy.cacheActive && isLive && list != null) objectsLookupList.put(key, list);
        return list;
    }

    //guided questionnaire
    private static Hashtable<Integer, FieldCategoryList> objectsCategoryList = new Hashtable();
    /**
     * Keyed on FeltID only: type is used just to build the list on a miss, so a cached list is
     * returned whatever type a later caller passes.
     */
    public FieldCategoryList getCategoryList(int FeltID, int type, Connection conn) {
        Integer key = new Integer(FeltID);
        FieldCategoryList load;
        if (objectsCategoryList.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: categorylist=", FeltID);
            load = objectsCategoryList.get(key);
            return load;
        }
        try {
            load = new FieldCategoryList(FeltID, type, conn);
        } catch (Exception ex) {
            load = null;
        }
        if (Policy.cacheActive && isLive && load != null) objectsCategoryList.put(key, load);
        return load;
    }

    //multi-choice questions
    private static Hashtable<Integer, QuestionChoiceList> objectsChoiceList = new Hashtable();
    /**
     * Keyed on FeltID only; catlist is used just when building on a miss, so a later caller gets
     * the list built from the first caller's category list.
     */
    public QuestionChoiceList getChoiceList(int FeltID, FieldCategoryList catlist, Connection conn) {
        Integer key = new Integer(FeltID);
        QuestionChoiceList load;
        if (objectsChoiceList.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: choicelist=", FeltID);
            load = objectsChoiceList.get(key);
            return load;
        }
        try {
            load = new QuestionChoiceList(FeltID, catlist, conn);
        } catch (Exception ex) {
            load = null;
        }
        if (Policy.cacheActive && isLive && load != null) objectsChoiceList.put(key, load);
        return load;
    }

    private static Hashtable<String, Interface> objectsInterface = new Hashtable();

    /**
     * Keyed by the interface name string; a failed load gives null and is not stored.
     */
    public Interface getInterface(String ID, Connection conn) {
        //the interface ID is a NAME attribute
        String key = ID;
        Interface load;
        if (objectsInterface.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: wrapper=", ID);
            load = objectsInterface.get(key);
            return load;
        }
        try {
            load = Interface.loadWebInterface(ID,conn);
        } catch (Exception ex) {
            load = null;
        }
        if (Policy.cacheActive && isLive && load != null) objectsInterface.put(key, load);
        return load;
    }

    //wrappers
    private static Hashtable<Integer, Wrapper> objectsWrapper = new Hashtable();
    /**
     * A failed load is replaced by an empty Wrapper, which is cached like a real one, so this
     * method never returns null and the empty wrapper stays until CACHE_WRAPPER is cleared.
     */
    public Wrapper getWrapperID(int ID, Connection conn) {
        Integer key = new Integer(ID);
        Wrapper load;
        if (objectsWrapper.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: wrapper=", ID);
            return objectsWrapper.get(key);
        }
        try {
            load = new Wrapper(ID, conn);
        } catch (Exception ex) {
            load = new Wrapper();
        }
        if (Policy.cacheActive && isLive && load != null) objectsWrapper.put(key, load);
        return load;
    }

    //languages
    private static Hashtable<Integer, Language> objectsLanguage = new Hashtable();
    /**
     * Only ClassNotFoundException is caught; it yields an empty Language that is then cached like
     * a loaded one.
     */
    public Language getLanguage(int ID, Connection conn) {
        Integer key = new Integer(ID);
        Language load;
        if (objectsLanguage.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: language=", ID);
            load = objectsLanguage.get(key);
            return load;
        }
        try {
            load = Language.loadFromDatabase(ID,conn);
        } catch (ClassNotFoundException ex) {
            load = new Language();
        }
        if (Policy.cacheActive && isLive && load != null) objectsLanguage.put(key, load);
        return load;
    }
    private static Hashtable objectsLanguageID = new Hashtable();
    /**
     * Name and locale lookups share objectsLanguageID; the "name:" and "locale:" prefixes keep a
     * name and a locale with the same text apart. Whatever id findByName returns is stored without
     * checking it.
     */
    public int getLanguageFromName(String name, Connection conn) {
        String key = "name:"+name;
        final int languageID;
        Integer languageID2;
        if (objectsLanguageID.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: languageName=", name);
            languageID2 = (Integer) objectsLanguageID.get(key);
            // The cached Integer is unboxed to the int return type.
            return languageID2;
        }
        languageID = Language.findByName(name,conn);
        if (Policy.cacheActive && isLive) objectsLanguageID.put(key, new Integer ( languageID) );
        return languageID;
    }
    /**
     * Same scheme as getLanguageFromName, under the "locale:" prefix and resolved by findByLocale.
     */
    public int getLanguageFromLocale(String name, Connection conn) {
        String key = "locale:"+name;
        final int languageID;
        Integer languageID2;
        if (objectsLanguageID.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: languageLocale=", name);
            languageID2 = (Integer) objectsLanguageID.get(key);
            return languageID2;
        }
        languageID = Language.findByLocale(name,conn);
        if (Policy.cacheActive && isLive) objectsLanguageID.put(key, new Integer (languageID) );
        return languageID;
    }

    //styles
    private static Hashtable<Integer, Style> objectsStyle = new Hashtable();
    /**
     * As with languages, only ClassNotFoundException is caught and turned into an empty Style,
     * which is cached.
     */
    public Style getStyle(int ID, Connection conn) {
        Integer key = new Integer(ID);
        Style load;
        if (objectsStyle.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: styleID=", ID);
            load = objectsStyle.get(key);
            return load;
        }
        try {
            load = Style.loadFromDatabase(ID,conn);
        } catch (ClassNotFoundException ex) {
            load = new Style();
        }
        if (Policy.cacheActive && isLive && load != null) objectsStyle.put(key, load);
        return load;
    }
    private static Hashtable<String, Integer> objectsStyleID = new Hashtable();
    public int getStyleID(String name, Connection conn) {
        // Concatenating with an empty string turns a null name into the text "null", because
        // Hashtable rejects null keys.
        String key = ""+name;
        Integer styleID;
        if (objectsStyleID.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: styleName=", name);
            styleID = objectsStyleID.get(key);
            return styleID;
        }
        // The id from findByName is stored whatever its value.
        int styleID2 = Style.findByName(name,conn);
        if (Policy.cacheActive && isLive) objectsStyleID.put(key, new Integer (styleID2));
        return styleID2;
    }

    //Templates
    private static Hashtable<Integer,Template> objectsTemplate = new Hashtable();
    /**
     * A template is stored only when getLength is below Policy.cacheMaxObjectSize; larger ones are
     * loaded from the database on every call.
     */
    public Template getTemplate(int templateID, Connection conn) {
        final Integer key = new Integer(templateID);
        final Template load;
        if (objectsTemplate.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: templateID=", templateID);
            return objectsTemplate.get(key);
        }
        load = Template.loadFromDatabase(templateID,conn);
        if (Policy.cacheActive && isLive && load != null && load.getLength() < Policy.cacheMaxObjectSize) {
            objectsTemplate.put(key, load);
        }
        return load;
    }
    private static Hashtable<String,Integer> objectsTemplateID = new Hashtable();
    public int getTemplateID(int SagID, String templateName, Connection conn) {
        // Names are looked up per form, so the key joins SagID and name, e.g. form 7 and template
        // "invoice" give "7-invoice".
        final String key = SagID+"-"+templateName;
        final Integer templateID;
        if (objectsTemplateID.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: templateName=", templateName);
            templateID = objectsTemplateID.get(key);
            return templateID;
        }
        final int templateID2 = TemplateFactory.findTemplateByName(SagID, templateName, conn);
        if (Policy.cacheActive && isLive) objectsTemplateID.put(key, new Integer(templateID2));
        return templateID2;
    }

    //definitions
    private static Hashtable<Integer, Definition> objectsDefinition = new Hashtable();
    /**
     * A definition is stored only when FORMID is positive, so one without a valid form id is
     * rebuilt on every call. A stored one is also indexed by FORMSYSTEMNAME for
     * getDefinitionByName.
     */
    public Definition getDefinition(int SagID, Connection conn) {
        final Integer key = new Integer(SagID);
        final Definition load;
        if (objectsDefinition.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: definition=", SagID);
            return objectsDefinition.get(key);
        }
        load = new Definition(SagID, conn);
        if (Policy.cacheActive && isLive && load != null && load.FORMID > 0) {
            objectsDefinition.put(key, load);
            objectsDefinitionName.put(load.FORMSYSTEMNAME,load);
        }
        return load;
    }
    private static Hashtable<String, Definition> objectsDefinitionName = new Hashtable();
    /**
     * On a miss the system name is resolved to an id and passed to getDefinition, which fills both
     * definition maps. A hit here prints no debug line.
     */
    public Definition getDefinitionByName(String formSystemName, Connection conn) {
        final String key = formSystemName+"";
        if (objectsDefinitionName.containsKey(key) && Policy.cacheActive && isLive) {
            return objectsDefinitionName.get(key);
        }
        return getDefinition(Definition.getDefinitionID(formSystemName,conn),conn);
    }

    //pageselectors
    private static Hashtable<Integer,PageSelector> objectsPageselector = new Hashtable();
    public PageSelector getPageSelector(int SagID, Connection conn) {
        final Integer key = new Integer(SagID);
        final PageSelector load;
        if (objectsPageselector.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: pagselector=", SagID);
            return objectsPageselector.get(key);
        }
        // The selector is built directly; any exception from the constructor propagates to the
        // caller.
        load = new PageSelector(SagID,conn);
        if (Policy.cacheActive && isLive && load != null) objectsPageselector.put(key, load);
        return load;
    }

    //RemoteDb
    private static Hashtable<Integer, RemoteDb> objectsRemoteDb = new Hashtable();
    public RemoteDb getRemoteDb(int RemoteDbID, Connection conn) {
        final Integer key = new Integer(RemoteDbID);
        final RemoteDb load;
        if (objectsRemoteDb.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: remotedb=", RemoteDbID);
            return objectsRemoteDb.get(key);
        }
        // Loaded through the RemoteDb factory; a null result is not stored.
        load = RemoteDb.loadRemoteDb(RemoteDbID,conn);
        if (Policy.cacheActive && isLive && load != null) objectsRemoteDb.put(key, load);
        return load;
    }

    //stylesheets
    private static Hashtable<Integer, String> objectsStyleSheet = new Hashtable();
    /**
     * Public callers always get a top-level sheet: parents merged, compiled when enabled, and
     * cached.
     */
    public String getStyleSheet(int StyleSheetID, Connection conn) {
        return getStyleSheet(StyleSheetID, conn, true);
    }
    /**
     * Builds a sheet by prepending its parent chain, e.g. sheet 5 with parent 3, whose parent is
     * 1, gives CSS of 1, newline, CSS of 3, newline, CSS of 5. Parents are read with isTop false,
     * so they are neither cached nor compiled on their own.
     */
    private String getStyleSheet(int StyleSheetID, Connection conn, boolean isTop) {
        Integer key = new Integer(StyleSheetID);
        String load;
        // Only whole sheets (compiled when LESS is on) are cached: a parent is read afresh for
        // its child, so each sheet comes out the same whatever was asked before.
        if (isTop && objectsStyleSheet.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: stylesheet=", StyleSheetID);
            return objectsStyleSheet.get(key);
        }
        load = DbConnection.dLookup("CSS",DbNames.STYLESHEET,"StylesheetID="+StyleSheetID,conn);

        //prepend the inherited parent stylesheet (stylesheet 1 has no parent)
        if (StyleSheetID != 1) {
            final int parentStyleID = Parser.getInteger(
                    DbConnection.dLookup("parentStylesheetID", DbNames.STYLESHEET, "StylesheetID=" + StyleSheetID, conn)
            );
            if (parentStyleID > 0) {
                load = getStyleSheet(parentStyleID, conn, false) + "\n" + load;
            }
        }

        // With starve protection on, a missing sheet gets a placeholder rule before compiling and
        // caching, so the placeholder is what gets cached. In a parent call the same placeholder
        // is what gets prepended.
        if (load == null && Policy.cssCacheStarveProtection) load = ".LanlaRexPage::before { content: 'Error: No such stylesheet found'; } ";

        // Compiling only at the top lets the whole merged chain, including parent variables and
        // mixins, compile as one LESS source, using the compression setting from Policy.
        if (Policy.cssCompileLessCode && isTop && load != null) {
            try {
                //LESS compile
                load = Less.compile(null, load, Policy.cssCompileCompress);
            } catch (Exception e) {
                // On a compile failure the uncompiled text plus an error comment is returned and
                // cached.
                load += "\n\n/* ERROR: Failed to compile LESS code */";
            }
        }

        if (isTop && Policy.cacheActive && isLive && load != null) objectsStyleSheet.put(key, load);
        // Without starve protection a missing sheet is not cached, but callers still get the
        // placeholder, so a public call never returns null.
        if (load == null) load = ".LanlaRexPage::before { content: 'Error: No such stylesheet found'; } ";
        return load;
    }
    /**
     * Checks only the shared map and ignores Policy.cacheActive and isLive, so it is true only
     * after a top-level load with caching on.
     */
    public boolean hasStylesheet(int StyleSheetID) {
        final Integer key = new Integer(StyleSheetID);
        if (objectsStyleSheet.containsKey(key)) return true;
        return false;
    }

    //configuration
    private static Hashtable<String, String> objectsSystemConfigurationValue = new Hashtable();
    public String getSystemConfigurationValue(String name, Connection conn) {
        // Appending an empty string maps a null name to the key "null", since Hashtable keys
        // cannot be null.
        final String key = name+"";
        final String load;
        if (objectsSystemConfigurationValue.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: configuration=", name);
            return objectsSystemConfigurationValue.get(key);
        }
        load = Configuration.readConfigurationValue(name,conn);
        if (Policy.cacheActive && isLive && load != null) objectsSystemConfigurationValue.put(key, load);
        return load;
    }

    private static Hashtable<Integer, String> objectsQuickSearchLinkList = new Hashtable();
    /**
     * Keyed by SagID alone: style and language are used only on a miss, so later callers get the
     * link list built for the first caller's style and language.
     */
    public String getQuickSearchLinkList(int SagID, Connection conn, Style style, Language language) {
        Integer key = new Integer(SagID);
        String load;
        if (objectsQuickSearchLinkList.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup (configuration)");
            return objectsQuickSearchLinkList.get(key);
        }
        load = ViewHandler.getListOfSharedLinks(SagID,conn,style,language);
        if (Policy.cacheActive && isLive && load != null) objectsQuickSearchLinkList.put(key, load);
        return load;
    }

    //field name
    private static Hashtable<Integer, String> fieldFullname = new Hashtable();
    /**
     * Joins the field to its form and builds form system name, dot, field system name, prefixed
     * with DbNames.DATA_PREFIX. For example, form "hr" with field "age" gives DATA_PREFIX followed
     * by "hr.age". The result is stored without a null check.
     */
    public String getFieldFullname(int FeltID, Connection conn) {
        Integer key = new Integer(FeltID);
        String load;
        if (fieldFullname.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup (full field name) FeltID=", FeltID);
            return fieldFullname.get(key);
        }
        String S =  "CONCAT(SagSystemNavn,'.',FeltSystemNavn)";
        String F =  DbNames.FORMFELT + " JOIN " + DbNames.FORM + " ON " + DbNames.FORMFELT + ".SagID = " + DbNames.FORM + ".SagID";
        String W =  "FeltID="+key;
        load = DbNames.DATA_PREFIX + DbConnection.dLookup(S,F,W,conn);
        if (Policy.cacheActive && isLive) fieldFullname.put(key, load);
        return load;
    }

    //field ID
    private static Hashtable<String, Integer> fieldID = new Hashtable();
    /**
     * The key joins solution and field names with a dot. The form id comes from
     * getDefinitionByName, which may fill the definition caches, and the field is then looked up
     * by its escaped name within that form.
     */
    public Integer getFieldID(String solutionName, String fieldName, Connection conn) {
        String key = solutionName+"."+fieldName;
        Integer load;
        if (fieldID.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup (field id) FeltID=", key);
            return fieldID.get(key);
        }
        int SagID = getDefinitionByName(solutionName,conn).FORMID;
        load = DbConnection.dLookupInt("FeltID", DbNames.FORMFELT, "FeltSystemNavn='" + DbConnection.escapeSQL(fieldName) + "' AND SagID=" +SagID, conn);
        if (Policy.cacheActive && isLive) fieldID.put(key, load);
        return load;
    }

    //indicators
    private static Hashtable<Integer, IndicatorData> objectsIndicatorData = new Hashtable();
    /**
     * One indicator data object per id, built by IndicatorData.factory; null is not stored.
     */
    public IndicatorData getIndicatorData(int indicatorDataID, Connection conn) {
        final Integer key = new Integer(indicatorDataID);
        final IndicatorData load;
        if (objectsIndicatorData.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup indicatorDataID=", indicatorDataID);
            return objectsIndicatorData.get(key);
        }
        load = IndicatorData.factory(indicatorDataID, conn);
        if (Policy.cacheActive && isLive && load != null) objectsIndicatorData.put(key, load);
        return load;
    }

    private static Hashtable<Integer, IndicatorView> objectsIndicatorView = new Hashtable();
    /**
     * Same scheme as indicator data, built by IndicatorView.factory.
     */
    public IndicatorView getIndicatorView(int indicatorViewID, Connection conn) {
        final Integer key = new Integer(indicatorViewID);
        final IndicatorView load;
        if (objectsIndicatorView.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup indicatorViewID=", indicatorViewID);
            return objectsIndicatorView.get(key);
        }
        load = IndicatorView.factory(indicatorViewID, conn);
        if (Policy.cacheActive && isLive && load != null) objectsIndicatorView.put(key, load);
        return load;
    }

    //sections
    private static Hashtable<Integer, Section> objectsSection = new Hashtable();
    /**
     * The first miss on an empty map loads every section in one call and replaces the shared map
     * with the result. After that an unknown id returns an empty Section without querying, until
     * CACHE_SECTION clears the map.
     */
    public Section getSection(int sectionID, Connection conn) {
        Integer key = new Integer(sectionID);
        if (objectsSection.containsKey(key) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup sectionID=", sectionID);
            return objectsSection.get(key);
        }
        // These two lines run whether or not caching is active or this instance is live, so the
        // shared map is filled and read even then.
        if (objectsSection.isEmpty()) objectsSection = Section.loadSections(conn);
        if (objectsSection.containsKey(key)) return objectsSection.get(key);
        else return new Section();
    }

    //usergroups
    private static Hashtable<String, Integer> objectsGroupID = new Hashtable();
    /**
     * Only positive ids are stored, so an unknown group name is looked up again on every call.
     */
    public int getGroupID(String GroupName, Connection conn) {
        final int load;
        if (objectsGroupID.containsKey(GroupName) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: group=", GroupName);
            return objectsGroupID.get(GroupName);
        }
        load = DbConnection.dLookupInt("GroupID",DbNames.GROUP,
                                    "Groupname='"+DbConnection.escapeSQL(GroupName)+"'",conn);
        if (Policy.cacheActive && isLive && load > 0) objectsGroupID.put(GroupName, new Integer(load));
        return load;
    }
    
    //security object, cached by type
    private static Hashtable<Integer, Security> objectsSecurity = new Hashtable();
    /**
     * The int type is boxed to an Integer key. Types 1 and 2 give the system and service users,
     * and types 3 and 4 both come from getCmsContentUser. Any other type gives null, which is not
     * stored.
     */
    public Security getSecurity(int type) {
        if (objectsSecurity.containsKey(type) && Policy.cacheActive && isLive) {
            queryDebug("Succesfull cache lookup: security=", type);
            return objectsSecurity.get(type);
        }
        Security load = null;
        switch (type) {
            case 1: load = SecurityFactory.getSystemUser(); break;
            case 2: load = SecurityFactory.getServiceUser(); break;
            case 3: load = SecurityFactory.getCmsContentUser(); break;
            case 4: load = SecurityFactory.getCmsContentUser(); break;
        }
        if (Policy.cacheActive && isLive && load != null) objectsSecurity.put(type, load);
        return load;
    }

    //help function for debugging
    private void queryDebug(String s) {
        if (Policy.debugCacheResponse) Systemout.println(s);
    }
    private void queryDebug(String s1, String s2) {
        if (Policy.debugCacheResponse) Systemout.println(s1+s2);
    }
    private void queryDebug(String s, int v) {
        if (Policy.debugCacheResponse) Systemout.println(s+v);
    }
}
