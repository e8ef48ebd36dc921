/*
 * Builds and queues an HTML email of token links to allocation units and their premium lines when
 * the email field of a task record is saved. afterUpdateItem loads field and table names from
 * configuration, reads the unit the task points at and looks up that unit's PATH. For a unit whose
 * PATH is not "1" it lists that unit's visible child units with their matching premiums; for a
 * PATH "1" unit it walks each visible child and renders that child's own children as a separate
 * section. populateLinesUnits and populateLinesPremiums share the instance fields rootUnitDataID,
 * unitsSorted, unitsLookup and unitFilter, so units must be loaded before premiums and the lists
 * reset between sections.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.token.TokenHandler;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Send email to the recieper 
 * 
 */
public class FormEventsTasklistEmail extends CodeunitFormevents {
    
    @Override
    public void afterUpdateItem() throws Exception {

        // Configuration is reloaded into the instance fields on each save, before any field name
        // below is used.
        getConfiguration();

        Field email=c.fields.getElementByFieldName(fieldEmail);
        if (email.needsDatabaseUpdate) {//Only process if triggered by changes
            // Starts as the unit the task points at; the PATH "1" branch later overwrites it with
            // each child unit in turn.
            rootUnitDataID=Parser.getInteger(c.fields.getElementByFieldName(fieldUnitPointer).FieldValue);
            //Check if root node or not
            boolean isRootItemParent=false;
            // A missing unit gives a null PATH and is handled like any non-"1" unit.
            String path=DbConnection.dLookup("PATH", DbNames.DATA_PREFIX + unitTableName, "DataID="+rootUnitDataID, c.getConnection());
            if (path!=null && path.equals("1"))
                isRootItemParent=true;
            
           // Example: IGROUP 4, IGROUP2 7 and IGROUP3 9 give "4,7,9", which populateLinesPremiums
           // puts in an IN clause on the premium type's IGROUP column.
           typeFilter    =Parser.getInteger(c.fields.getElementByFieldName(fieldTypeFilter).FieldValue)+","+
                          Parser.getInteger(c.fields.getElementByFieldName(fieldTypeFilter+"2").FieldValue)+","+                           
                          Parser.getInteger(c.fields.getElementByFieldName(fieldTypeFilter+"3").FieldValue);

            String emailSendto=email.FieldValue;

            // Body order is header, separator, instruction text, separator, link lists, separator,
            // footer.
            StringBuilder emailContent=new StringBuilder();
            emailContent.append(emailHeader);
            emailContent.append(emailSectionSeparator);
            emailContent.append(   c.fields.getElementByFieldName(fieldInstruction).FieldValue);
            emailContent.append(emailSectionSeparator);


            /*
             * If not the root, render one page 
             */
            if (!isRootItemParent) {
                // Units must be loaded first because the premium query filters on unitFilter and
                // attaches rows through unitsLookup.
                populateLinesUnits();
                populateLinesPremiums();
                emailContent.append(renderListOfTokenLinks());
            } else {
                /*
                 * If the root item (Multiple items), render all the details. 
                 */
                String table=DbNames.DATA_PREFIX + unitTableName;
                // Selects the visible direct children of the PATH "1" unit; each becomes the
                // parent for one section.
                String sqlLines = "SELECT DataID, COUNTRY FROM "+ table +" WHERE "+ table +".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) AND "+ unitFieldParentRef +"="+ rootUnitDataID;
                ResultSet rs = null;
                try {
                    rs=c.getConnection().createStatement().executeQuery(sqlLines);
                    while (rs.next()) {         
                        // Pointing rootUnitDataID at the child makes both populate methods work on
                        // that child's own children.
                        this.rootUnitDataID=rs.getInt("DataID");
                        populateLinesUnits();
                        populateLinesPremiums();
                        // The child's COUNTRY value is escaped and shown between two rules as the
                        // section heading.
                        emailContent.append("<hr>").append(escapeHtml(rs.getString(2))).append("<hr>");
                        emailContent.append(renderListOfTokenLinks());
                        
                        //Reset objects for next loop
                        unitsSorted=new ArrayList<>();
                        unitsLookup=new Hashtable<>();
                        unitFilter=new StringBuilder("0");
                    }
                }catch (Exception e) {
                    // A query failure is printed and swallowed, so the email is still sent with
                    // whatever sections were built before it.
                    e.printStackTrace();
                } finally {
                    DbClose.close(rs);
                }                
            }//end if else 

            emailContent.append(emailSectionSeparator);
            emailContent.append(emailFooter);


            String subject=c.fields.getElementByFieldName(fieldSubject).FieldValue;
            // An empty subject field falls back to the configured default subject.
            if (Parser.isEmpty(subject)) subject=emailSubject;
             
            SendMailInterface.sendMessageQueued(emailSendto,subject, emailContent.toString(), c.getConnection());

        }//end if traggered by change 
    }
    
