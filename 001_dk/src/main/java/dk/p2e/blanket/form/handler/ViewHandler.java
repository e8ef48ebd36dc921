/*
 * Stores, lists and deletes saved list views. Each row in the view table holds a title and a query
 * string for a SagID, belongs to a user, and may be shared. The render methods build HTML link
 * fragments, escape free-text titles with escapeHtml and, under Policy.renderLinksCompliant, turn
 * & into &amp;; addNewLink therefore stores links with plain & so the escaping happens once, at
 * render time. getSecureWhereFromView turns a stored query string into a WHERE clause through
 * QueryFactory and wraps it with the Security object's record rules. Most database errors are
 * printed and swallowed; getSimpleViewList rethrows instead.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.DoubleStringVector;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ViewHandler
{
	/**
	 * Render <a href>|</a> shared links of the command's shape. Each link is followed by a line break.
	 */
	public static String getListOfSharedLinks( int SagID, Connection c, Style style, Language language)
	{
		StringBuilder links = new StringBuilder();
		// Rows with SagID 0 are global views; their stored query is appended to the list URL of
		// whichever SagID is being shown.
		String sql = "SELECT ViewID, ViewTitle, ViewLink FROM " + DbNames.VIEW + " WHERE SagID=0";
		java.sql.ResultSet rs = null;
		try
		{
			rs = c.createStatement().executeQuery(sql);
			int rowNr = 0;
			while (rs.next())
			{
				String query = rs.getString("ViewLink");
				if (Policy.renderLinksCompliant)
					query = query.replace("&", "&amp;");

				String link;
				String title = rs.getString("ViewTitle");
				// Fixed title keys are replaced by text from the Language object and are not
				// escaped; any other title goes through escapeHtml.
				if (title.equals("QuicksearchAll"))
					title = language.QuicksearchAll;
				else if (title.equals("QuicksearchActive"))
					title = language.QuicksearchActive;
				else if (title.equals("QuicksearchInActive"))
					title = language.QuicksearchInActive;
				else if (title.equals("QuicksearchCreated"))
					title = language.QuicksearchCreated;
				else if (title.equals("QuicksearchModified"))
					title = language.QuicksearchModified;
				else
					title = escapeHtml(title);
				link = "&bull; <a href='"+ElementCommand.getShowList(SagID) + query + "'>" + title + "</a><br/>";

				links.append(link);
			}
		}
		catch (java.sql.SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DbClose.close( rs );
		}

		return links.toString();
	}
	
	
	public static String getViewTitle(int ViewID, Connection conn) {
		// Returns whatever dLookup gives for a ViewID with no row; no default is applied here.
		return DbConnection.dLookup("ViewTitle", DbNames.VIEW, "ViewID="+ViewID, conn );
	}
	
	
	/**
	 * Retrieve the secure WHERE clause from a view. Will automatically append security rules from Security object.
	 * @param ViewID
	 */
	public static String getSecureWhereFromView(int ViewID, Command command, Security security) {
		// The stored query string is parsed against the command's fields before the security
		// wrapper limits it to records the user may see.
		String queryParametersHttp = DbConnection.dLookup("ViewLink", DbNames.VIEW, "ViewID="+ViewID, command.getConnection() );
		String whereRaw = QueryFactory.getWhere(command, security, command.fields, queryParametersHttp);
		return security.wrapAllowedRecordsSQL(whereRaw, command.getDefinition(), command.getConnection() );
	}

	/**
	 * Render the user's own and shared links of the command's shape as an HTML list.
	 * Own links get a delete link.
	 */
	public static String getListOfLinks( int SagID, int UserID, Connection c, String iconDelete)
	{
		StringBuilder links = new StringBuilder();
		java.sql.ResultSet rs = null;
		links.append("<ul>");
		// Selects the user's own views for this SagID plus every shared one, including views
		// shared by other users.
		String sql = "SELECT ViewID, ViewTitle, ViewLink, UserID FROM " + DbNames.VIEW + " WHERE SagID=" + SagID +" AND (UserID=" + UserID + " OR Shared=1)";
		try
		{
			rs = c.createStatement().executeQuery(sql);
			int rowNr = 0;
			while (rs.next())
			{
				String deleteLink = "";

				// Only the owner gets a delete link, which points back to the list page with the
				// LINKDELETE parameter set to the view ID.
				if (rs.getInt("UserID") == UserID)
				{
					deleteLink = "<a href='"+ElementCommand.getShowList(SagID)+ElementCommand.PARAMSEPERATOR+HttpNames.LINKDELETE+"="+rs.getString("ViewID")+"'>"+iconDelete+"</a> ";
				}

				String url = rs.getString("ViewLink");
				if (Policy.renderLinksCompliant)
					url = url.replace("&", "&amp;");
				
				// Here the stored ViewLink is the whole href, whereas getListOfSharedLinks
				// prefixes it with the list URL. Single quotes become &#39; because the href is
				// quoted with single quotes.
				String link = "<li><a href='" + url.replaceAll("'", "&#39;") + "'>" + escapeHtml(rs.getString("ViewTitle")) + "</a> " + deleteLink + "</li>";
				
				links.append(link);
			}
		}
		catch (java.sql.SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DbClose.close( rs );
		}
		links.append("</ul>");
		return links.toString();
	}


	/** Return eg.
	 * ___________________________
	 * | ViewID1 | My friend
	 * | ViewID1 | Some discover
	 */
	public static DoubleStringVector getSimpleViewList(int UserID, Command command) throws Exception
	{
		DoubleStringVector result = new DoubleStringVector();
		// Uses the same own-or-shared filter as getListOfLinks but binds the values as parameters.
		String sql = "SELECT ViewID, ViewTitle FROM " + DbNames.VIEW + " WHERE SagID=? AND ( UserID=? OR Shared=1 )";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = command.getConnection().prepareCall( sql );
			ps.setInt( 1, command.SagID );
			ps.setInt( 2, UserID );

			rs = ps.executeQuery();
			while (rs.next())
			{
				// Each item pairs the view ID, as a string, with its title.
				result.addItem( rs.getString( 1 ), rs.getString( 2 ) );
			}
		}
		catch (Exception e)
		{
			// Unlike the other methods, errors propagate; the finally block still closes the
			// statement.
			throw e;
		}
		finally
		{
			DbClose.close( ps );
		}

		return result;
	}



	/**
	 * Store a new link for a user.
	 */
	public static void addNewLink( int SagID, int UserID, String ViewTitle, String ViewLink, Connection c )
	{
	    try {
	    	// Errors in this step are ignored, and the link is stored as far as it was processed.
	    	ViewLink = encodeGetString(ViewLink);
	    	if (Policy.renderLinksCompliant) { // Store plain & in the link; it is escaped again when rendered
	    		ViewLink = ViewLink.replace("&amp;", "&");
	    	}
	    } catch (Exception e) {}
	    
		PreparedStatement ps = null;
		try
		{
			ps = c.prepareStatement( NamedQuery.viewCreate );
			ps.setInt( 1, SagID );
			ps.setInt( 2, UserID );
			ps.setString( 3, ViewTitle );
			ps.setString( 4, ViewLink );
			ps.execute();
		}
		catch (java.sql.SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DbClose.close( ps );
		}
	}

    /**
     * Replaces the five HTML-special characters; for example a<b'c becomes a&lt;b&#39;c. Null
     * passes through unchanged.
     */
    private static String escapeHtml(String s) {
    	if (s == null) return null;
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char ch = s.charAt(i);
    		switch (ch) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(ch);
    		}
    	}
    	return sb.toString();
    }

    private static String encodeGetString(String s) {
    	try {
    		// Percent-encodes in UTF-8, then restores spaces, ?, = and & so the query string keeps
    		// its structure. For example ?a=b c&d=é becomes ?a=b c&d=%C3%A9. A literal + in the
    		// input is encoded as %2B first, so the + to space step cannot touch it.
    		return URLEncoder.encode(s, "UTF-8").replaceAll("\\+", " ").replaceAll("%3F", "?").replaceAll("%3D","=").replaceAll("%26", "&");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return s;
    	}
    }
	/**
	 * Delete a user's personal link.
	 */
	public static void deleteLink( int ViewID, int UserID, Connection c )
	{
		PreparedStatement ps = null;

		try
		{
			// The view ID and user ID fill the two parameters of viewDelete.
			ps = c.prepareStatement( NamedQuery.viewDelete );
			ps.setInt( 1, ViewID );
			ps.setInt( 2, UserID );
			ps.execute();
		}
		catch (java.sql.SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DbClose.close( ps );
		}
	}
	
	public static void main(String[] args) {
		// Prints the encoding of a sample link to show which characters stay percent-encoded.
		String s = encodeGetString("?SagID=28&command=list&QUERY_SHOWFIELD=CPR NÆVN OPERATIONSTYPE OPERATIONSDATO StatusID&QUERY_NEW=1");
		System.out.println(s);
	}
}
