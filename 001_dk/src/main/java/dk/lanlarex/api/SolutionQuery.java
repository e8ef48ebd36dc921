/*
 * Builds a list query against one solution and runs it once. Criteria, OR/AND markers, sort order
 * and page settings are written as numbered or named entries into a Hashtable of request-style
 * parameters. executeQuery adds the selected fields, then hands the table and a list Command bound
 * to the session's connection to FormViewListDataQuery, and wraps that handler in a
 * SolutionQueryResultSet. All criteria and markers share one counter so their order is kept, and a
 * marker is only accepted right after a field criterion.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.view.FormViewListDataQuery;
import dk.p2e.blanket.html.HttpNames;

import java.util.ArrayList;
import java.util.Hashtable;

public class SolutionQuery
{

    public SolutionQuery(int SagID, Session sessionReference) {
        this.initialize(SecurityFactory.getSystemUser(), SagID, sessionReference);
    }

    public SolutionQuery(int SagID, Session sessionReference, Security user) {
        this.initialize(user, SagID, sessionReference);
    }

    /**
     * The list command is prepared for export without links, and a page size of 100 is stored
     * unless setLimit or setLimitAndOffset replaces it later.
     */
    private void initialize(Security user, int SagID, Session sessionReference)
    {
        session = sessionReference;
        this.user = user;
        String commandName = "list";
        command = new Command(SagID, 0, commandName,true);
        command.conn = session.getConnection();
        command.flagNoLinks = true;
        command.flagExport = true;
        command.initialize();
        this.setLimit(100);
    }

    @Override
    public SolutionQuery clone()
    {
        // The copy gets a fresh Command through the constructor, then takes over the query state;
        // isExecuted is not copied, so a clone of an executed query can still be run.
        SolutionQuery objClone = new SolutionQuery(this.command.SagID,this.session,this.user);
        objClone.selectFields = new StringBuilder(this.selectFields);
        // The Hashtable clone is shallow, but its keys and values are Strings, so later changes to
        // either query do not reach the other.
        objClone.query = (Hashtable) this.query.clone();
        objClone.sortOrder = this.sortOrder;
        objClone.criterionCounter = this.criterionCounter;
        objClone.lastElementWasFieldCriterion = this.lastElementWasFieldCriterion;
        return objClone;
    }


    Session session;
    Command command;
    Security user;



    //Query Parts
    Hashtable query = new Hashtable<String,String>();
    /**
     * Field names are kept space separated and are written into the query only by finalizeQuery.
     */
    StringBuilder selectFields = new StringBuilder("");
    String sortOrder = null;
    int criterionCounter = 0;
    boolean lastElementWasFieldCriterion = false;


    public void addSelectField(String fieldname)
    {
        if (selectFields.length()>0)
            selectFields.append(" ");
        selectFields.append(fieldname);
    }

    public void addWhereCriterion(String fieldname, int fieldValue) {
        this.addWhereCriterion(fieldname, QueryPart.EQUALS, ""+fieldValue);
    }

    public void addWhereCriterion(String fieldname, String fieldValue) {
        if (fieldValue==null)
            fieldValue="";
        this.addWhereCriterion(fieldname, QueryPart.EQUALS, fieldValue);
    }

    /**
     * Values are joined with commas, e.g. [3, 7, 9] becomes "3,7,9"; an empty list gives an empty
     * value.
     */
    public void addWhereInList(String fieldname, ArrayList<Integer> values)
    {
        StringBuilder list = new StringBuilder();
        for (int j=0;j<values.size();j++)
        {
            list.append(values.get(j));
            if (j<values.size()-1)
                list.append(",");
        }
        addWhereCriterion(fieldname, QueryPart.IN_LIST, list.toString() );
    }   
    

    /**
     * Each criterion takes the next counter number, e.g. the first call writes field, operator and
     * value under the three prefixes with suffix 1.
     */
    public void addWhereCriterion(String fieldname, int operator, String fieldValue)
    {
        criterionCounter++;
        query.put(HttpNames.QUERY_FIELD_PREFIX+criterionCounter,fieldname);
        query.put(HttpNames.QUERY_OPERATOR_PREFIX+criterionCounter,""+operator);
        query.put(HttpNames.QUERY_VALUE_PREFIX+criterionCounter,fieldValue);
        lastElementWasFieldCriterion = true;
    }

    public void addWhereOR() throws Exception
    {
        criterionCounter++;
        if (!lastElementWasFieldCriterion) throw new Exception ("Missing previous criterion");
        // A marker slot has an empty field and value with a fixed operator code, and it clears the
        // flag so two markers cannot follow each other.
        query.put(HttpNames.QUERY_FIELD_PREFIX+criterionCounter,"");
        query.put(HttpNames.QUERY_OPERATOR_PREFIX+criterionCounter,"0");
        query.put(HttpNames.QUERY_VALUE_PREFIX+criterionCounter,"");
        lastElementWasFieldCriterion = false;
    }

    public void addWhereAND() throws Exception
    {
        criterionCounter++;
        if (!lastElementWasFieldCriterion) throw new Exception ("Missing previous criterion");
        query.put(HttpNames.QUERY_FIELD_PREFIX+criterionCounter,"");
        query.put(HttpNames.QUERY_OPERATOR_PREFIX+criterionCounter,"1000");
        query.put(HttpNames.QUERY_VALUE_PREFIX+criterionCounter,"");
        lastElementWasFieldCriterion = false;
    }


    public void setSortOrder(String fieldname, boolean isReverse)
    {
    if (isReverse)
        query.put(HttpNames.SORT_ZA,fieldname);
    else
        query.put(HttpNames.SORT_AZ,fieldname);
    }
    
    
    public void setSortOrderAscending(String fieldname)
    { setSortOrder(fieldname,false);} 

    public void setSortOrderDescending(String fieldname)
    { setSortOrder(fieldname,true);}

    
    public void setLimit(int limit)
    {
        query.put(HttpNames.PAGE_SIZE,limit+"");
    }

    public void setLimitAndOffset(int limit, int offset)
    {
        query.put(HttpNames.PAGE_SIZE,limit+"");
        // The offset is turned into a page number by integer division, e.g. limit 20 and offset 45
        // give page 2.
        query.put(HttpNames.PAGE_OFFSET,Math.round(offset/limit)+"");
    }

    public void setHiddenMode(boolean showHidden) {
        command.listHiddenMode = showHidden;
    }


    private void finalizeQuery()
    {
        query.put(HttpNames.QUERY_SHOWFIELD,selectFields.toString());
    }
    

    boolean isExecuted = false;
    public SolutionQueryResultSet executeQuery()
    {
        // A query object runs only once; clone it to run the same criteria again.
        if (isExecuted)
            throw new RuntimeException("Cannot execute queries twice");
        isExecuted = true;

        this.finalizeQuery();

        FormViewListDataQuery handler = new FormViewListDataQuery(this.command, this.user);
        handler.showList(query);
        return new SolutionQueryResultSet(this.command.SagID, this.session, handler);
    }



    /**
     *
     * simplified executeQuery that throws base Java exceptions 
     * 
     */
    public SolutionQueryResultSet executeQueryChecked() throws Exception
    {
        // Only RuntimeExceptions, such as the repeat-execution error, are wrapped into a checked
        // Exception.
        try {
            return this.executeQuery();
        } catch (RuntimeException re) {
            throw new Exception(re);
        }
    }


}
