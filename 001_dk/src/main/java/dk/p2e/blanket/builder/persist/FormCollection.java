/*
 * Holds one solution's rows, with one Vector per row type, and before they are written to a
 * database gives those rows fresh IDs so they don't collide with rows already stored.
 * prepareCreate reads the highest stored ID of each table through the connection, and each
 * fixReference method then numbers its own rows upward from that value. Each one records
 * old-to-new ID pairs in a local map and rewrites the matching references in the other Vectors
 * through that map. Sections and user groups whose name is already stored are dropped from their
 * Vector and linked to the stored ID instead. Form system names, form names and interface names
 * are adjusted so they don't repeat stored ones.
 */
package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.builder.DbCreate;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

/**
 * The Vectors are package-visible, so FormCollectionPrinter in the same package reads them
 * directly, and every element is cast to the class that has the same name as its Vector.
 */
public class FormCollection extends PersistCollection
  {
    /**
     * Elements are untyped, so each one must be an instance of the class named like its Vector or
     * the casts in the fix methods throw ClassCastException.
     */
    Vector section = new Vector();
    Vector form = new Vector();
    Vector formpage = new Vector();
    Vector formfield = new Vector();
    Vector formfieldblock = new Vector();
    Vector formconfig = new Vector();
    Vector formfieldlookup = new Vector();
    Vector formfieldcategory = new Vector();
    Vector formfieldchoice = new Vector();
    Vector formstatus = new Vector();
    Vector formstatusflow = new Vector();
    Vector formstatusaction = new Vector();
    Vector formstatusdepend = new Vector();
    Vector formstatusrouting = new Vector();
    Vector forminterface = new Vector();
    Vector formpermission = new Vector();
    Vector formvariant = new Vector();
    Vector formvariantfield = new Vector();
    /**
     * prepareRestore replaces this with a new empty Vector, and fixReferenceGroup removes entries
     * whose Groupname is already stored.
     */
    Vector usergroup = new Vector();

    public FormCollection()
    {
      // Values for the PersistCollection base; nothing in this class reads them itself.
      this.XMLROOTNAME = "solution";
      this.PACKAGEPATH = "dk.p2e.blanket.builder.persist";

    }

    //Clear usergroup vector
    protected void prepareRestore(Connection conn)
    {
      // Only usergroup is reset here; every other Vector keeps its contents.
      usergroup = new Vector();
    }

    //Calculate new SagID, FeltID, etc. and point to those from dependencies
    public void prepareCreate(Connection conn)
    {
      //Section
      int nextSectionID = 1 + DbConnection.dLookupInt("MAX(SectionID)", dk.p2e.blanket.database.DbNames.FORMSECTION, "", conn);
      // Each starting ID is one above the table's current maximum, e.g. MAX(SectionID)=7 gives 8,
      // and the fix method counts up from there in Vector order.
      fixReferenceSection(nextSectionID, conn);

    	//Form
      int nextSagID = 1 + DbConnection.dLookupInt("MAX(SagID)", dk.p2e.blanket.database.DbNames.FORM, "", conn);
      // The fix methods each rewrite different fields, so a map built from one kind of ID is only
      // ever applied to references of that kind.
      fixReferenceSag(nextSagID, conn);

      //Field
      int nextFieldID = 1 + DbConnection.dLookupInt("MAX(FeltID)", dk.p2e.blanket.database.DbNames.FORMFELT, "", conn);
      fixReferenceField(nextFieldID);

      //FieldBlock
      int nextBlockID = 1 + DbConnection.dLookupInt("MAX(BlockID)", dk.p2e.blanket.database.DbNames.FORMFELTBLOK, "", conn);
      fixReferenceBlock(nextBlockID);

      //Status
      int nextStatusID = 1 + DbConnection.dLookupInt("MAX(StatusID)", dk.p2e.blanket.database.DbNames.FORMSTATUS, "", conn);
      fixReferenceStatus(nextStatusID);

      //Field Lookup
      if (formfieldlookup.size()>0)
      {
        // The maximum is only queried when there are rows to renumber; with an empty Vector the
        // fix method would change nothing anyway.
        int nextLookupID = 1 + DbConnection.dLookupInt("MAX(LookupID)", dk.p2e.blanket.database.DbNames.FORMFELTLOOKUP, "", conn);
        fixReferenceLookup(nextLookupID);
      }

      //Field Page
      if (formpage.size()>0)
      {
        int nextPageID = 1 + DbConnection.dLookupInt("MAX(PageID)", dk.p2e.blanket.database.DbNames.FORMPAGE, "", conn);
        fixReferencePage(nextPageID);
      }

      //Field Variant
      if (formvariant.size()>0)
      {
        int nextVariantID = 1 + DbConnection.dLookupInt("MAX(VariantID)", dk.p2e.blanket.database.DbNames.FORMVARIANT, "", conn);
        fixReferenceVariant(nextVariantID);
      }

      //User group
      int nextGroupID = 1 + DbConnection.dLookupInt("MAX(GroupID)", dk.p2e.blanket.database.DbNames.GROUP, "", conn);
      // Group references on forms, permissions and status actions are mapped here, so a group
      // found by name keeps its stored GroupID.
      fixReferenceGroup(nextGroupID, conn);

      //Fix Interface Unique names
      fixInterfaceUniqueNames(conn);
    }

    /**
     * Maps each section whose name is already stored to that stored ID and gives every other
     * section the next free ID, then rewrites form.SectionID through the map. Example:
     * nextSectionID=8, sections A (stored as 3) and B: A is removed with its old ID mapped to "3",
     * and B becomes "8". A form whose SectionID is not an old ID in this Vector gets null.
     */
    public void fixReferenceSection(int nextSectionID, Connection conn)
    {
      HashMap translate = new HashMap();
      for (int i=0; i<section.size(); i++)
      {
        section f = (section)section.elementAt(i);

        //Check is section allready in database - if so let link to that instead
        int exists = DbConnection.dLookupInt("SectionID", dk.p2e.blanket.database.DbNames.FORMSECTION, "Section='" + DbConnection.escapeSQL(f.Section) + "'", conn);
        // A positive result means a row with this name exists; the name is escaped before it goes
        // into the SQL text.
        if (exists>0) {
          // Removing shifts later elements down one place, so i is stepped back to visit the
          // element that now sits at i.
          section.remove(i);
          i--;
          translate.put(f.SectionID, "" + exists);
        }
        else
        {
          translate.put(f.SectionID, "" + nextSectionID);
          f.SectionID = "" + nextSectionID;
          nextSectionID++;
        }
      }

      for (int i=0; i<form.size(); i++)
      {
        form f = (form)form.elementAt(i);
        f.SectionID = (String) translate.get(f.SectionID);
      }
    }
    /**
     * Gives every form a new SagID with no existence check, so each form is written as a new one,
     * and then rewrites SagID in all Vectors that carry it. Section and usergroup rows have no
     * SagID and are not touched.
     */
    private void fixReferenceSag(int nextID, Connection conn)
    {
      HashMap translate = new HashMap();
      for (int i=0; i<form.size(); i++)
      {
        form formElement = (form)form.elementAt(i);

        // The old SagID is used as the map key before it is overwritten, so these two lines must
        // stay in this order.
        translate.put(formElement.SagID, "" + nextID);
        formElement.SagID = "" + nextID;
        nextID++;

        // The system name is replaced by whatever DbCreate.getNextValidSolutionName returns for
        // it, while the display name only gets " (copy)" appended, once, when a stored form has
        // exactly this name.
        formElement.SagSystemNavn = DbCreate.getNextValidSolutionName(conn, formElement.SagSystemNavn);
        String testExisting = DbConnection.dLookup("SagNavn", dk.p2e.blanket.database.DbNames.FORM, "SagNavn='" + DbConnection.escapeSQL(formElement.SagNavn) + "'", conn);
        if (!Parser.isEmpty(testExisting)) formElement.SagNavn = formElement.SagNavn + " (copy)";
      }

      // All forms are renumbered before any dependent row is touched, so a reference to any form
      // in this collection resolves, whatever the Vector order.
      for (int i=0; i<formconfig.size(); i++)
      {
        formconfig f = (formconfig)formconfig.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formfield.size(); i++)
      {
        formfield f = (formfield)formfield.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formpage.size(); i++)
      {
        formpage f = (formpage)formpage.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formfieldblock.size(); i++)
      {
        formfieldblock f = (formfieldblock)formfieldblock.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formstatus.size(); i++)
      {
        formstatus f = (formstatus)formstatus.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formstatusflow.size(); i++)
      {
        formstatusflow f = (formstatusflow)formstatusflow.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formstatusaction.size(); i++)
      {
        formstatusaction f = (formstatusaction)formstatusaction.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formstatusdepend.size(); i++)
      {
        formstatusdepend f = (formstatusdepend)formstatusdepend.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formstatusrouting.size(); i++)
      {
        formstatusrouting f = (formstatusrouting)formstatusrouting.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<forminterface.size(); i++)
      {
        forminterface f = (forminterface)forminterface.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formpermission.size(); i++)
      {
        formpermission f = (formpermission)formpermission.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formfieldlookup.size(); i++)
      {
        formfieldlookup f = (formfieldlookup)formfieldlookup.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formfieldcategory.size(); i++)
      {
        formfieldcategory f = (formfieldcategory)formfieldcategory.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formvariant.size(); i++)
      {
        formvariant f = (formvariant)formvariant.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formvariantfield.size(); i++)
      {
        formvariantfield f = (formvariantfield)formvariantfield.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }

      for (int i=0; i<formfieldchoice.size(); i++)
      {
        formfieldchoice f = (formfieldchoice)formfieldchoice.elementAt(i);
        f.SagID = (String) translate.get(f.SagID);
      }
    }


    /**
     * Numbers the fields from nextID, then maps parent fields and the FeltID of lookups,
     * categories, variants, variant fields and choices, plus DependFeltID on status depend and
     * routing rows. Example: old FeltIDs 5 and 9 with nextID 100 map 5 to "100" and 9 to "101", so
     * a child with ParentFeltID 9 becomes "101".
     */
    private void fixReferenceField(int nextID)
    {
      HashMap translate = new HashMap();
      for (int i=0; i<formfield.size(); i++)
      {
        formfield f = (formfield)formfield.elementAt(i);
        translate.put(f.FeltID, "" + nextID);
        f.FeltID = "" + nextID;
        nextID++;

        //States 3 and 4 are reset to 2
        if (f.StateID.equals("4") || f.StateID.equals("3")) { f.StateID = "2"; }
      }

      for (int i=0; i<formfield.size(); i++)  //Separate pass, since a parent field may come later in the list
      {
        formfield f = (formfield)formfield.elementAt(i);
        // A null parent stays null, while a parent that is not an old FeltID in this collection
        // becomes null.
        if (f.ParentFeltID!=null) f.ParentFeltID = (String) translate.get(f.ParentFeltID);
      }

      for (int i=0; i<formfieldlookup.size(); i++)
      {
        formfieldlookup f = (formfieldlookup)formfieldlookup.elementAt(i);
        f.FeltID = (String) translate.get(f.FeltID);
      }

      for (int i=0; i<formfieldcategory.size(); i++)
      {
        formfieldcategory f = (formfieldcategory)formfieldcategory.elementAt(i);
        f.FeltID = (String) translate.get(f.FeltID);
      }

      for (int i=0; i<formvariant.size(); i++)
      {
        formvariant f = (formvariant)formvariant.elementAt(i);
        f.FeltID = (String) translate.get(f.FeltID);
      }

      for (int i=0; i<formvariantfield.size(); i++)
      {
        formvariantfield f = (formvariantfield)formvariantfield.elementAt(i);
        f.FeltID = (String) translate.get(f.FeltID);
      }

      for (int i=0; i<formfieldchoice.size(); i++)
      {
        formfieldchoice f = (formfieldchoice)formfieldchoice.elementAt(i);
        f.FeltID = (String) translate.get(f.FeltID);
      }

      for (int i=0; i<formstatusdepend.size(); i++)
      {
        formstatusdepend f = (formstatusdepend)formstatusdepend.elementAt(i);
        f.DependFeltID = (String) translate.get(f.DependFeltID);
      }

      for (int i=0; i<formstatusrouting.size(); i++)
      {
        formstatusrouting f = (formstatusrouting)formstatusrouting.elementAt(i);
        f.DependFeltID = (String) translate.get(f.DependFeltID);
      }
    }

    /*
       Renumber pages and update the field references
     */
    private void fixReferencePage(int nextID)
    {
      // Pages are numbered in Vector order from nextID, and a field with a null PageID keeps it.
      HashMap translate = new HashMap();
      for (int i=0; i<formpage.size(); i++)
      {
        formpage f = (formpage)formpage.elementAt(i);
        translate.put(f.PageID, "" + nextID);
        f.PageID = "" + nextID;
        nextID++;
      }

      for (int i=0; i<formfield.size(); i++)  //For each field
      {
        formfield f = (formfield)formfield.elementAt(i);
        if (f.PageID!=null) f.PageID = (String) translate.get(f.PageID);
      }

    }

      /*
       Renumber field blocks and update the field and permission references
     */
    private void fixReferenceBlock(int nextID)
    {
      // Both fields and permissions may point to a block, and in each of them a null BlockID stays
      // null.
      HashMap translate = new HashMap();
      for (int i=0; i<formfieldblock.size(); i++)
      {
        formfieldblock f = (formfieldblock)formfieldblock.elementAt(i);
        translate.put(f.BlockID, "" + nextID);
        f.BlockID = "" + nextID;
        nextID++;
      }

      for (int i=0; i<formfield.size(); i++)  //For each field
      {
        formfield f = (formfield)formfield.elementAt(i);
        if (f.BlockID!=null) f.BlockID = (String) translate.get(f.BlockID);
      }

      for (int i=0; i<formpermission.size(); i++)  //For each permission
      {
        formpermission f = (formpermission)formpermission.elementAt(i);
        if (f.BlockID!=null) f.BlockID = (String) translate.get(f.BlockID);
      }

    }


    /**
     * Renumbers statuses, then maps every status reference: the form's initial, deleted and
     * questionnaire statuses, flow from and to, the action status with its shift and send-failed
     * targets, depend and routing statuses, permission status and interface create and update
     * statuses. None of these are null-checked, so a value that is not an old StatusID of this
     * collection becomes null.
     */
    private void fixReferenceStatus(int nextID)
    {
      HashMap translate = new HashMap();
      for (int i=0; i<formstatus.size(); i++)
      {
        formstatus f = (formstatus)formstatus.elementAt(i);
        translate.put(f.StatusID, "" + nextID);
        f.StatusID = "" + nextID;
        nextID++;
      }

      for (int i=0; i<form.size(); i++)
      {
        form f = (form)form.elementAt(i);
        f.InitialStatusID = (String) translate.get(f.InitialStatusID);
        f.DeletedStatusID = (String) translate.get(f.DeletedStatusID);
        f.QuestionaireSetStatusID = (String) translate.get(f.QuestionaireSetStatusID);
      }

      for (int i=0; i<formstatusflow.size(); i++)   //For each statusflow
      {
        formstatusflow f = (formstatusflow)formstatusflow.elementAt(i);
        f.FromStatusID = (String) translate.get(f.FromStatusID);
        f.ToStatusID = (String) translate.get(f.ToStatusID);
      }

      for (int i=0; i<formstatusaction.size(); i++)
      {
        formstatusaction f = (formstatusaction)formstatusaction.elementAt(i);
        f.StatusID = (String) translate.get(f.StatusID);
      }

      // Action targets are mapped in a second loop over the same Vector; each row's fields are
      // separate, so this gives the same result as mapping them in the first loop.
      for (int i=0; i<formstatusaction.size(); i++)
      {
        formstatusaction f = (formstatusaction)formstatusaction.elementAt(i);
        f.shiftStatusID = (String) translate.get(f.shiftStatusID);
        f.sendFailedStatusID = (String) translate.get(f.sendFailedStatusID);
      }

      for (int i=0; i<formstatusdepend.size(); i++)
      {
        formstatusdepend f = (formstatusdepend)formstatusdepend.elementAt(i);
        f.StatusID = (String) translate.get(f.StatusID);
      }

      for (int i=0; i<formstatusrouting.size(); i++)
      {
        formstatusrouting f = (formstatusrouting)formstatusrouting.elementAt(i);
        f.StatusID = (String) translate.get(f.StatusID);
        f.PositiveStatusID = (String) translate.get(f.PositiveStatusID);
        f.NegativeStatusID = (String) translate.get(f.NegativeStatusID);
      }

      for (int i=0; i<formpermission.size(); i++)
      {
        formpermission f = (formpermission)formpermission.elementAt(i);
        f.StatusID = (String) translate.get(f.StatusID);
      }

      for (int i=0; i<forminterface.size(); i++)
      {
        forminterface f = (forminterface)forminterface.elementAt(i);
        f.CreateStatusID = (String) translate.get(f.CreateStatusID);
        f.UpdateStatusID = (String) translate.get(f.UpdateStatusID);
      }
    }

    /**
     * Variant fields follow their variant through the map. FeltID on both Vectors was already
     * rewritten by fixReferenceField, which prepareCreate runs first.
     */
    private void fixReferenceVariant(int nextID)
    {
      HashMap translate = new HashMap();
      for (int i = 0; i < formvariant.size(); i++)
      {
        formvariant f = (formvariant) formvariant.elementAt(i);
        translate.put(f.VariantID, "" + nextID);
        f.VariantID = "" + nextID;
        nextID++;
      }

      for (int i=0; i<formvariantfield.size(); i++)
      {
        formvariantfield f = (formvariantfield)formvariantfield.elementAt(i);
        f.VariantID = (String) translate.get(f.VariantID);
      }

    }


    /*
        Fix for each lookup point to parent lookup id
     */
    private void fixReferenceLookup(int nextID)
    {
      // Lookups can point to a parent lookup in the same Vector, so every lookup is numbered
      // before any parent reference is mapped.
      HashMap translate = new HashMap();
      for (int i = 0; i < formfieldlookup.size(); i++)
      {
        formfieldlookup f = (formfieldlookup) formfieldlookup.elementAt(i);
        translate.put(f.LookupID, "" + nextID);
        f.LookupID = "" + nextID;
        nextID++;
      }

      for (int i = 0; i < formfieldlookup.size(); i++)
      {
        formfieldlookup f = (formfieldlookup) formfieldlookup.elementAt(i);
        // A null or "0" parent is kept as written and stands for no parent; any other value is
        // looked up, and one that is not an old LookupID becomes null.
        if (f.ParentLookupID!=null && !f.ParentLookupID.equals("0")) f.ParentLookupID = (String) translate.get(f.ParentLookupID);
      }
    }

    /**
     * Works like fixReferenceSection, but matches groups on Groupname and maps the form's default
     * internal and external groups, permission groups and status action send groups.
     */
    private void fixReferenceGroup(int nextGroupID, Connection conn) {
      HashMap translate = new HashMap();
      for (int i = 0; i < usergroup.size(); i++)
      {
        usergroup g = (usergroup) usergroup.elementAt(i);

        //Check is group allready in database - if so let link to that instead
        int exists = DbConnection.dLookupInt("GroupID", dk.p2e.blanket.database.DbNames.GROUP, "Groupname='" + DbConnection.escapeSQL(g.Groupname) + "'", conn);
        if (exists>0) {
          usergroup.remove(i);
          i--;
          translate.put(g.GroupID, "" + exists);
        }
        else
        {
          translate.put(g.GroupID, "" + nextGroupID);
          g.GroupID = "" + nextGroupID;
          nextGroupID++;
        }
      }

      for (int i=0; i<form.size(); i++)
      {
        form f = (form)form.elementAt(i);
        f.DefaultInternalGroupID = (String) translate.get(f.DefaultInternalGroupID);
        f.DefaultExternalGroupID = (String) translate.get(f.DefaultExternalGroupID);
      }

      for (int i=0; i<formpermission.size(); i++)
      {
        formpermission f = (formpermission)formpermission.elementAt(i);
        f.GroupID = (String) translate.get(f.GroupID);
      }

      for (int i=0; i<formstatusaction.size(); i++)
      {
        formstatusaction f = (formstatusaction)formstatusaction.elementAt(i);
        f.sendGruppeID = (String) translate.get(f.sendGruppeID);
      }
    }

    /**
     * Replaces each interface name with the one DbCreate.getNextValidInterfaceName returns for it
     * against this connection.
     */
    public void fixInterfaceUniqueNames(Connection conn)
    {
      for (int i=0; i<forminterface.size(); i++)
      {
        forminterface f = (forminterface)forminterface.elementAt(i);
        f.InterfaceName = DbCreate.getNextValidInterfaceName(conn, f.InterfaceName);
      }

    }


  }