    /**
     * Names of form fields, tables and interfaces, all filled by getConfiguration and empty before
     * it runs.
     */
    String fieldEmail      ="";
    String fieldSubject    ="";
    String fieldTypeFilter ="";
    String fieldInstruction="";
    String fieldUnitPointer="";
    String emailSubject    ="";
    String emailHeader     ="";
    String emailFooter     ="";
    String unitTableName   ="";
    String unitFieldName   ="";
    String unitFieldAddress="";
    String unitFieldParentRef="";
    String unitFieldYear   ="";
    String unitFieldSetupRef="";
    String premiumTableName="";
    String premiumFieldUnitRef="";
    String interfaceUnit="";
    String interfaceUnitNew="";
    String interfacePremium="";
    String ignorePremiumsWith="";

    /**
     * Parent unit whose direct children the populate methods read for the current section.
     */
    int rootUnitDataID=0;
    static final String emailSectionSeparator="<br>\n\n";
    /**
     * Comma-separated IGROUP values built in afterUpdateItem and used by the premium query.
     */
    String typeFilter="";


    /**
     * Each value falls back to the given default when the key is not configured.
     */
    private void getConfiguration() {

         fieldEmail =getConfigurationValue("fieldEmail","EMAIL");
         fieldSubject =getConfigurationValue("fieldSubject","SUBJECT");
         fieldTypeFilter=getConfigurationValue("fieldTypeFilter","IGROUP");
         fieldInstruction=getConfigurationValue("fieldInstruction","INTRUCTION");
         fieldUnitPointer=getConfigurationValue("fieldUnitPointer","ALLOCATIONUNIT");
         emailSubject=getConfigurationValue("emailSubject","Your input is needed");
         emailHeader =getConfigurationValue("emailHeader","Hello");
         emailFooter =getConfigurationValue("emailFooter","Best regards");
         unitTableName=getConfigurationValue("unitTableName","allocationunit");
         unitFieldParentRef=getConfigurationValue("unitFieldParentRef","PARENTUNIT");
         unitFieldName=getConfigurationValue("unitFieldName","NAME");
         unitFieldAddress=getConfigurationValue("unitFieldAddress","ADDRESS");
         unitFieldYear=getConfigurationValue("unitFieldYear","YEAR");
         unitFieldSetupRef=getConfigurationValue("unitFieldSetupRef","COMPANY");
         premiumTableName=getConfigurationValue("premiumTableName","allocationunitpremium");
         premiumFieldUnitRef=getConfigurationValue("premiumFieldUnitRef","ALLOCATIONUNIT");
         ignorePremiumsWith=getConfigurationValue("ignorePremiumsWith","DIC/DIL");
         interfaceUnit=getConfigurationValue("interfaceUnit","apchangeunit");
         interfaceUnitNew=getConfigurationValue("interfaceUnitNew","apcreateunit");
         interfacePremium=getConfigurationValue("interfacePremium","apchangepremium");
    }//end method 
    
    
    /**
     * Only units with at least one premium are listed; the create-child link is always added at
     * the end of each list.
     */
    private String renderListOfTokenLinks() {
       StringBuilder s=new StringBuilder();
       //Create list

       s.append("<ul>");
       for (int i=0;i<unitsSorted.size();i++) {
            TaskListLink unit=unitsSorted.get(i);
            // populateLinesUnits set the unit's interface to the premium interface, so this
            // assignment decides that the unit's own link token uses the unit interface.
            unit.interfaceName=interfaceUnit;
            
            /**
             * Wrap the URL in token reference 
             */ 
            if (unit.hasSubitems()) {
                s.append(unit.buildHtml());
            }
       }
       // The create link is built from the task's unit field, not rootUnitDataID, so in the PATH
       // "1" branch every section carries the same link.
       s.append("<li>").append(getCreateChildLink()).append("</li>");

       s.append("</ul>");
       return s.toString();
    }//end method 


