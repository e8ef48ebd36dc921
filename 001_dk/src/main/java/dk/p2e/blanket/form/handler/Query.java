/*
 * Holds the search state of a list view: an ordered vector of criteria and AND/OR block markers,
 * the sort and grouping columns, paging, and which fields are shown. From that state it builds the
 * SQL ORDER BY, LIMIT and WHERE fragments, the request parameters that recreate the search in a
 * link, and an HTML summary in which each criterion has a delete link. ElementAdd and
 * ElementAddList fold a new equality criterion holding an integer into the preceding criterion on
 * the same field instead of adding a new element. Indexes in the criteria vector are shared by the
 * summary's delete links, the link parameters and ElementRemove.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class Query implements Serializable{
	// where list
	Vector criterions=new Vector();

	//order by
    boolean sortActive=false;
    /**
     * Also read by getDefaultSorting, so the last direction still applies after sorting is
     * switched off.
     */
    boolean sortDescending=false;
    String sortQuerySQL="";
    String sortFieldnameDisplay;
    String sortFieldnameSystem;
    /**
     * True when the sort reference contains a dot or starts with "(", which tells getSortOrderSQL
     * not to prefix it with the list's table name.
     */
    boolean sortContainsTablename=false;

    /**
     * Keeps sortDescending and sortFieldnameSystem, so the default ORDER BY may still end in DESC.
     */
    public void setSortOff(){
        sortActive=false;
        sortQuerySQL="";
        sortFieldnameDisplay=null;
    }
    public boolean isSortingActive(){
        return sortActive;
    }

    /**
     * Drops only a sort whose reference names another table or is a parenthesised expression; a
     * plain column sort stays.
     */
    public void deactivateRelatedSorting(){
        if(sortContainsTablename){
            setSortOff();
        }
    }

    public void setSortOrderDircetion(boolean isDescending){
        sortDescending = isDescending;
    }
	public void setSortOrder(String sortCommand,String fieldReference,String fieldNameDisplay,boolean isDescending){
        sortActive = true;
        sortFieldnameSystem = sortCommand;
        sortContainsTablename = (fieldReference.contains("."))||(fieldReference.startsWith("("));
        
        //toggle ASC DESC
		if(sortQuerySQL.equals(fieldReference)||isDescending){
            sortDescending=true;
			sortQuerySQL= fieldReference + " DESC";
			sortFieldnameDisplay= fieldNameDisplay + " Z-A";
		}else{
            sortDescending=false;
			sortQuerySQL= fieldReference;
			sortFieldnameDisplay= fieldNameDisplay + " A-Z";
		}
	}

    public boolean getSortActive(){
        return sortActive;
    }
    public String getSortFieldnameSystem(){
		return sortFieldnameSystem;
	}

