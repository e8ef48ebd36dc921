/*
 * Renders the records that belong to one parent DataID as a heatmap grid in which each table row
 * is a field and each cell is a record. showList takes the parent id from the request before
 * handing over to the inherited list view, and appendAdditionalWhereCriterions adds that id to the
 * query filter. renderDataTable fills one HTML row string per field while command.DataID and
 * command.listRowNumber follow the record being drawn, then wraps those rows into the heatmap
 * grid.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.extension.FieldComplexQuestionMultiLocation;
import dk.p2e.blanket.form.fields.extension.FieldMultiLocation;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * Multi-location heatmap, rendered in the "inverse" layout for the records of a single parent DataID.
 */
public class MultiLocationHeatmapView extends FormViewListHeatmapInverse
{
	public MultiLocationHeatmapView(Command _command, Security _security)
	{
		super(_command, _security);
	}
	
	@Override
	protected void handleFieldsToDisplay(Hashtable parameters)
	{
		// Empties the command's field selection, whatever the request parameters asked for.
		command.setFieldsToDisplay("");
	}

	int parentDataID = 0;
	@Override
	public StringBuilder showList(Hashtable parameters)
	{
		// This is set before super.showList so the WHERE hook filters on this request's parent;
		// for example DataID "17" gives " AND DataID=17".
		parentDataID = Parser.getInteger(parameters.get("DataID"));
		return super.showList(parameters);
	}
	
	@Override
	protected void appendAdditionalWhereCriterions(StringBuilder sqlWhere)
	{
		sqlWhere.append(" AND DataID=").append(parentDataID);
	}
	
	@Override
	public String buildMenu()
	{
		return ""; //Must not render any main-menu here.
	}

	@Override
	protected StringBuilder renderDataTable() 
	{
		try
		{
			StringBuilder out = new StringBuilder(20000);

			// Field 0 is the id column, and its number of value lines sets how many record cells
			// each row gets.
			Field idColumn = (Field)fields.get(0);
			int rowsCount = idColumn.getNumberOfValueLines();
			FieldMultiLocation resume = null;
			// Each field index gets one growing HTML row, with index 0 taking the id cells and
			// index 1 the summary cells.
			String[] lines = new String[fields.size()];

			//Prepare: list the complex questions, pick the multi-location summary field...
			for (int col=systemFieldCount;col<fields.size();col++) 
			{
				Field f = (Field)fields.get(col);
				// Type 2067 fields are shown and are later cast to
				// FieldComplexQuestionMultiLocation, the type 2068 field becomes the summary row,
				// and every other field is hidden.
				if (f.FieldType == 2067)
				{
					f.listField = true;
				}
				else if (f.FieldType == 2068) 
				{
					resume = (FieldMultiLocation)fields.get(col);
				}
				else
				{
					f.listField = false; //Don't render anything...
				}
			}

			resume.renderNestedCell = false;

			// Render column headers...
			lines[0] = ElementContent.wrapTableCellValue(""); //ICON
			lines[1] = ElementContent.wrapTableCellValue("");

			for (int col=systemFieldCount;col<fields.size();col++) 
			{
				Field field = (Field)fields.get(col);
				if (field.listField) 
				{
					String styling = field.HasStyling ? " style='"+field.StylingLabel+"' ":"";
					String helptext = field.getHelpText() != null ? " title='"+field.getHelpText()+"'":"";
					lines[col] = ElementContent.wrapTableCellHeader( "<p"+styling+helptext+">"+field.getDisplayName()+"</p>");
				}
				else
				{
					lines[col] = "";
				}
				
			}

			// For each row...
			for (int row = 0;row<rowsCount;row++) 
			{
				// The command holds the current record's id and row index while that record's
				// cells are rendered, and is set back to 0 once the grid is built.
				command.DataID = Parser.getInteger( idColumn.getItemValue(row) );
				command.listRowNumber = row;

				lines[0] += ElementContent.wrapTableCellHeader(idColumn.renderTableItem(row) );
				lines[1] += resume.renderHeatmapCell(row);
			}
			// For each column and row...
			for (int col=systemFieldCount;col<fields.size();col++) 
			{
				for (int row = 0;row<rowsCount;row++) 
				{
					command.DataID = Parser.getInteger( idColumn.getItemValue(row) );

					command.listRowNumber = row;

					Field field = (Field)fields.get(col);
					if (field.listField) 
					{
						FieldComplexQuestionMultiLocation field2 = (FieldComplexQuestionMultiLocation)fields.get(col);

						try
						{
							field2.renderNestedCell = false; //render no sub-table
							lines[col] += field2.renderHeatmapCell(row);
						}
						catch(Exception ee)
						{
							// A failing cell renders as "E", so the rest of its row still appears.
							lines[col] += "<td>E</td>";
						}
					}
				}
			}

			//Render and wrap...
			command.DataID = 0;

			int startCol;
			// Row 0 holds the id-column items and is emitted only when heatmapItemLinks is on.
			if (Policy.heatmapItemLinks)
				startCol = 0; //render icons
			else
				startCol = 1; //skip icons

			for (int col=startCol;col<fields.size();col++) 
			{
				out.append( ElementContent.wrapTableRow(lines[col]) );
			}
			command.DataID = 0;

			return ElementContent.wrapTableGridMk2(out, StyleNames.VIEW_HEAT); //View by heatmap

		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new StringBuilder("Error = "+e.getMessage());
		}
	} 
}