    /**
     * Add link to create new child object
     */
    private String getCreateChildLink() {
        int UnitDataID=Parser.getInteger(c.fields.getElementByFieldName(fieldUnitPointer).FieldValue);
        
        String tableName=DbNames.DATA_PREFIX + unitTableName;
        // Example with default names: unit 42 with COMPANY 7 and YEAR Y gives
        // "&DATA_PARENTUNIT_NEW=42&DATA_YEAR_NEW=Y&DATA_COMPANY_NEW=7", copying the year and
        // company from the parent unit.
        String createParameters=
                "&DATA_"+ unitFieldParentRef +"_NEW="+ UnitDataID +
                "&DATA_"+ unitFieldYear +"_NEW="+ DbConnection.dLookupInt(unitFieldYear,tableName,"DataID="+UnitDataID, c.getConnection()) +
                "&DATA_"+ unitFieldSetupRef +"_NEW="+ DbConnection.dLookupInt(unitFieldSetupRef,tableName,"DataID="+UnitDataID, c.getConnection());


         //Wrap the call with the new child update interface 
        String newUrl= ServletURL.getServerInterfaceUrl(interfaceUnitNew,"1"+createParameters);
       
        
        // The link points at the new-unit interface URL with the parent, year and company
        // prefilled.
        return "<a href='"+ newUrl +"'>Create new location</a>";
        
    }//end method 

    /**
     * Returns null for null input and replaces the five HTML-special characters; example: "A&B
     * <x>" becomes "A&amp;B &lt;x&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<': s.append("&lt;"); break;
                case '>': s.append("&gt;"); break;
                case '&': s.append("&amp;"); break;
                case '"': s.append("&quot;"); break;
                case '\'': s.append("&#39;"); break;
                default: s.append(ch);
            }
        }
        return s.toString();
    }

    /**
     * Starts with "0" so the premium IN list has an entry even when no units are found; units 12
     * and 15 make it "0,12,15".
     */
    StringBuilder   unitFilter =new StringBuilder("0");
    /**
     * unitsSorted keeps the query's order for rendering, while unitsLookup maps a unit DataID to
     * its link so premium rows can be attached to it.
     */
    ArrayList<TaskListLink>   unitsSorted=new ArrayList<>();
    Hashtable<Integer,TaskListLink>        unitsLookup=new Hashtable<>();

    /**
     * Compile the units
     */
    private void populateLinesUnits() {
        // The unit form's ID is stored on each link and later used to build its token.
        int     unitSagID   =c.getDefinition(unitTableName).FORMID;
       
        

        String table=DbNames.DATA_PREFIX + unitTableName;
        // Selects visible child units of rootUnitDataID, skipping any whose status is marked
        // hidden in formstatus.
        String sqlLines = "SELECT DataID, "+ unitFieldName +","+ unitFieldAddress +" FROM "+ table +" WHERE "+ table +".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) AND "+ unitFieldParentRef +"="+ rootUnitDataID;
        ResultSet rs = null;
        try {
                //Establish base data 
                rs=c.getConnection().createStatement().executeQuery(sqlLines);
                while (rs.next()) {   
                      

                      int unitDataID=rs.getInt("DataID");
                      // Link text is "name: address", escaped later in buildHtml.
                      String  unitTitle= rs.getString(unitFieldName)+": "+rs.getString(unitFieldAddress);
                       
                      
                      //Add to the arrays 
                      TaskListLink item=new TaskListLink(unitSagID,unitDataID,unitTitle,interfaceUnit);
                      item.interfaceName=interfacePremium;
                      unitsSorted.add(item);
                      unitsLookup.put(unitDataID, item);
                      // Each unit DataID is added to the IN list the premium query uses.
                      unitFilter.append(",").append(unitDataID);
                } 

        } catch (Exception e) {
            // A failure is printed and swallowed, leaving whatever units were read before it.
            e.printStackTrace();
             
        } finally {
            DbClose.close(rs);
        }//end finally 
        
    }//end method 

