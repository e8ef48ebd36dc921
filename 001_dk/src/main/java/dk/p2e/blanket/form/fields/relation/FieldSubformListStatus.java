/*
 * Subform list tied to the status ID in FieldConfig3. Show mode passes that status to the child
 * list. Edit mode lists, as checkboxes, the child rows not yet in that status. On save,
 * updateValue sets each checked row to the status through FormViewSingleDatasave and stores the
 * number of successful updates in FieldValue. sqlUpdates stays empty, because the updates run
 * directly rather than through returned SQL.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.FormViewListSubform;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Vector;

public class FieldSubformListStatus extends FieldSubformList
{
	int filterStatusID = 0;
	
	public void initialize(Command c, Security s)
	{
		super.initialize(c, s);
		// The parent's initialize also reads FieldConfig3, as its create type.
		filterStatusID = Parser.getInteger(FieldConfig3);
	}
	
	@Override
	public String renderItemShow()
	{
		if(s.displaySolutions.allow(subformSagID))
		{
			Systemout.printsql("Subform output start");
			Command subCommand = CommandFactory.getListCommand(c,subformSagID);
			subCommand.flagInclude = true;
			subCommand.flagNoLinks = c.flagNoLinks;
			FormViewListSubform subForm = new FormViewListSubform(subCommand,s);
			String table = subForm.showSubformList(subformFieldname, c.DataID, filterStatusID).toString();
			Systemout.printsql("Subform output end");
			return table;
		}
		else
			return c.language.ErrorPermissionDenied;
	}

	@Override
	public String renderItemEdit()
	{
		//Load fields resume and DataID from DataXXXX where FK=DataID and current status is not already updated
		String sqlValueEdit = "SELECT DataID, Resume, 0 as Selected FROM "+ DbNames.DATA_PREFIX + c.getDefinition(subformSagID).FORMSYSTEMNAME + " WHERE " + subformFieldname + "=" + c.DataID + " AND StatusID <> " + filterStatusID;
		return ElementInput.renderMultiSelectCheckBoxes(getFieldName(), sqlValueEdit, c.getConnection());
	}
	
	Vector sqlUpdates = new Vector();
	
	@Override
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c)
	{
		return sqlUpdates;
	}
	
	@Override
	public boolean updateValue(String newValue)
	{
		int countUpdates = 0;
		
		if(newValue != null)
		{
			// The IDs arrive separated by spaces. For example, "12 15" gives two status updates,
			// and FieldValue becomes "2" if both succeed.
			String[] idList = newValue.split(" ");
			int subitemDataID = 0;
			for(int i=0;i<idList.length;i++)
			{
				subitemDataID = Parser.getInteger(idList[i]);
				boolean result = updateSingleItemStatus(subformSagID,subitemDataID ,filterStatusID);
				if(result)
					countUpdates++;
			}
	
			FieldValue = "" + countUpdates;
		}
		else
		{
			FieldValue = "0";
		}
		
		// The method returns true even when some updates fail; the count of successes records the
		// outcome.
		return true;
	}
	
	private boolean updateSingleItemStatus(int SagID, int DataID, int StatusID)
	{
		Command updateCommand = CommandFactory.getUpdateCommand(c, SagID, DataID);
		return FormViewSingleDatasave.updateDataStatus(updateCommand, s, StatusID);
	}
}