//group
    boolean groupActive=false;
    boolean groupDescending=false;
    String groupQuerySQL="";
    String groupFieldnameDisplay;
    String groupFieldnameSystem;
    boolean groupContainsTablename=false;

    public void setGroupingOff(){
        groupActive=false;
        groupQuerySQL="";
        groupFieldnameDisplay=null;
    }
	public void setGroupingOrder(String groupCommand,String fieldReference,String fieldNameDisplay,boolean isDescending){
        groupActive = true;
        groupFieldnameSystem = groupCommand;
        groupContainsTablename = (fieldReference.contains("."))||(fieldReference.startsWith("("));

        //toggle ASC DESC
		if(groupQuerySQL.equals(fieldReference)||isDescending){
            groupDescending=true;
			groupQuerySQL= fieldReference + " DESC";
			groupFieldnameDisplay= "Group " + fieldNameDisplay + " Z-A";
		}else{
            groupDescending=false;
			groupQuerySQL= fieldReference;
			groupFieldnameDisplay= "Group " + fieldNameDisplay + " A-Z";
		}
	}

    public boolean getGroupingActive(){
        return groupActive;
    }
    public String getGroupingFieldnameSystem(){
		return groupFieldnameSystem;
	}
    
    /**
     * Grouping comes before sorting. Example: table "T", group "Dept" ascending and sort "x.Name"
     * descending give "ORDER BY T.Dept, x.Name DESC"; with neither active the default order is
     * used.
     */
    public String getSortOrderSQL(String tablename){
        if(sortActive || groupActive){
            StringBuilder order=new StringBuilder("ORDER BY ");

            if(groupActive){
                if(!groupContainsTablename){
                    order.append(tablename).append(".");
                }
                order.append(groupQuerySQL);
            }
            if(groupActive && sortActive){
                order.append(", ");
            }
            if(sortActive){
                if(!sortContainsTablename){
                    order.append(tablename).append(".");
                }
                order.append(sortQuerySQL);
            }
            return order.toString();
        }else{
            return getDefaultSorting();
        }
	}

	public String getDefaultSorting(){
		// Orders by the first selected column, for example "ORDER BY 1  DESC" when the last
		// direction was descending.
		return defaultSortOrderSQL + (sortDescending?" DESC":"");
	}
    private static String defaultSortOrderSQL="ORDER BY 1 ";

	// limit page
	int pageSize=20;
	int pageOffset =0;

	public void setPageOffset (int number){
		pageOffset=number;
	}

    public void setPageSize (int number){
		// The offset is reset because a page number chosen under the old size may no longer match
		// the same rows.
		pageOffset=0;
		pageSize=number;
	}

    /**
     * Example: page size 20 and offset 3 give "LIMIT 20 OFFSET 60"; offset 0 leaves out OFFSET.
     */
    public String getLimitSQL (){
		if(pageOffset == 0){
			return "LIMIT " + pageSize;
		}else{
			return "LIMIT " + pageSize + " OFFSET "+( pageOffset * pageSize );
		}
	}

	public int getPageSize(){
		return pageSize;
	}
	public int getPageOffset(){
		return pageOffset;
	}

    /**
     * Refers to the list or heat set once initializeFieldSelection has run, so changes made
     * through it are kept in that set; before that it is a separate empty set.
     */
    private HashSet displayFieldListMap=new HashSet();
    private HashSet displayFieldListMapList=new HashSet();
    private HashSet displayFieldListMapHeat=new HashSet();
    
    //select the field set for the list (10) or heat (15) command
    public void initializeFieldSelection(int command){
        // Any other command leaves the current selection unchanged.
        switch(command){
            case Command.COMMAND_LIST:
                displayFieldListMap=displayFieldListMapList;
                break;
            case Command.COMMAND_HEAT:
                displayFieldListMap=displayFieldListMapHeat;
                break;
        }
    }
    private HashSet displayFieldListMap(){
        return displayFieldListMap;
    }
     //field display
	public void setDisplayFields(String fieldnameList){
        // Splits on single spaces, so an empty or double-spaced list adds an empty name and
        // displayFields() then reports true.
        String displayFieldsList = fieldnameList.trim();
        HashSet fieldList = displayFieldListMap();
        // Clears the set currently selected, that is, the list or heat set itself.
        fieldList.clear();
        String[] fields = displayFieldsList.split(" ");
        for(int i=0;i<fields.length;i++){
            fieldList.add(fields[i]);
        }
    }
    /**
     * Check if any display fields are selected.
     * @return true if at least one field is selected.
     */
	public boolean displayFields(){
        return !displayFieldListMap().isEmpty();
	}
    
    /**
     * Check if list fiields should be displayed.
     */
    public boolean displayFieldListContains(String name){
        return displayFieldListMap().contains(name);
    }
    
    /**
     * Return delimited list of field names.
     */
    private String getFieldDisplayList(){
        StringBuilder list = new StringBuilder();
    	Iterator i = displayFieldListMap().iterator();
        while(i.hasNext()){
            list.append((String)i.next()).append(" ");
        }
        // HashSet gives no fixed order, so the names may come out in any order.
        return list.toString().trim();
    }
    
    /**
     * Add multiple list part of query.
     * Items are added by call to ElementAdd
     * @param more
     */
    public void ElementAddList(Vector more){
        // Only the first new element is checked: it is merged into the last existing criterion
        // when both use the same field, the last uses EQUALS or IN_LIST, the new one uses EQUALS
        // and its value is an integer. The merged element is removed from the caller's vector, and
        // the rest is appended.
        if(criterions.size()>0 && more.size()>0){
            QueryPart firstNewItem = (QueryPart)more.firstElement();
            QueryPart lastItem = (QueryPart)criterions.lastElement();
            //test criterion for match: field, operator
            if(lastItem.fieldName.equals(firstNewItem.fieldName)
            && (lastItem.operator == QueryPart.EQUALS || lastItem.operator == QueryPart.IN_LIST)
            &&  firstNewItem.operator == QueryPart.EQUALS ){
                //match found. Append new value to list and remove the element that was added
                if(Parser.isInteger(firstNewItem.value)){
                    lastItem.appendListValue(firstNewItem.value,firstNewItem.fieldDisplayValue);
                    more.removeElementAt(0);
                }
            }
        }
        criterions.addAll(more);
    }
    
    /**
     * Add query element.
     */
	public void ElementAdd(int queryFieldID, String queryFieldName , int operator, String queryFeldValue, String fieldDisplayname, String fieldDisplayValue, String fieldRequestValue){
        QueryPart firstNewItem = new QueryPart(queryFieldID, queryFieldName,operator, queryFeldValue,fieldDisplayname,fieldDisplayValue,fieldRequestValue);
        // Same merge as ElementAddList, except the last criterion must use EQUALS; an IN_LIST last
        // criterion gets a new element.
        if(criterions.size()>0){
            QueryPart lastItem = (QueryPart)criterions.elementAt(criterions.size()-1);
            //test criterion for match: field, operator
            if(lastItem.fieldName.equals(queryFieldName)
            && lastItem.operator == QueryPart.EQUALS
            &&  firstNewItem.operator == QueryPart.EQUALS ){
                //match found. Append new value to list instead of adding a new element
                if(Parser.isInteger(firstNewItem.value)){
                    lastItem.appendListValue(firstNewItem.value,firstNewItem.fieldDisplayValue);
                    return;
                }
            }
        }
        criterions.add(firstNewItem);
	}
    
	public void ElementAddOrBlock(){
        criterions.add(new QueryPart(QueryPart.OR));
	}

	public void ElementAddAndBlock(){
        criterions.add(new QueryPart(QueryPart.AND));
	}

	public void ElementRemove(int number){
        // Guards only the empty vector; an index outside the vector still throws.
        if(!criterions.isEmpty()){
            criterions.remove(number);
        }
	}
    
    public Vector getQueryParts(){
        // Returns the live vector, so changes by the caller change this query.
        return criterions;
    }
    
    /**
     * Builds HTML listing grouping, then sorting, then each criterion or block with a delete link
     * whose index matches ElementRemove; returns "" when none is set.
     */
    public String getListOfParts(Command c){
        StringBuilder where=new StringBuilder("");
        boolean hasContent=false;

        if(groupActive){
            hasContent=true;
            where.append(ElementContent.LIST_PARAM_SORT_start);
            where.append(groupFieldnameDisplay+ " " + ElementCommand.groupLink(c.SagID,"",c.style.ButtonSearchRemove,StyleNames.FIELD_GROUP));
            where.append(ElementContent.LIST_PARAM_SORT_end);
        }
        if(sortActive){
            hasContent=true;
            where.append(ElementContent.LIST_PARAM_SORT_start);
            where.append(sortFieldnameDisplay+ " " + ElementCommand.sortLink(c.SagID,"",c.style.ButtonSearchRemove));
            where.append(ElementContent.LIST_PARAM_SORT_end);
        }
        if(criterions.size()>0){
            hasContent=true;
            where.append(ElementContent.LIST_PARAM_NAME_start + c.language.ParameterHeader + ElementContent.LIST_PARAM_NAME_end + "\n");
            for(int i=0;i<criterions.size();i++){
                QueryPart tmp = (QueryPart)criterions.elementAt(i);
                where.append(ElementContent.LIST_PARAM_NAME_start);
                where.append(ElementCommand.getDeleteParameter(c.SagID,i,c));
                if(tmp.isCriterion){
                    where.append(tmp.getDisplayCriterion());
                }else if(tmp.isOR){
                    where.append(c.language.SearchOperatorOr);
                }else if(tmp.isAND){
                    where.append(c.language.SearchOperatorAnd);
                }
                where.append(ElementContent.LIST_PARAM_NAME_end);
            }
        }

        if(hasContent){
            return ElementContent.LIST_PARAM_start + where.toString() + ElementContent.LIST_PARAM_end;
        }else{
            return "";
        }
    }
    
    public String getLinkParameters(){
        // Sorting and grouping are written only when criteria or display fields exist; a query
        // with only a sort gives "".
        if(criterions.size()>0 || displayFields()){
            StringBuilder link = new StringBuilder();

            //create search parameters
            for(int i=0;i<criterions.size();i++){
                QueryPart tmp = (QueryPart)criterions.elementAt(i);
                link.append(tmp.getLinkParameter(i));
            }
            if(displayFields()){
                link.append("&" + HttpNames.QUERY_SHOWFIELD + "=" + getFieldDisplayList());
            }

            if(getSortActive()){
                String sortParam=sortDescending?HttpNames.SORT_ZA:HttpNames.SORT_AZ;
                link.append("&" + sortParam + "=" + sortFieldnameSystem);
            }
            if(getGroupingActive()){
                String sortParam=groupDescending?HttpNames.GROUP_ZA:HttpNames.GROUP_AZ;
                link.append("&" + sortParam + "=" + groupFieldnameSystem);
            }

            // Ends with the new-query flag set to 1.
            return link.toString()+"&"+HttpNames.QUERY_NEW+"=1";
        }else{
            return "";
        }
    }
    /**
     * Wraps everything in three parentheses; consecutive criteria are joined with AND, an OR block
     * closes one level and opens a new one, an AND block closes two. Example: [A, B, OR, C] gives
     * "((( A AND B ) OR (C)))".
     */
    public String getWhereClause(){
        if(criterions.size()>0){
            StringBuilder where=new StringBuilder();
            where.append("((( ");

            //create search parameters
            int i=0;
            while(i<criterions.size()){
                QueryPart tmp = (QueryPart)criterions.elementAt(i);
                if(tmp.isCriterion){
                    where.append(tmp.getSqlCriterion());
                }
                //if there are more elements appen AND or OR
                if(i<criterions.size()-1){
                    //for first element no AND or OR prefix is needed
                    if(i>0){
                        if(tmp.isCriterion==false){
                            if(tmp.isOR){
                                where.append(" ) OR (");
                            }else{
                                //if AND
                                where.append(" )) AND ((");
                            }
                        }else{
                            //if criterion
                            if( ((QueryPart)criterions.elementAt(i+1)).isCriterion ){
                                where.append(" AND ");
                            }
                        }
                    }else{
                        //first element
                        if( (tmp.isCriterion)&&(((QueryPart)criterions.elementAt(i+1)).isCriterion )){
                            where.append(" AND ");
                        }
                    }
                }

                i++;
            }
            where.append(")))");
            return where.toString();
        }else{
            // An always-true condition, so the WHERE clause stays valid with no criteria.
            return "1=1";
        }
    }
}