    private void populateLinesPremiums() {
        // The premium form's ID is stored on each premium link for its token.
        int premiumSagID=c.getDefinition(premiumTableName).FORMID;
        
        String typeTable    =DbNames.DATA_PREFIX+   "premiumtype";
        String premiumTable =DbNames.DATA_PREFIX+ premiumTableName;

        //Ignore certain premiums
        String premiumNameFilter=Parser.isEmpty(ignorePremiumsWith)? "" : " AND "+ typeTable +".NAME NOT LIKE '%"+ DbConnection.escapeSQL(ignorePremiumsWith) +"%'"; 
        // Applied only when typeFilter is not empty.
        String whereTypeFilter=Parser.isEmpty(typeFilter)? "" : " AND "+ typeTable +".IGROUP IN ("+ typeFilter +")";

        // Joins premium lines to their types and keeps lines under the collected units where both
        // the line and its type have non-hidden statuses, dropping types whose NAME contains
        // ignorePremiumsWith and, if set, types outside the IGROUP list.
        String sqlLines="SELECT " + premiumTable+".DataID, "+ premiumTable+ "."+ premiumFieldUnitRef +", "+ typeTable +".Resume"+
               " FROM "+ premiumTable +
                 " JOIN "+ typeTable +" ON "+premiumTable +".TYPE = "+ typeTable +".DataID" +
               " WHERE "+ premiumFieldUnitRef +" IN (" + unitFilter+ ") "+
               premiumNameFilter +
               " AND "+ typeTable +".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) "+
               " AND "+ premiumTable +".StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) "+
               whereTypeFilter; 

        ResultSet rs = null;
        try {
            rs=c.getConnection().createStatement().executeQuery(sqlLines); 
            while (rs.next()) {            
            
                TaskListLink premiumItem=new TaskListLink(premiumSagID,rs.getInt("DataID"),rs.getString("Resume"),interfacePremium);
                // The premium's unit reference selects the unit link it is nested under.
                TaskListLink unitItem=unitsLookup.get(rs.getInt(premiumFieldUnitRef));
                unitItem.addSubItem(premiumItem);
                
                
            }
        } catch (Exception e) {
            e.printStackTrace();
             
        } finally {
            DbClose.close(rs);
        }//end finally 
        

    }//end method 


  

    /**
     * One link in the email: a unit or premium record with its child links, rendered as a nested
     * HTML list item.
     */
    public class TaskListLink {
        int SagID;
        int DataID;
        String name;
        String interfaceName;
        
        /**
         * Child links in insertion order; for a unit these are its premium lines.
         */
        ArrayList<TaskListLink> values=new ArrayList<>();
        
        public TaskListLink(int SagID,int DataID,String name,String interfaceName) {
            this.SagID      =SagID;
            this.DataID     =DataID;
            this.name       =name;
            this.interfaceName=interfaceName;
        }
        public void addSubItem(TaskListLink item) {
            values.add(item);
        }
        public boolean hasSubitems() {
            return !values.isEmpty();
        }

        /**
         * Renders recursively: the token is the href, the name is escaped, and children become a
         * nested list inside the same item.
         */
        public String buildHtml() {
            String token=TokenHandler.getTokenValue(SagID, DataID, interfaceName);
            StringBuilder s=new StringBuilder();
           
            s.append("<li>")
             .append("<a href='")
             .append(token)
             .append("'>")
             .append(escapeHtml(name))
             .append("</a>");
             
            
            if (!values.isEmpty()) {
                s.append("<ul>");
                for (int i=0;i<values.size();i++) 
                    s.append(values.get(i).buildHtml());
                s.append("</ul>");
            }
            s.append("</li>");
            return s.toString();    
        }
    }//end internal class

}//end class
