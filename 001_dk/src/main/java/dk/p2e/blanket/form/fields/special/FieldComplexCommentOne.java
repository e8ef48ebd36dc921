/*
 * Comment field that works only with the most recent entry and not the whole history. Display and
 * edit show the text of the first item that SharedCommentList returns, unless a new comment is
 * pending. Export lines hold just the first row's bare comment text, without user name or date.
 * Saving uses the inherited INSERT, so each change still adds a new row.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class FieldComplexCommentOne extends FieldComplexComment
{
    @Override
    public String renderItemShow()
    {
        // No list table or show-all link here, only the escaped text of one comment.
        return escapeHtml( getLatestComment() );
    }

    /**
     * Takes the item at index 0 of SharedCommentList for this field; empty string when the field
     * has none.
     */
    private String getLatestComment()
    {
        SharedCommentList p = new SharedCommentList(c);
        if( p.isEmpty(FeltID) )
            return "";
        SharedCommentItem item = (SharedCommentItem) p.getItems(FeltID).get(0);
        return item.Comment;
    }

    /**
     * Unlike the parent's private copy, a null argument returns an empty string.
     */
    private static String escapeHtml(String text)
    {
        if( text == null )
            return "";
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i=0; i < text.length(); i++ ) {
            char ch = text.charAt(i);
            switch( ch ) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public String renderItemEdit()
    {
        String content = "";
        // A pending unsaved comment takes priority; otherwise the stored comment is shown for
        // editing. No tip text and no history list are added.
        if( needsDatabaseUpdate )
            content = FieldValue;
        else
            content = getLatestComment();
        return ElementInput.htmlTextArea( getFieldName(), content , StyleNames.FIELD_COMMENT, height, width);
    }

	@Override
	protected Vector<String> getCommentLines()
	{
    	ResultSet rs = null;
	  	Vector<String> bullets = new Vector<String>();
        try {
            String sql = "SELECT "+ tablenameFile +".Comment, "+ tablenameFile +".Timestamp, user.Name"
                      +  " FROM "+ tablenameFile
                      +  " JOIN user ON user.UserID = "+ tablenameFile +".UserID "
                      +  " WHERE FeltID="+ FeltID +" AND DataID="+ c.DataID
                      +  " ORDER BY "+ tablenameFile +".Timestamp DESC";
            rs = c.getConnection().createStatement().executeQuery( sql );
	        // Reads only the first row of the newest-first query and keeps the comment text
	        // without user name or date.
	        if( rs.next() )
	        	bullets.add( rs.getString(1) );
        } 
        catch (SQLException ex) { 
        	ex.printStackTrace();
        } 
	    finally { 
	    	DbClose.close(rs);
        }	  		
	  	return bullets;
	}    
}
