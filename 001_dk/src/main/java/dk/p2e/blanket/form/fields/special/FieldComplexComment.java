/*
 * Keeps a running log of comments for this field in a separate table, named after the form table
 * plus a comment suffix. initialize stores the user ID and that table name. updateValue holds a
 * newly typed comment, and getSqlUpdateDatabaseRecords turns it into one INSERT carrying SagID,
 * DataID, UserID, FeltID and a database timestamp. Screen rendering reads entries through
 * SharedCommentList, while export reads the table directly, newest first, joined with user names.
 * Creating or updating the field definition first tries to create the comment table.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ElementListMore;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.template.office.TemplateDOCX_InlineBuilder;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserDate;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

public class FieldComplexComment extends Field
{
    /**
     * Default textarea size for the comment input, taken from the Policy memo sizes; the subclass
     * uses it too.
     */
    public int height = Policy.standardHeightMemo;
    public int width  = Policy.standardWidthMemo;

    public FieldComplexComment()
    {
     	isTypeText = true;
        isSearchable = false;
        isValueUpdateTable = true;
        isValueUpdateField = false;
        isInLists = Policy.allowMultilookupInLists;
        // Replaces the false assigned above, so searchability follows the Policy setting for
        // lists.
        isSearchable = isInLists;
    }

    /**
     * Set by initialize and written into every INSERT; stays 0 if initialize has not run.
     */
    int UserID = 0;
    /**
     * Empty until initialize runs, so the INSERT and SELECT statements that embed it depend on
     * initialize being called first.
     */
    String tablenameFile = "";

    @Override
    public void initialize(Command c, Security s) 
    {
        UserID = s.getUserID();
        tablenameFile = c.tablename + DbNames.COMMENT_POSTFIX;
    }

    /**
     * Builds a table of earlier comments: the first moreLimit rows are visible and the rest sit in
     * a hidden body opened by a toggle link. Example: FieldConfig1 empty gives a limit of 5; with
     * 8 items the visible body closes after item 5, items 6 to 8 go into the hidden body, and the
     * link shows the show-all text followed by 8.
     */
    @Override
    public String renderItemShow()
    {
        SharedCommentList p = new SharedCommentList(c);
        // No comments for this field yields no table at all.
        if( p.isEmpty(FeltID) )
            return "";
        
        Vector items = p.getItems(FeltID);
        int moreLimit = Parser.getInteger( FieldConfig1 );
        // A configured limit of 0 falls back to 5.
        if( moreLimit == 0 )
            moreLimit = 5;
                     
        ElementListMore moreHandler = new ElementListMore( getFieldName() );
        StringBuilder resultat = new StringBuilder();
        resultat.append( moreHandler.getTableBodyHeaderShow() );
        for( int i=0; i < items.size(); i++ )
        {
            SharedCommentItem item = (SharedCommentItem) items.get(i);
            resultat.append( item.toString() );
            if( i+1 == moreLimit )
            {
                resultat.append( moreHandler.getTableBodyFooter() );
                resultat.append( moreHandler.getTableBodyHeaderHide() );
            }
        }   
        // Closes whichever body is still open: the visible one when items do not exceed the limit,
        // otherwise the hidden one.
        resultat.append( moreHandler.getTableBodyFooter() );
        // The toggle link appears only when there are more items than the limit.
        String showAll = items.size() <= moreLimit ? "" : moreHandler.getLinkToggle( c.language.PageSelectorShowall +" "+ items.size() );
        return ElementContent.wrapTable( resultat.toString() ) + showAll;     
    }
    
    @Override
    public String renderItemEdit()
    {
        // The textarea is prefilled only with a comment typed but not yet saved; stored comments
        // appear read-only below it.
        String content = needsDatabaseUpdate ?  FieldValue : "";
        return ElementInput.htmlTextAreaTip( getFieldName(), content , StyleNames.FIELD_COMMENT, height, width, c.language.QuestionComments) + renderItemShow();
    }

    @Override
    public String renderItemList()
    {
        // The table comes from c.getTablename(c.SagID) rather than from the name stored by
        // initialize.
        String table = c.getTablename(c.SagID) + DbNames.COMMENT_POSTFIX;
        // ORDER BY is appended to the WHERE text so the newest comment comes first in the lookup's
        // result.
        String where = "DataID = "+ c.DataID + " ORDER BY Timestamp DESC";
        String value = DbConnection.dLookup( "Comment", table, where, c.getConnection() );
        // A null lookup result shows as an empty string; anything else is HTML-escaped.
        return value != null ? escapeHtml( value ) : "";
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b & 'c' becomes a&lt;b &amp;
     * &#39;c&#39;. A null argument throws, because text.length() is called on it.
     */
    private static String escapeHtml(String text)
    {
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

    /**
     * The field offers no search input and no search operator.
     */
    @Override
    public String renderItemSearchField(int i)
    {
        return "";
    }

    @Override
    public String renderItemSearchOperator(int i)
    {
        return "";
    }

    /**
     * Null or empty input is ignored, leaving the earlier value and flag as they were; the method
     * returns true in every case.
     */
    @Override
    public boolean updateValue(String newValue)
    {
    	if( newValue != null && !newValue.equals("") )
    	{
	        FieldValue = newValue;
	        needsDatabaseUpdate = true;
    	}
        return true;
    }

    /**
     * Returns one INSERT when there is a pending comment, otherwise an empty Vector. The comment
     * text goes through escapeSQL, and DB_TIMESTAMP is placed unquoted as an SQL expression. SagID
     * and DataID come from the Command passed in.
     */
    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c)
    {
    	Vector update = new Vector();
        if( FieldValue != null && !FieldValue.isEmpty() )
        {
        	String sql = "INSERT INTO " + tablenameFile + "(SagID,DataID,UserID,FeltID,Comment,Timestamp) "
        			   + "VALUES ("+ c.SagID +","+ c.DataID +","+ UserID +","+ FeltID +",'"+ DbConnection.escapeSQL(FieldValue) +"',"+ DbConnection.DB_TIMESTAMP +")";
            Systemout.printsql( sql );
            update.add( sql );
        }
        return update;
    }
    
    public boolean addExtraNewLine = true;    // Should we add en extra new line, if comments present
    
    /**
     * Writes nothing when there are no comments. Otherwise it writes an optional styled header,
     * then each formatted line followed by a newline. The lines array is used only for its length.
     */
    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception 
    {
	  	Vector<String> bullets = getCommentLines();
	  	if( bullets.size() > 0 )
	  	{
			if( embedded )
			{
				// When embedded, a separator of one or two newlines (per addExtraNewLine) comes
				// before the comments.
				String newLines = addExtraNewLine ? "\n\n" : "\n";
				t.addText(FieldName, newLines);
			}

	  		String header = c.getConfigurationValue("FieldComplexComment.Header");
	  		if( !Parser.isEmpty( header ))
	  			t.addTextStyled(FieldName, header +"\n", 1);
	  		String[] lines = new String[ bullets.size() ];
	  		for( int i=0; i < lines.length; i++ )
	  			t.addText(FieldName, bullets.get(i) + "\n");
	  	}
    }    	
    
    /**
     * Chooses the table layout or the plain-text export.
     */
    public void renderItemExport(AbstractTemplate t, boolean embedded, boolean renderIntable, boolean useIconColumn) throws Exception
    {
    	if( renderIntable )
    		renderItemExportPartTable(t, embedded, useIconColumn);
    	else
    		renderItemExport(t, embedded);
    }
    
    /**
     * Builds a one-row table of an optional icon cell, a header cell and a content cell whose
     * width is what remains of 100. Example: header 30 and icon 10 leave content 60; without the
     * icon column the icon width is 0, leaving 70. t must be a TemplateDOCX, or the cast throws.
     */
    private void renderItemExportPartTable(AbstractTemplate t, boolean embedded, boolean useIconColumn) throws Exception 
    {
	  	Vector<String> bullets = getCommentLines();
	  	if( bullets.size() > 0 )
	  	{
			if( embedded )
			{
				String newLines = addExtraNewLine ? "\n\n" : "\n";
				t.addText(FieldName, newLines);
			}
 			
 			boolean  useTableColumnWidth      = c.getConfigurationValue("tableColumnWidth", false );
 			int      tableColumnWidthIcon     = useIconColumn ? c.getConfigurationValue("tableColumnWidthIcon", 10 ) : 0;
 			int      tableColumnWidthHeader   = c.getConfigurationValue("tableColumnWidthHeader", 30 );
            int      tableColumnWidthContent  = 100 - tableColumnWidthHeader - tableColumnWidthIcon;
            String   header                   = c.getConfigurationValue("FieldComplexComment.Header");
            boolean  hasHeader                = !Parser.isEmpty( header );

	        ArrayList<Integer>  columns = new ArrayList<Integer>();
	        if( useIconColumn ) 
	        	columns.add( tableColumnWidthIcon );
	        columns.add( tableColumnWidthHeader );
	        columns.add( tableColumnWidthContent );

	        TemplateDOCX_InlineBuilder table = ((TemplateDOCX) t).getInlineBuilder();

	        table.addTableStart( columns );
	        table.addTableRowStart();
	        if( useIconColumn ) {
	        	table.addTableCellStart( useTableColumnWidth, tableColumnWidthIcon );
	        	table.addTableCellEnd();
	        }
	        table.addTableCellStart( useTableColumnWidth, tableColumnWidthHeader );
            // With no configured header, an empty styled header cell is still written so the
            // column layout holds.
            if( !hasHeader )
                header = "";
	        table.addTextStyled(FieldName, header, 1);
	        table.addTableCellEnd();
	 
	        table.addTableCellStart( useTableColumnWidth, tableColumnWidthContent );
	        String[] lines = new String[ bullets.size() ];
	        for( int i=0; i < lines.length; i++ ) {
	        	table.addText(FieldName, bullets.get(i) );
	            // Newlines go between the lines, not after the last one.
	            if( i < lines.length - 1 )
		        	table.addNewline(FieldName);
	        }
	        table.addTableCellEnd();
	        table.addTableRowEnd();
	        table.addTableEnd();

	        // Places the built table into the template at this field's position.
	        table.insertInlineBuilderContent( (TemplateDOCX) t, FieldName );
	  	}
    }    	

    /**
     * Formats each row as "[user name short-date] comment", newest first. On an SQLException the
     * trace is printed and the lines read so far are returned. The result set is closed in
     * finally.
     */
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
	        while( rs.next() )
	        {
	        	String bullet = "[" + rs.getString(3) +" "+ ParserDate.timestampToFormattedShort( rs.getString(2) ) + "] " + rs.getString(1);
	        	bullets.add( bullet );
	        }
        } 
        catch (SQLException ex) { 
        	ex.printStackTrace();
        } 
	    finally { 
	    	DbClose.close(rs);
        }	  		
	  	return bullets;
    }
    
    /**
     * Tries to create the comment table for c.tablename; an SQLException is caught there and not
     * rethrown.
     */
    private void createRelatedTable(String datatablename, Connection conn)  throws SQLException
    {
        try {
	        DbStructure.executeCreateTableComment( this.c.tablename, this.c.getConnection() );
        }
        catch(SQLException ex) 
        { 
            String error = datatablename +" for "+ this.c.tablename +" not created"; 
        }  
    }

    /**
     * The comment table is attempted before the base class handles the field definition; the
     * update path does the same.
     */
    @Override
    public String executeFieldDefinitionCreate() throws SQLException
    {
        createRelatedTable(this.c.tablename, this.c.getConnection());
        return super.executeFieldDefinitionCreate();
    }

    @Override
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException
    {
        createRelatedTable(this.c.tablename, this.c.getConnection());
        return super.executeFieldDefinitionUpdate(fieldDefinition);
    }

}
