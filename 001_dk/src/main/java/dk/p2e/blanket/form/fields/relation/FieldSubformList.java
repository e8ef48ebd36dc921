/*
 * Renders the list of child records linked to the current record, with optional create links or
 * buttons, a search filter based on the user's saved views, template and XML export, and
 * denormalized list output. initialize resolves the child form ID (subformSagID), the child's link
 * field (subformFieldname), the sort order and the create style. renderItemShow builds a list
 * command for the child form and hands it to FormViewListSubform together with the parameters
 * collected by addFilter and setFieldsToDisplay. Edit, export, XML and list rendering all build on
 * renderItemShow. In child-listing mode, getFieldNameDisplay fills denormalizedHelper, which
 * renderItemList then reads, so the header has to be rendered before the rows.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.view.FormViewListSubform;
import dk.p2e.blanket.form.view.FormViewListSubselect;
import dk.p2e.blanket.form.view.denormalize.SubformExportDenormalizedHelper;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.html.table.TableObject;
import dk.p2e.html.table.TableTransformer;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;
import dk.p2e.util.XmlHelper;

import java.util.Hashtable;

/**
 * Handle special Subform fields (Underskemaer) and controls Render create-buttons, smart filters and more.
 * Permission-aware, and adhering to policy settings
 */
public class FieldSubformList extends dk.p2e.blanket.form.fields.Field
{
	{ isValueVirtual = true; isValueSelect = false; isTypeReference = true; isInLists = false; isGroupable = false; }
	
	/**
	 * Kept from initialize, and used to check display and create permission on the child form.
	 */
	protected Security s;
	
	boolean allowCreate = true;
	/**
	 * Read from FieldConfig3. Any value of CREATE_BUTTON or higher renders a button; lower
	 * non-zero values render a text or icon link.
	 */
	int createType = 0;
	final static int CREATE_NONE = 0;
	final static int CREATE_TEXT = 1;
	final static int CREATE_ICON = 2;
	final static int CREATE_BUTTON = 3;
	final static int CREATE_BUTTON_BELOW = 4;
	final static int CREATE_BUTTON_INMENU = 5;

	/**
	 * Definition ID of the child form. It stays 0 until initialize resolves it.
	 */
	int subformSagID = 0;
	String subformFieldname = "";
	boolean hasSortOrder = false;
	String sortOrder = "";
	boolean sortOrderDescending = false;
	
	public void initialize(Command c, Security s)
	{
		this.s = s;
		
		if(FieldConfig1 == null)
		{
			showField = false;
			return;
		}
		
		// In the dotted form the child form is given by name. FieldConfig2 is then an optional
		// sort order: "Date DESC" gives sortOrder "Date" with descending order, while "Date" gives
		// ascending order.
		if(FieldConfig1.contains("."))
		{
			String[] parts = FieldConfig1.split("\\.");
			subformSagID = Definition.getDefinitionID(parts[0],c.getConnection());
			subformFieldname = parts[1];
			if(Parser.isEmpty(FieldConfig2) == false)
			{
				hasSortOrder = true;
				sortOrder = FieldConfig2;
				if(FieldConfig2.endsWith(" DESC"))
				{
					sortOrder = FieldConfig2.split(" ")[0];
					sortOrderDescending = true;
				}
			}
		}
		else 
		{
			// Without a dot, FieldConfig1 is a numeric form ID or a form name; a result of 0 falls
			// back to looking the form up by name. FieldConfig2 then names the link field
			// directly, and no sort order is set.
			subformSagID = Parser.getInteger(FieldConfig1);
			if(subformSagID == 0)
			{
				subformSagID = Definition.getDefinitionID(FieldConfig1, c.getConnection());
			}
			
			subformFieldname = FieldConfig2;
		}
		
		if(c.itemCreate)
		{
			allowCreate = Policy.allowRelationDuringCreation;
		}

		// A create type of CREATE_NONE turns creation off even when the policy allows it.
		createType = Parser.getInteger(FieldConfig3);
		if(createType == CREATE_NONE)
		{
			allowCreate = false;
		}
		
		// Lists include this field when the policy allows subtables and the command is not
		// exporting, or whenever children are being listed.
		isInLists = (Policy.allowListSubtableRendering && !c.flagExport) || c.listGetChildren;
	}

