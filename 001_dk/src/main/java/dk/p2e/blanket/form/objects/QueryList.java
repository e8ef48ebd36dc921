/*
 * Keeps one Query per SagID in a serializable Hashtable, and a later setQuery for the same SagID
 * replaces the earlier one.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.handler.Query;

import java.io.Serializable;
import java.util.Hashtable;

/**
 *
 * Holds all the queries needed for the filter.
 *
 */
public class QueryList implements Serializable
    {

	Hashtable<Integer, Query> queries;

    public QueryList()
	{
    	queries = new Hashtable<Integer, Query>();
    }

    public boolean isEmpty()
	{
    	return queries.isEmpty();
    }

    public void setQuery(int SagID, Query listQuery)
	{
		queries.put(SagID, listQuery);
	}

    public Query getQuery(int SagID)
	{
    	// An unknown SagID gets a new Query that is not stored, so changes to it are kept only
    	// through setQuery.
    	if (queries.containsKey(SagID))
    		return queries.get(SagID);
    	else
    		return new Query();
    }


   }
