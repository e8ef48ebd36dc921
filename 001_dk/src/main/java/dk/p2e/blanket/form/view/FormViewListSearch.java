/*
 * Lists every record matched by the form's query as a heading followed by lines holding the
 * record's DataID field and its resume. showList first adds those two system fields at positions 0
 * and 1, then loads the form's field definitions and installs a query with a very large page size.
 * collectDataList then fills the fields row by row. Finally flagExport is set on the command.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.Query;
import dk.p2e.blanket.form.handler.QueryFactory;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class FormViewListSearch extends FormViewList
{
	public FormViewListSearch (Command _command, Security _security)
	{	super (_command, _security);
	}

	public StringBuilder showList (Hashtable parameters)
	{	setUpFields();
		
		// to retrieve field definitions used in the query
		fields.parseFeltDefinition(security, command, 0);

		// The page size of one million lets a single page hold practically every matching record.
		setUpQuery();
		
		// fill fields according to where clause in query
		try
		{	collectDataList();
		}
		catch (Exception ex)
		{	return new StringBuilder ("ERROR in page");
		}

		StringBuilder out = new StringBuilder (20000);

		// loop through number or rows and render lines
		out.append("<h1>").append(command.getDefinition().FORMNAME).append("</h1>\n");

		// These positions rely on setUpFields having added the id field first and the resume field
		// second.
		Field idColumn	= (Field)fields.get(0);
		Field resumeTxt = (Field)fields.get(1);

		int rows = idColumn.getNumberOfValueLines();

		for (int row=0; row<rows; row++)
		{	command.DataID			= Parser.getInteger(idColumn.getItemValue(row));
			command.listRowNumber	= row;

			// show field DataID and resume
			try
			{	out.append("<li>").append(idColumn.renderTableItem (row)).append(" ").append(resumeTxt.renderTableItem(row)).append("\n");
			}
			catch (Exception e)
			{	// ignore
			}
		}

		// The export flag is set on the shared command after the output is built.
		command.flagExport = true;
		return out;
	}

	protected void setUpFields()
	{	Field id = Factory.SystemFieldFactory(command, "Open", "DataID", Factory.FIELDTYPE_PRIMARYKEY);
		id.doInitialize (command, security);
		id.listField = true;
		fields.add(id);

		Field resume = Factory.SystemFieldFactory(command, "Resume", "Resume", Factory.FIELDTYPE_RESUME);
		resume.doInitialize (command, security);
		resume.listField = true;
		fields.add(resume);
	}

	protected void setUpQuery()
	{	Query q = QueryFactory.getQuery(command, security, fields, new Hashtable());
		q.setPageSize (1000000);
		command.listQuery = q;
	}
}