	@Override
	public String renderHeaderSortLink()
	{
		//Header is shown without a sort link
		return getFieldNameDisplay();
	}

	@Override
	public String renderItemEdit()
	{
		String subitemTable = renderItemShow();
		boolean stepInSubforms = Policy.subformContinueStepping && c.flagStepping;
		String createLink = "";
		// Creating needs both create permission on the child form and allowCreate.
		if(s.createSolutions.allow(subformSagID) && allowCreate)
		{
			if(createType >= CREATE_BUTTON)
			{
				//Create as a button
				String name = c.language.FieldSubformAddPrefix + " " + getDisplayName();
				String link = ElementCommand.getCreateFromParentButton(name, subformSagID, subformFieldname, c.DataID, stepInSubforms);
				switch(createType)
				{
					case CREATE_BUTTON:
					{
						//Render create-button below an empty subform, otherwise in the menu
						if(Parser.isEmpty(subitemTable))
						{
							createLink = link;
						}
						else
						{
							c.getSharedContent().addButtonCode(link);
						}
						
						break;
					}
					case CREATE_BUTTON_BELOW:
					{
						createLink = link;
						break;
					}
					case CREATE_BUTTON_INMENU:
					{
						c.getSharedContent().addButtonCode(link);
						break;
					}
				}
			}
			else
			{
				//Create as a text or icon link
				String name = (createType == CREATE_TEXT) ? c.language.FieldSubformAdd : c.style.ButtonCreate;
				// CREATE_TEXT uses the language's add text, and CREATE_ICON uses the style's
				// create button.
				createLink = ElementCommand.getCreateFromParentLink(name, subformSagID, subformFieldname, c.DataID, stepInSubforms);
			}
		}
		return subitemTable + createLink;
	}

	/**
	 * Query parameters passed to the child list. filterCounter numbers each filter (1, 2, ...), so
	 * every filter gets its own field, operator and value keys.
	 */
	Hashtable parameters = new Hashtable();
	int filterCounter = 0;
	public void addFilter(String name, String value)
	{
		// Empty values are skipped and use no number, so two non-empty filters always get the
		// suffixes 1 and 2.
		if(Parser.isEmpty(value) == false)
		{
			filterCounter++;
			parameters.put(HttpNames.QUERY_FIELD_PREFIX + filterCounter, name);
			parameters.put(HttpNames.QUERY_OPERATOR_PREFIX + filterCounter, "1");
			parameters.put(HttpNames.QUERY_VALUE_PREFIX + filterCounter, value);
		}
	}
	
	public void setFieldsToDisplay(String fieldList)
	{
		// An empty list leaves any earlier QUERY_SHOWFIELD entry in place.
		if(Parser.isEmpty(fieldList) == false)
		{
			parameters.put(HttpNames.QUERY_SHOWFIELD, fieldList);
		}
	}
	
	/**
	 * If true, then all fields on the child subform should be displayed
	 * Triggered by XML-rendering of data
	 */
	boolean displayAllFields = false;
	
	@Override
	public String renderItemShow()
	{
		// Without display permission, the localized error text is returned in place of the table.
		if(s.displaySolutions.allow(subformSagID))
		{
			Systemout.printsql("Subform output start");
			Command subCommand = CommandFactory.getListCommand(c,subformSagID);
			subCommand.flagInclude = true;
			subCommand.flagNoLinks = c.flagNoLinks;
			subCommand.flagInlineTable = true;
			if(c.flagStepping && Policy.subformContinueStepping)
				subCommand.flagStepping = c.flagStepping;
			// The child list is limited to Policy.subformLinesDefault rows.
			subCommand.setLimit(""+Policy.subformLinesDefault);
			if(hasSortOrder)
			{
				subCommand.setSortOrder(sortOrder, sortOrderDescending);
			}
			FormViewListSubform subForm = new FormViewListSubform(subCommand,s);
			// Passing the link field and the parent's DataID limits the list to child rows that
			// reference this record.
			String table = subForm.showSubformList(subformFieldname, c.DataID, parameters, displayAllFields).toString();
			Systemout.printsql("Subform output end");
			return table;
		}
		else
			return c.language.ErrorPermissionDenied;
	}
	
	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception
	{
		String output = renderItemShow();
		// The rendered HTML table is parsed into a 2D array, which is added to the template under
		// FieldName.
		TableObject tt = TableTransformer.transfromTableContent(output);
		Systemout.printdebug(output);
		Systemout.printdebug("\n" + output.replaceAll("\t", "").replaceAll("\n","") + "\n");
		Systemout.printdebug(tt.toString());
		String[][] table = tt.getDoubleArray();
		t.addTable(FieldName, table);
	}
	
