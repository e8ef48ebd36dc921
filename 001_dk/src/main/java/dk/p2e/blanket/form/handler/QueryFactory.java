/*
 * Turns search parameters from a request into a Query and stores it on the Command. getWhere
 * splits a query string on "&" and "=", URL-decodes the values into a table, and then returns the
 * command's WHERE list built from the new query. getQuery reads numbered field, operator and value
 * parameters from 1 upward and stops at the first missing field number. Each part is checked
 * against the form's fields, translated between what the user typed, the value searched on and the
 * value shown, then added with Query.ElementAdd.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.net.URLDecoder;
import java.util.Hashtable;

public class QueryFactory {

    /**
     * resets the query
     */
    public static String  getWhere(Command command,Security security,FieldCollection fields,String queryParametersHttp){
            Hashtable queryParameters = new Hashtable();
            // The first two "&"-separated segments are skipped; "a=1&b=2&f1=Name" yields only the
            // f1 entry.
            String[] parameters = queryParametersHttp.split("&");
            for(int i=2;i<parameters.length;i++){
                // A segment without "=" has no parts[1], so decoding throws, is ignored, and the
                // key is stored with ""; text after a second "=" is dropped.
                String[] parts = parameters[i].split("=");
                try{
                    parts[1] = URLDecoder.decode(parts[1],"UTF-8");
                }catch(Exception e){/*Ignore decoding*/}
                // A repeated key keeps the last value.
                queryParameters.put(parts[0],parts.length>1?parts[1]:"");
            }

        // Replaces any earlier query on the command instead of adding to it.
        command.listQuery = getQuery(command, security, fields, queryParameters);
        return command.getWhereList();
    }

    public static Query getQuery(Command command, Security security, FieldCollection fields, Hashtable queryParameters){
        Query q = new Query();

        boolean moreQueryParts=true;
        int queryPartNumber = 0;
        String paramName = "";

        // Request flags put an OR or AND block before all numbered parts.
        if(queryParameters.get(HttpNames.QUERY_ADD_OR)!=null){
            q.ElementAddOrBlock();
        }
        if(queryParameters.get(HttpNames.QUERY_ADD_AND)!=null){
            q.ElementAddAndBlock();
        }
        //each numbered query parameter is read individually
        while(moreQueryParts){
            queryPartNumber++;
            paramName=HttpNames.QUERY_FIELD_PREFIX+queryPartNumber;
            if(queryParameters.get(paramName)!=null){
                String fieldName = (String)queryParameters.get(HttpNames.QUERY_FIELD_PREFIX + queryPartNumber);
                int fieldOperator=Parser.getInteger(queryParameters.get(HttpNames.QUERY_OPERATOR_PREFIX + queryPartNumber));
                // A part with no value parameter is skipped, but numbering goes on.
                if(queryParameters.get(HttpNames.QUERY_VALUE_PREFIX + queryPartNumber)!=null){

                    //test field and operator
                    Field f = fields.getElementByFieldName(fieldName);
                    if(f!=null){
                        //allow empty values for criterion that allows it
                        String fieldSearchValue = (String)queryParameters.get(HttpNames.QUERY_VALUE_PREFIX+queryPartNumber);
                        String fieldRequestValue = fieldSearchValue;
                        // An empty value is dropped unless its operator accepts it; continue goes
                        // to the next number because the counter is increased at the top of the
                        // loop.
                        if(fieldSearchValue.equals("") && !QueryPart.allowEmptyValue(fieldOperator)){
                            //bad search criteria. just ignore it
                            continue;
                        }else{
                            // Initialises the field for this command and user before any of its
                            // translate methods are called.
                            f.doInitialize(command,security);
                            String fieldDisplayValue=null;
                            //if foreign key, then lookup values (comma delimited list)
                            if(f.isTypeReference){
                                //save display and database values (input)
                                if(fieldOperator==QueryPart.IN_LIST){
                                    //handle string array: comma delimited list of resumes or dataids
                                    fieldDisplayValue = "";
                                    // Each comma-separated item is translated for display and
                                    // joined with ", "; the last two characters cut the trailing
                                    // separator, and the search value stays the raw list.
                                    String[] values = fieldSearchValue.split(",");
                                    for(int i=0;i<values.length;i++){
                                        fieldDisplayValue += (f.translateDisplayValue(values[i].trim())) + ", ";
                                    }
                                    fieldDisplayValue = fieldDisplayValue.substring(0, fieldDisplayValue.length()-2);

                                }else if(fieldOperator==QueryPart.VIEW || fieldOperator==QueryPart.VIEW_NOT){

                                    // View ID 0 stands for the current view and is shown with the
                                    // language label; any other ID shows that view's title, and
                                    // the search value becomes the view's value translated for in
                                    // or not in.
                                    boolean inView = fieldOperator==QueryPart.VIEW;
                                    int ViewID = Parser.getInteger(fieldSearchValue);
                                    fieldDisplayValue = (ViewID==0)?command.language.SearchCurrentView:DbConnection.dLookup("ViewTitle", DbNames.VIEW, "ViewID="+ViewID, command.getConnection());
                                    fieldSearchValue = f.translateViewsValue(fieldSearchValue,inView);
                                    
                                }else if(!Parser.isInteger(fieldSearchValue)){
                                    //no valid value is supplied, use resume instead
                                    fieldDisplayValue = fieldSearchValue;
                                    fieldSearchValue = f.translateInputValue(fieldSearchValue);
                                }else if(f.numberMatchesResume(Parser.getInteger(fieldSearchValue))){
                                    //number matches a resume, so treat it as one
                                    fieldDisplayValue = fieldSearchValue;
                                    fieldSearchValue = f.translateInputValue(fieldSearchValue);
                                }else{
                                    //number is an id: keep it and look up its resume for display
                                    fieldDisplayValue = f.translateDisplayValue(fieldSearchValue);
                                }
                            }else{
                                //not a reference: translate the input as entered
                                fieldSearchValue = f.translateInputValue(fieldSearchValue);
                            }
                            // The field's SQL definition is the name Query compares when merging
                            // consecutive criteria.
                            q.ElementAdd(f.FeltID,f.getFieldDefinitionSQL(command.tablename), fieldOperator, fieldSearchValue, f.getDisplayName(), fieldDisplayValue,fieldRequestValue);
                            // Each added criterion resets the list offset so the results start
                            // from the first page.
                            command.setLimitOffset("0");
                            
                        }
                    }else{
                        /* field does not exist anymore
                         * custom modifier maybe.
                         * Just test if operator is OR or AND.
                         */
                        if(fieldOperator==QueryPart.OR){
                            q.ElementAddOrBlock();
                        }
                        if(fieldOperator==QueryPart.AND){
                            q.ElementAddAndBlock();
                        }
                    }
                }
            }else{
                moreQueryParts=false;
            }
        }
    return q;
    }

}
