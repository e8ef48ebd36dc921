/*
 * Reuses the form walk in BuildSchemaCube.execute to write an example MDX query instead of a
 * schema. The overridden add methods only record display names: measures go to measureDisplay, and
 * year, date, user and five-argument relation dimensions, including the always-added Status, go to
 * xDimensionDisplay. Enumeration, lookup, shared and exclusive dimensions still go to the
 * inherited schema text and never reach the query.
 */
package dk.p2e.blanket.olap.generate;

import java.util.ArrayList;

/** 
 * Demonstrate a possible MDX Query to be used
 * 
 */
public class BuildMdxQuery extends BuildSchemaCube
{
	
	ArrayList<String> measureDisplay = new ArrayList<String>();
	ArrayList<String> xDimensionDisplay = new ArrayList<String>();
	
	@Override
	protected void addMeasure(String fieldDisplay, String fieldSystem)
	{
		measureDisplay.add(fieldDisplay);
	}

	protected void addDimension(String fieldDisplay)
	{
		xDimensionDisplay.add(fieldDisplay);
	}

	@Override
	protected void addDimension(String fieldDisplay, String foreignKey, String relatedTableName, String relatedKey, String relatedDisplay)
	{
		addDimension(fieldDisplay);
	}

	@Override
	protected void addDimensionDate(String fieldDisplay, String fieldSystem)
	{
		addDimension(fieldDisplay);
	}

	@Override
	protected void addDimensionYear(String fieldDisplay, String fieldSystem)
	{
		addDimension(fieldDisplay);
	}

	@Override
	protected void addDimensionUser(String fieldDisplay, String systemName)
	{
		addDimension(fieldDisplay);
	}
	
	@Override
	protected String getTitle()
	{
		return "<h3>MDX query example</h3>";
	}
	
	@Override
	protected String getFurtherLink(int SagID)
	{
		return "<a class='codeunitButton' href='?command=dk.p2e.blanket.olap.generate.BuildSchemaCube&SagID=" + SagID
				+ "'><span>Template: Cube schema</span></a>";
	}
	
	/**
	 * The first recorded dimension names a calculated count member, which is appended to the
	 * measures. With dimensions Region and Created and measure Amount, the result is WITH MEMBER
	 * [Measures].[Region count] AS 'COUNT([Region].Members)' select {[Measures].[Amount],
	 * [Measures].[Region count]} on columns, { ( [Region], [Created] ) } on rows from the cube.
	 */
	@Override
	protected StringBuilder getConsolidatedResults()
	{
		StringBuilder s = new StringBuilder();
		String nameDefault = xDimensionDisplay.get(0);
		String withFieldName = nameDefault + " count";
		s.append("WITH MEMBER [Measures].[").append(withFieldName).append("] AS 'COUNT([").append(nameDefault).append("].Members)' \n");
		measureDisplay.add(withFieldName);
		s.append("select \n");
		s.append("{");
		for (int i = 0; i < measureDisplay.size(); i++)
		{
			s.append("[Measures].[").append(measureDisplay.get(i)).append("]");
			if (i < measureDisplay.size() -1)
				s.append(", ");
		}
		s.append("} on columns, \n");
		s.append("{ ( ");
		for (int i = 0; i < xDimensionDisplay.size(); i++)
		{
			s.append("[").append(xDimensionDisplay.get(i)).append("]");
			if (i < xDimensionDisplay.size() -1)
				s.append(", ");
		}
		s.append(" ) } on rows \n");
		s.append("from ").append(getCubeName());
		return s;
	}
}