	@Override
	public String parseXml()
	{
		// The flag stays set, so later renders on this instance also show all child fields.
		displayAllFields = true;
		return XmlHelper.transformTable(FieldName, renderItemShow(),"lines");
	}
	
	@Override
	public String renderItemSearchOperator(int i)
	{
		return ElementInput.htmlOperatorViewSubselect(HttpNames.QUERY_OPERATOR_PREFIX + i);
	}
	
	@Override
	public String renderItemSearchField(int i)
	{
		// The options are the current user's saved views of the child form, plus a row with ID 0
		// labelled as the current view.
		String sql = "SELECT ViewID, ViewTitle FROM " + DbNames.VIEW + " WHERE UserID=" + s.getUserID() + " AND SagID=" + subformSagID 
				+ " UNION " + " SELECT 0 as ViewID, '" + c.language.SearchCurrentView + "' as ViewTitle";
		String linkToRemoteSolution = ElementCommand.getListLinkPopupDescrete(c, subformSagID);
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, null, sql, c.conn, true) + " " + linkToRemoteSolution;
	}
	
	@Override
	public String translateViewsValue(String newValue, boolean inView)
	{
		Command subformCommand = new Command(subformSagID);
		subformCommand.initialize();
		FormViewListSubselect subselectView = new FormViewListSubselect(subformCommand, s);
		String subselect = subselectView.getSubselectSQL(s, subformSagID, subformFieldname, Parser.getInteger(newValue));
		// The chosen view becomes a subselect of parent IDs. With inView true it matches records
		// that have such children; otherwise it matches records that have none.
		return inView ? c.tablename +".DataID IN (" + subselect + ")" : c.tablename +".DataID NOT IN (" + subselect + ")";
	}

	SubformExportDenormalizedHelper denormalizedHelper = null;
	
	@Override
	public String getFieldNameDisplay()
	{
		if(c.listGetChildren)
		{
			try
			{
				Command subformCommand = new Command(subformSagID);
				subformCommand.initialize();
				denormalizedHelper = new SubformExportDenormalizedHelper();
				// The first field in c.fields supplies the DataID of each parent row.
				denormalizedHelper.showTable(subformCommand, s, subformFieldname, (Field) c.fields.get(0));
				return denormalizedHelper.getHeaderDenormalized();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return super.getFieldNameDisplay();
	}
	
	@Override
	public String getItemValue(int nr)
	{
		return "";
	}
	
	@Override
	public String renderItemList()
	{
		if(c.listGetChildren)
		{
			try
			{
				// The current row's DataID is read from the first field at listRowNumber. Any
				// exception gives an empty cell.
				int currentDataID = Parser.getInteger(((Field) c.fields.get(0)).getItemValue(c.listRowNumber));
				return denormalizedHelper.getLinesDenormalized(currentDataID);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		else
		{
			if(Policy.allowListSubtableRendering)
				return renderItemShow();
			else
				return "";
		}
	}
	
	@Override
	public String renderItemExport()
	{
		return renderItemList();
	}
	
	@Override
	public String renderItemSearchTitle(int i)
	{
		// The hidden input carries FieldName, so the search knows which field row i refers to.
		return getDisplayName() + ElementInput.htmlHidden(HttpNames.QUERY_FIELD_PREFIX + i, FieldName);
	}
}
