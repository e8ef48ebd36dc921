/*
 * Reads a form field's answer choices and gives lookup by choice id or by choice text, along with
 * the rows in SortOrder. Loading happens once in the constructor; if the query fails, the stack
 * trace is printed and only the rows read so far are kept.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.FieldCategoryList;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class QuestionChoiceList
{
	Hashtable<Integer, QuestionChoiceItem> listByID = new Hashtable<Integer, QuestionChoiceItem>();
	/**
	 * Keyed by choice text; when two rows share a text, the later one in SortOrder replaces the
	 * earlier one here, while listByID and listSorted keep both.
	 */
	Hashtable<String, QuestionChoiceItem> listByName = new Hashtable<String, QuestionChoiceItem>();
	Vector<QuestionChoiceItem> listSorted = new Vector<QuestionChoiceItem>();
	
	public QuestionChoiceList(int FeltID, FieldCategoryList catlist, Connection conn)
	{
		// ---------------------------------------------------------------------------------
		// Valgmulighederne indsamles til senere opslag, og farvekoderne
		// registreres i kategorilisten
		// ---------------------------------------------------------------------------------
		String sql = "SELECT * FROM "+DbNames.FORMFELTCHOICE+" WHERE FeltID = "+FeltID+" ORDER BY SortOrder";
		QuestionChoiceItem i = null;
		
		ResultSet rs = null;
		try
		{
			rs =  conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				i = new QuestionChoiceItem();
				i.ChoiceID = rs.getInt("ChoiceID");
				i.Choice = rs.getString("Choice");
				i.Answer = rs.getString("Response");
				i.ColorCode = rs.getString("StyleColor");
				i.ImageURL = rs.getString("StyleImage");
				i.ScoreValue = Parser.getDouble(rs.getString("ScoreValue"));
				i.isActive = rs.getBoolean("IsActive");
				
				listByID.put(i.ChoiceID, i);
				listByName.put(i.Choice, i);
				listSorted.add(i);
				
				// The category id is the ChoiceID, so colors can later be looked up by the stored
				// answer id.
				catlist.addCategoryItem(i.ChoiceID, i.Choice, i.ColorCode, "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(rs);
		}
	}

	
	public QuestionChoiceItem getOptionByID(int OptionID)
	{
		// Returns null when no choice has that id.
		return listByID.get(OptionID);
	}
	

	public QuestionChoiceItem getOptionByValue(String OptionValue)
	{
		// Returns null for unknown text; a null argument makes Hashtable throw
		// NullPointerException.
		return listByName.get(OptionValue);
	}
	
}
