package dk.lanlarex.task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class PipelineManager 
{
	String sql = "SELECT * FROM pipeline";
	
	static Hashtable<Integer, Pipeline> cache;
	
	public Pipeline getPipeline(Connection conn,int pipelineId)
	{
		if(cache==null)
			this.loadAndOrderPipeline(conn);
		return cache.get(pipelineId);
	}
	
	public void loadAndOrderPipeline(Connection conn)
	{
		cache = new Hashtable<Integer, Pipeline>();
		
		String pipelineSql = sql +  " ORDER BY PipelineID";
		ResultSet rs = null;				
		try{
			rs = conn.createStatement().executeQuery(pipelineSql);
			while(rs.next())
			{
				Pipeline p = getPipeline(rs);				
				cache.put(p.PipelineID, p);
				if(p.parentPipelineID>0)	
					cache.get(p.parentPipelineID).addChild(p);
			}
		} catch(Exception e) {			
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
