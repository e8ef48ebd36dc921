/*
 * Loads every pipeline row into a static map keyed by PipelineID and then links each node to its
 * parent, so lookups return nodes with their children attached. getPipeline loads only on first
 * use, while loadAndOrderPipeline replaces the whole map each time it is called.
 */
package dk.lanlarex.task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class PipelineManager 
{
	String sql = "SELECT * FROM pipeline";
	
	/**
	 * Shared by all instances and null until the first load.
	 */
	static Hashtable<Integer, Pipeline> cache;
	
	public Pipeline getPipeline(Connection conn,int pipelineId)
	{
		if(cache==null)
			this.loadAndOrderPipeline(conn);
		return cache.get(pipelineId);
	}
	
	public void loadAndOrderPipeline(Connection conn)
	{
		// The map is replaced before the query runs, so a failed query leaves it empty rather than
		// null and getPipeline will not retry.
		cache = new Hashtable<Integer, Pipeline>();
		
		String pipelineSql = sql +  " ORDER BY PipelineID";
		ResultSet rs = null;				
		Statement st = null;
		try{
			st = conn.createStatement();
			rs = st.executeQuery(pipelineSql);
			ArrayList<Pipeline> ordered = new ArrayList<Pipeline>();
			while(rs.next())
			{
				Pipeline p = getPipeline(rs);				
				cache.put(p.PipelineID, p);
				ordered.add(p);
			}
			// Links are made in a second pass after every row is in the map, so a child may be
			// read before its parent. A parentPipelineID of 0, which getInt also returns for SQL
			// NULL, marks a root.
			for(Pipeline p : ordered)
				if(p.parentPipelineID>0)	
					cache.get(p.parentPipelineID).addChild(p);
		} catch(Exception e) {			
			e.printStackTrace();
		} finally {
			try { if(rs!=null) rs.close(); } catch(SQLException e) {}
			try { if(st!=null) st.close(); } catch(SQLException e) {}
		}				
	}
	
	private Pipeline getPipeline(ResultSet rs) throws SQLException
	{
		Pipeline p = new Pipeline();

		p.PipelineID       = rs.getInt("PipelineID");       
		p.parentPipelineID = rs.getInt("parentPipelineID"); 
		p.Pipeline         = rs.getString("Pipeline");
		
		p.FieldResponsible = rs.getString("FieldResponsible");
		p.FieldAccountable = rs.getString("FieldAccountable");
		p.FieldDeadline    = rs.getString("FieldDeadline");
		p.DeadlineOffset =   rs.getInt("DeadlineOffset");
		
		p.SetObjectCheck  = rs.getString("SetObjectCheck");
		p.SetObjectStatus = rs.getString("SetObjectStatus");		
		return p;
	}
}
