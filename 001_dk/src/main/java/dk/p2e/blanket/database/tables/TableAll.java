/*
 * Builds and serves a process-wide static catalogue of the tables to synchronize: each table's
 * primary key, which tables are referenced, which belong to a form through SagID, how their fields
 * point at other tables, and SQL fragments for in-use checks and identity comparison. The public
 * lookups other than getTablePrimaryKey first call ensureTableDefinitions, which fills every
 * collection on first use in three steps: tables, then references and in-use queries, then display
 * and compare info. Later steps look tables up in tableList, so that order is required. The
 * synchronize lists keep the order of the addTable calls.
 */
package dk.p2e.blanket.database.tables;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.synchronize.uuid.MappingContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class TableAll {
	/**
	 * tableList holds every defined table by name; tableListReferenced holds only those added with
	 * isReferenced true, so lookups through it give false or null for the others.
	 */
	static Hashtable<String,Table> tableList=new Hashtable<String,Table>();
	static Hashtable<String,Table> tableListReferenced=new Hashtable<String,Table>();

	//Tables that belong to a form and reference it by SagID
	static HashSet<String> tableIsSubform=new HashSet<String>();  

	/**
	 * Set form of the synchronize list for quick doSynchronize checks; addTable fills all three
	 * synchronize collections together.
	 */
	static HashSet<String> tableListSynchronizeDo=new HashSet<String>();//Tabeller som skal synkroniseres
	//Tables which must be synchronized in the correct order
	static ArrayList<Table> tableListSynchronize=new ArrayList<Table>();//Tabeller som skal synkroniseres 
	//Tables which must be synchronized in the correct order, with their names
	static ArrayList<String> tableListSynchronizeNames=new ArrayList<String>();//Tabeller som skal synkroniseres
			
	
	/**
	 * Returns the internal list itself, so a caller that modifies it changes what every later
	 * caller sees.
	 */
	public static ArrayList<String> getSyncTableNames() {
		ensureTableDefinitions();
		return tableListSynchronizeNames;
	}
	public static ArrayList<Table> getSyncTable() {
		ensureTableDefinitions();
		return tableListSynchronize;
	}

	public static boolean isFormSubtable(String tablename) {
		ensureTableDefinitions();
		
		// True for tables added with formParent, such as FORMFELT; false for FORMSECTION, GROUP
		// and LOOKUP.
		return tableIsSubform.contains(tablename);
	}
	
	public static boolean isReferenced(String tablename) {
		ensureTableDefinitions();
		return tableListReferenced.containsKey(tablename);
	}
	
	/**
	 * Only tables in tableListReferenced are consulted, so a table added with isReferenced false
	 * answers false even for a field registered as a back reference.
	 */
	public static boolean isBackReference(String tablename,String field) {
		ensureTableDefinitions();
		Table t=tableListReferenced.get(tablename);
		if (t!=null) {
			return t.isFieldBackReference(field);
		}
		return false;
	}
	
	/**
	 * Unlike isBackReference this searches every table, so FORMPERMISSION's GroupID answers true
	 * although that table is not referenced.
	 */
	public static boolean isTranslateNullToZero(String tablename,String field) {
		ensureTableDefinitions();
		Table t=tableList.get(tablename);
		if (t!=null) {
			return t.isTranslateNullToZero(field);
		}
		return false;
	}
	
	public static boolean doSynchronize(String tablename) {
		ensureTableDefinitions();
		return tableListSynchronizeDo.contains(tablename);
	}
	
	
	/**
	 * Throws NullPointerException for an unknown table; returns null when the field has no
	 * reference.
	 */
	public static TableReference getTableReference(String tableName,String fieldName) {
		ensureTableDefinitions();
		return tableList.get(tableName).getFieldReference(fieldName);
	}
	
	/**
	 * Delegates to Table.getTargetReferenceID, so an unknown table or a field without a reference
	 * throws NullPointerException.
	 */
	public static Integer getTargetReferenceID(MappingContainer mappings,String table,String field, int RemoteKeyID) {
		ensureTableDefinitions();
		return tableList.get(table).getTargetReferenceID(mappings, field, RemoteKeyID);
	}
	
	/**
	 * Returns null for FORMVARIANTFELT and FORMPERMISSION, which are added without a key; an
	 * unknown table throws NullPointerException.
	 */
	public static String getTablePrimaryKey(String tableName) {
		return tableList.get(tableName).primaryKey;
	}
	/**
	 * Every question mark becomes the SagID, so both placeholders in the GROUP query are filled:
	 * for SagID 7 it reads "...WHERE SagID=7 UNION SELECT FilterIgnoreGroupID FROM ... WHERE
	 * SagID=7)". Tables without a query get "1=1", which matches every row.
	 */
	public static String getInUseQuery(String tableName,int SagID) {
		ensureTableDefinitions();
		String query=tableList.get(tableName).inUseBySolutionQuery;
		if (query==null) {
			return "1=1";
		}
		return query.replace("?",""+SagID);
	}
	
	
	/**
	 * tableList is empty only before the first fill, because populateTableList adds to it first;
	 * the two later steps need its tables in place.
	 */
	private static void ensureTableDefinitions() {
		if (tableList.isEmpty()) {
			populateTableList();
			populateTableReferences();
			populateTableOptionalInformation();
		}
	}
	/**
	 * Call order sets the synchronize order. FORM must come before any table with formParent true,
	 * since that flag adds a SagID reference whose remote primary key is read from tableList.
	 * Arguments are name, primary key, doSynchronize, isReferenced, formParent.
	 */
	private static void populateTableList() {
		addTable(DbNames.FORMSECTION,"SectionID",true,true,false);
		addTable(DbNames.GROUP,"GroupID",true,true,false);
		addTable(DbNames.LOOKUP,"LookupListID",true,true,false);
		
		addTable(DbNames.FORM,"SagID",true,true,true);
		addTable(DbNames.FORMCONFIG,"ID",true,false,true);
		addTable(DbNames.FORMTEMPLATE,"TemplateID",true,true,true);
		addTable(DbNames.FORMPAGE,"PageID",true,true,true);

		addTable(DbNames.FORMFELTBLOK,"BlockID",true,true,true);
		addTable(DbNames.FORMFELT,"FeltID",true,true,true);
		addTable(DbNames.FORMFELTLOOKUP,"LookupID",true,true,true);
		addTable(DbNames.FORMFELTKATEGORI,"CategoryID",true,false,true);  //CategoryID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMFELTCHOICE,"ChoiceID",true,false,true);  //ChoiceID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMVARIANT,"VariantID",true,false,true); //VariantID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMVARIANTFELT,null,true,false,true);
		addTable(DbNames.FORMSTATUS,"StatusID",true,true,true);
		addTable(DbNames.FORMSTATUSFLOW,"StatusflowID",true,false,true); //StatusflowID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMSTATUSACTION,"StatusActionID",true,false,true); //StatusActionID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMSTATUSDEPEND,"SagStatusDependID",true,false,true); //SagStatusDependID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMSTATUSROUTING,"SagStatusRoutingID",true,false,true); //SagStatusRoutingID aldrig refereret til. Mappes ikke
		addTable(DbNames.FORMINTERFACE,"InterfaceID",true,true,true);
		addTable(DbNames.FORMPERMISSION,null,true,false,true);
	}
	
	/**
	 * Registers the table in tableList, in the three synchronize collections when doSynchronize is
	 * set and in tableListReferenced when isReferenced is set; with formParent it also gets a
	 * SagID reference to FORM and is marked a subform.
	 */
	private static Table addTable(String tablename,String primaryKey,boolean doSynchronize,boolean isReferenced,boolean formParent) {
		Table t=new Table(tablename,primaryKey, doSynchronize,isReferenced);
		tableList.put(tablename,t);
		if (doSynchronize) {
			tableListSynchronize.add(t);
			tableListSynchronizeDo.add(tablename);
			tableListSynchronizeNames.add(tablename);
		}
			
		if (isReferenced) {
			tableListReferenced.put(tablename, t);

		}
		if (formParent) {
			addReferenceForm(tablename);
			tableIsSubform.add(tablename);
		}
		return t;
	}	
	
	/**
	 * Runs after populateTableList because each reference reads the remote table's primary key and
	 * attaches itself to the local Table, so both must already exist. The in-use queries use "?"
	 * for the SagID that getInUseQuery fills in.
	 */
	private static void populateTableReferences() {
		// Til listning af brugerbrugerbare felter
		addUserBydSolutionQuery(DbNames.FORMSECTION,		
			 "SectionID = (SELECT SectionID FROM "+DbNames.FORM+" WHERE SagID=?)");
		addUserBydSolutionQuery(DbNames.GROUP,
			 "GroupID IN (SELECT DISTINCT GroupID FROM "+DbNames.FORMPERMISSION+" WHERE SagID=? UNION "+
			 "SELECT FilterIgnoreGroupID FROM "+DbNames.FORM+" WHERE SagID=?)");
		     //LookupID dannes dynamisk fra feltdefinitioner
		addUserBydSolutionQuery(DbNames.LOOKUP,
				 "LookupListID IN (SELECT DISTINCT Configuration1 FROM "+DbNames.FORMFELT+" WHERE FeltTypeID IN (60,70) AND SagID=?)");			

		//Field references to their table
		addReference(DbNames.FORM,"InitialStatusID",DbNames.FORMSTATUS,true,true);
		addReference(DbNames.FORM,"DeletedStatusID",DbNames.FORMSTATUS,true,true);
		// The last two arguments are isBackReference and transformNull, and the shorter overloads
		// default the missing ones to false, so QuestionaireSetStatusID is a back reference
		// without null-to-zero translation.
		addReference(DbNames.FORM,"QuestionaireSetStatusID",DbNames.FORMSTATUS,true);
		addReference(DbNames.FORM,"FilterIgnoreGroupID",DbNames.GROUP,false,true);
		
		addReference(DbNames.FORMFELT,"BlockID",DbNames.FORMFELTBLOK,false,true);
		addReference(DbNames.FORMFELT,"PageID",DbNames.FORMPAGE,false,true);
		addReference(DbNames.FORMFELT,"ParentFeltID",DbNames.FORMFELT,true,true);
		
		addReference(DbNames.FORMFELTKATEGORI,"FeltID",DbNames.FORMFELT);
		addReference(DbNames.FORMFELTCHOICE,"FeltID",DbNames.FORMFELT);		
		
		addReference(DbNames.FORMFELTLOOKUP,"FeltID",DbNames.FORMFELT);
		addReference(DbNames.FORMFELTLOOKUP,"ParentLookupID",DbNames.FORMFELTLOOKUP,true,true);
		addReference(DbNames.FORMINTERFACE,"CreateStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMINTERFACE,"UpdateStatusID",DbNames.FORMSTATUS);

		addReference(DbNames.FORMSTATUSACTION,"StatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSACTION,"sendFailedStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSACTION,"shiftStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSACTION,"exportTemplateID",DbNames.FORMTEMPLATE);
		addReference(DbNames.FORMSTATUSACTION,"sendGruppeID",DbNames.GROUP);

		addReference(DbNames.FORMSTATUSDEPEND,"StatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSDEPEND,"DependFeltID",DbNames.FORMFELT);
	
		addReference(DbNames.FORMSTATUSROUTING,"StatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSROUTING,"PositiveStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSROUTING,"NegativeStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSROUTING,"DependFeltID",DbNames.FORMFELT);

		addReference(DbNames.FORMSTATUSFLOW,"FromStatusID",DbNames.FORMSTATUS);
		addReference(DbNames.FORMSTATUSFLOW,"ToStatusID",DbNames.FORMSTATUS);
		
		addReference(DbNames.FORMVARIANT,"FeltID",DbNames.FORMFELT);
		
		addReference(DbNames.FORMVARIANTFELT,"VariantID",DbNames.FORMVARIANT);
		addReference(DbNames.FORMVARIANTFELT,"FeltID",DbNames.FORMFELT);		
		
		addReference(DbNames.FORMPERMISSION,"GroupID",DbNames.GROUP,false,true);
		addReference(DbNames.FORMPERMISSION,"StatusID",DbNames.FORMSTATUS,false,true);
		addReference(DbNames.FORMPERMISSION,"BlockID",DbNames.FORMFELTBLOK,false,true);
	}

	/**
	 * FORM is skipped because it is itself the target; every other form subtable gets a SagID
	 * reference with both flags false.
	 */
	private static void addReferenceForm(String tablename) {
		if (!tablename.equals(DbNames.FORM)) {
			addReference(tablename, "SagID", DbNames.FORM,false,false);
		}
	}

	private static void addReference(String tablename,String fieldKey,String remoteTable) {
		addReference(tablename,fieldKey,remoteTable,false,false);
	}
	private static void addReference(String tablename,String fieldKey,String remoteTable,boolean isBackReference) {
		addReference(tablename,fieldKey,remoteTable,isBackReference,false);
	}
	/**
	 * The remote table's primary key becomes the remote field name; an unknown local table makes
	 * get() return null and the call throws NullPointerException.
	 */
	private static void addReference(String tablename,String fieldKey,String remoteTable,boolean isBackReference,boolean transformNull) {
		TableReference tr=new TableReference(tablename,fieldKey,remoteTable,getTablePrimaryKey(remoteTable),isBackReference,transformNull);
		tableList.get(tablename).addTableReference(tr);
	}
	/**
	 * Replaces any earlier query for the table.
	 */
	private static void addUserBydSolutionQuery(String tablename,String query) {
		tableList.get(tablename).inUseBySolutionQuery=query;
	}
	/**
	 * Uses literal table names, which must equal the DbNames values used in populateTableList or
	 * addCompareInfo gets null and throws. Each subselect builds a DisplayUID from the table name,
	 * the form's SagSystemNavn and row-specific columns, and ties alias t to the outer row by the
	 * key in its WHERE clause, for example t.FeltID=formfield.FeltID.
	 */
	private static void populateTableOptionalInformation() {
		addCompareInfo("form","Solution","SagID","SELECT CONCAT('form.','.',SagSystemNavn)");
		addCompareInfo("formconfig","Configuration","ID","SELECT CONCAT('formconfig.',form.SagSystemNavn,'.',t.ConfigName) as DisplayUID FROM formconfig as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.ID=formconfig.ID");
		addCompareInfo("formfield","Field","FeltID","SELECT CONCAT('formfield.',form.SagSystemNavn,'.',t.FeltSystemNavn) as DisplayUID FROM formfield as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.FeltID=formfield.FeltID");
		addCompareInfo("formfieldblock","Block","BlockID","SELECT CONCAT('formfieldblock.',form.SagSystemNavn,'.',t.BlockName) as DisplayUID FROM formfieldblock as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.BlockID=formfieldblock.BlockID");
		addCompareInfo("formfieldcategory","Field category","CategoryID","SELECT CONCAT('formfieldcategory.',form.SagSystemNavn ,'.' ,formfield.FeltSystemNavn,'.',t.Category) as DisplayUID FROM formfieldcategory as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formfield ON t.FeltID = formfield.FeltID"+
				" WHERE t.CategoryID=formfieldcategory.CategoryID");
		addCompareInfo("formfieldchoice","Field choice","ChoiceID","SELECT CONCAT('formfieldchoice.',form.SagSystemNavn ,'.' ,formfield.FeltSystemNavn,'.',t.Choice) as DisplayUID FROM formfieldchoice as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formfield ON t.FeltID = formfield.FeltID"+
				" WHERE t.ChoiceID=formfieldchoice.ChoiceID");
		addCompareInfo("formfieldlookup","Field lookup","LookupID","SELECT CONCAT('formfieldlookup.',form.SagSystemNavn ,'.' ,formfield.FeltSystemNavn,'.',t.Value) as DisplayUID FROM formfieldlookup as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formfield ON t.FeltID = formfield.FeltID"+
				" WHERE t.LookupID=formfieldlookup.LookupID");
		addCompareInfo("forminterface","Interface","InterfaceID","SELECT CONCAT('forminterface.',form.SagSystemNavn,'.',t.InterfaceID) as DisplayUID FROM forminterface as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.InterfaceID=forminterface.InterfaceID");
		addCompareInfo("formpage","Page","PageID","SELECT CONCAT('formpage.',form.SagSystemNavn,'.',t.PageTitle) as DisplayUID FROM formpage as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.PageID=formpage.PageID");
		// With no single key, the correlation matches all four columns SagID, BlockID, StatusID
		// and GroupID; the LEFT JOINs with COALESCE put '*' in the DisplayUID where status or
		// block is absent.
		addCompareInfo("formpermission","Permission","","SELECT CONCAT('formpermission.',form.SagSystemNavn ,'.',usergroup.Groupname,'.',COALESCE(formstatus.Status,'*'),'.',COALESCE(formfieldblock.BlockName,'*')) as DisplayUID FROM formpermission as t JOIN form ON t.SagID=form.SagID "+
				" JOIN usergroup ON t.GroupID = usergroup.GroupID"+
				" LEFT JOIN formstatus ON t.StatusID = formstatus.StatusID"+
				" LEFT JOIN formfieldblock ON t.BlockID = formfieldblock.BlockID"+
				" WHERE t.SagID=formpermission.SagID AND t.BlockID=formpermission.BlockID AND t.StatusID=formpermission.StatusID AND t.GroupID=formpermission.GroupID");
		addCompareInfo("formstatus","Status","StatusID","SELECT CONCAT('formstatus.',form.SagSystemNavn,'.',t.Status) as DisplayUID FROM formstatus as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.StatusID=formstatus.StatusID");
		addCompareInfo("formstatusaction","Status action","StatusActionID","SELECT CONCAT('formstatusaction.',form.SagSystemNavn ,'.',formstatus.Status,'.',t.StatusActionID) as DisplayUID FROM formstatusaction as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formstatus ON t.StatusID = formstatus.StatusID"+
				" WHERE t.StatusActionID=formstatusaction.StatusActionID");
		addCompareInfo("formstatusdepend","Status dependency","SagStatusDependID","SELECT CONCAT('formstatusdepend.',form.SagSystemNavn ,'.',formstatus.Status,'.',t.SagStatusDependID) as DisplayUID FROM formstatusdepend as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formstatus ON t.StatusID = formstatus.StatusID"+
				" WHERE t.SagStatusDependID=formstatusdepend.SagStatusDependID");
		// formstatus is joined twice, as fromstatus and tostatus, and the two status names are
		// joined by '|'.
		addCompareInfo("formstatusflow","Status flow","StatusflowID","SELECT CONCAT('formstatusflow.',form.SagSystemNavn ,'.',fromstatus.Status ,'|',tostatus.Status,'.',t.StatusflowID) as DisplayUID FROM formstatusflow as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formstatus as fromstatus ON t.FromStatusID = fromstatus.StatusID"+
				" JOIN formstatus as tostatus ON t.ToStatusID = tostatus.StatusID"+
				" WHERE t.StatusflowID=formstatusflow.StatusflowID");
		addCompareInfo("formstatusrouting","Status routing","SagStatusRoutingID","SELECT CONCAT('formstatusrouting.',form.SagSystemNavn ,'.',formstatus.Status,'.',t.SagStatusRoutingID) as DisplayUID FROM formstatusrouting as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formstatus ON t.StatusID = formstatus.StatusID"+
				" WHERE t.SagStatusRoutingID=formstatusrouting.SagStatusRoutingID");
		addCompareInfo("formtemplate","Template","TemplateID","SELECT CONCAT('formtemplate.',form.SagSystemNavn,'.',t.TemplateID) as DisplayUID FROM formtemplate as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.TemplateID=formtemplate.TemplateID");
		addCompareInfo("formvariant","Variant","VariantID","SELECT CONCAT('formvariant.',form.SagSystemNavn,'.',t.Variant) as DisplayUID FROM formvariant as t JOIN form ON t.SagID=form.SagID "+
				" WHERE t.VariantID=formvariant.VariantID");
		addCompareInfo("formvariantfield","Variant field","ID","SELECT CONCAT('formvariantfield.',form.SagSystemNavn ,'.',formvariant.Variant ,'.',formfield.FeltSystemNavn,'.',t.VariantID) as DisplayUID FROM formvariantfield as t JOIN form ON t.SagID=form.SagID "+
				" JOIN formvariant ON t.VariantID = formvariant.VariantID"+
				" JOIN formfield ON t.FeltID = formfield.FeltID"+
				" WHERE t.ID=formvariantfield.ID");
		
	}
	
	/**
	 * Forwards to the three-argument form, which stores only the display name and subselect.
	 */
	private static void addCompareInfo(String tablename, String displayName, String IGNORE,String identityCompareSubselect) {
		addCompareInfo(tablename,displayName,identityCompareSubselect);
	}
	
	/**
	 * Overwrites any earlier display name and subselect for the table.
	 */
	private static void addCompareInfo(String tablename, String displayName, String identityCompareSubselect) {
		Table t=tableList.get(tablename);
		t.displayName=displayName;
		t.identityCompareSubselect=identityCompareSubselect;
	}
	
}
