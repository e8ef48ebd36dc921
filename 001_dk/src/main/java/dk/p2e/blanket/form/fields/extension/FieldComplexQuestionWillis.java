package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.files.FieldFilesPictures;
import dk.p2e.blanket.form.fields.special.FieldComplexComment;
import dk.p2e.blanket.form.fields.special.FieldComplexCommentOne;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.StylingDOCX;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.template.office.TemplateDOCX_InlineBuilder;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Complex question field with optional pictures and comments as subfields.
 */

public class FieldComplexQuestionWillis extends FieldComplexQuestion
{
	/** If true html tables are used to render pictures and notes */
	boolean useTableHtm = true;
	/** Can pictures be added to the question - set with config */
	boolean usePictures = true;
	/** Can comments be added */
	boolean useComments = true;
	
	/* Subfields on server side */
	FieldFilesPictures pics = null;
	FieldComplexComment note = null; 

	// DOCX export styling
	StylingDOCX headerStyle = null;
	
	private void initializeHeaderStyle() {
		// TEMPLATING
		// - Header
    	headerStyle = new StylingDOCX();
    	headerStyle.bold = true;
    	headerStyle.size = Parser.getInteger(c.getConfigurationValue("ExportHeaderFontSize","28"));
	}

	/** Default constructor */
	public FieldComplexQuestionWillis()
	{
		isValueUpdateField = true; // Store main table field in main table
		isValueUpdateTable = false; // dont store related data in main table - notes/pictures
	}

	/** Size for inline images */
	int iconSizing = 3; 

	@Override
	public void initialize(Command c, Security s) {
		
		super.initialize(c, s);

		if (headerStyle == null)
			initializeHeaderStyle();

		// TEMPLATING
		// - Inline icons
		boolean specialNotes = Parser.getInteger(this.FieldConfig1) == 1;
    	// Read on every initialize, so the configured percentage replaces the field default of 3
    	// for each request; it is passed as the size for inline choice glyphs in both export
    	// layouts.
    	iconSizing=Parser.getInteger(c.getConfigurationValue("GlyphPageWidthPercentage", "3"));
		
		// Stepping turns off pictures and comments unless FieldConfig1 is 1; list mode always
		// turns them off. With these flags off, pics and note stay null, and every later use is
		// guarded by the same flags.
		if ( (c.flagStepping && !specialNotes) || c.listMode) { // Skip these dynamic parts when stepping or in lists
			useTableHtm = false;
			usePictures = false;
			useComments = false;
		} else {
			/* Configure special tools */
	    	usePictures = s.hasGroupList(c.getConfigurationValue("AllowPicturesGroup","0"));
	    	useComments = s.hasGroupList(c.getConfigurationValue("AllowCommentsGroup","0"));
	    	boolean useCommentSimple = c.getConfigurationValue("UseSimpleComment", false); // Defaults to false
	    	
	    	// FieldConfig1 equal to 1 forces comments on, even when the user is outside the
	    	// configured comments group.
	    	if (specialNotes)
	    		useComments = true;

	    	/** Init pictures */
	    	if (usePictures) {
	    		pics = new FieldFilesPictures();
				pics.defaultExportWidth = Parser.getInteger(c.getConfigurationValue("ExportTemplate.Picture.WidthPercent", "40"));
				// The subview must be cloned from this field before doInitialize, so the picture
				// field starts from this field's settings under the "pics" name.
				Factory.cloneForSubview(this, pics, "pics");
				pics.doInitialize(c, s);
	    	}
	    	
	    	/** Init comments - depends on configuration which one */
	    	if (useComments) {
	    		// The comment class is picked here once. Later calls go through the
	    		// FieldComplexComment type, so either implementation must accept the same render,
	    		// update and export calls.
	    		note = useCommentSimple ? new FieldComplexCommentOne() : new FieldComplexComment();
				Factory.cloneForSubview(this, note, "note");
				note.height = Parser.getInteger(c.getConfigurationValue("CommentHeight", "3"));
				note.width = Parser.getInteger(c.getConfigurationValue("CommentWidth", "40"));
				note.doInitialize(c, s);
	    	}
		}
	}

	@Override
	public String renderItemEditChange() {
		StringBuilder content = new StringBuilder();
		
		if (useTableHtm)
			content.append("<table class='ComplexQuestion'>");
		
		// Main option choice item
		if (useTableHtm)
			content.append("<tr><td class='ComplexQuestionOptions' colspan='2'>");
		// The edit view is built here rather than in renderItemEdit, which returns an empty
		// string. The parent's edit markup is fetched through super.
		content.append( wrapInputGroup(super.renderItemEdit() + getValidateIcon()) ).append( getValidateCode() ).append( getErrorMessage() );
		if (useTableHtm)
			content.append("</td></tr>");
		
		// Subfields for comments and pictures
		if (useComments || usePictures) {
			if (useTableHtm)
				content.append("<tr>");
			if (useComments) {
				if (useTableHtm) 
					content.append("<td class='ComplexQuestionComments'>");
				content.append( note.renderItemEdit() );
				if (useTableHtm) content.append("</td>");
			}
			
			if (usePictures) {
				if (useTableHtm) content.append("<td class='ComplexQuestionPictures'>");
				content.append( pics.renderItemEdit() );
				if (useTableHtm) content.append("</td>");
			}
			
			if (useTableHtm)
				content.append("</tr>");
		}	
		
		if (useTableHtm)
			content.append("</table>");
				
		return content.toString();
	}

	@Override
	public String renderItemEdit() {
		// Empty on purpose: the whole edit view, including the parent's input, comes from
		// renderItemEditChange.
		return "";
	}
	
	@Override
	public String renderItemShow() {
		StringBuilder content = new StringBuilder();
		if (useTableHtm)
			content.append("<table class='ComplexQuestion'>" + "<tr>" + "<td class='ComplexQuestionOptions'>");
		
		// Show view of question
		content.append(super.renderItemShow());
		
		if (usePictures) {
			if (useTableHtm)
				content.append("</td><td class='ComplexQuestionPictures'>");
			content.append(pics.renderItemShow());
		}
		
		if (useComments) {
			if (useTableHtm)
				content.append("</td><td class='ComplexQuestionComments'>");
			
			/*
			 * Optional configured header line shown before the comment
			 */ 
			String header = c.getConfigurationValue("FieldComplexComment.Header");
			// A missing header adds nothing. A configured header is followed by the platform
			// newline, so the comment starts on its own line.
			header = header==null ? "" : header+c.getNewLine();
			content.append(header).append( note.renderItemShow() );
		}
		
		if (useTableHtm)
			content.append("</td></tr></table>");
		return content.toString();
	}

	/**
	 * Export main field value, related tags and pictures
	 */

	// TEMPLATING 
	public boolean renderQuestionInTable = true;
	public boolean renderExtraLinjeBeforePicture = false;
	public boolean renderExtraLinjeBeforeNotes = false;
	
	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception
	{
		// TEMPLATING	
		// - Overwrite default Docx templating
		renderQuestionInTable = c.getConfigurationValue("renderQuestionInTable", renderQuestionInTable);
		renderExtraLinjeBeforePicture = c.getConfigurationValue("renderExtraLinjeBeforePicture", renderExtraLinjeBeforePicture);
		renderExtraLinjeBeforeNotes = c.getConfigurationValue("renderExtraLinjeBeforeNotes", renderExtraLinjeBeforeNotes);
	

		/** Print title and the choice */
		QuestionChoiceItem i = options.getOptionByValue(FieldValue);
		
		int hideAnswerWithNoPicture = Parser.getInteger(c.getConfigurationValue("HideAnswerWithoutPicture", "0")); 
		// With HideAnswerWithoutPicture set to 1, a question with no choice, or with a choice that
		// has no image, exports as empty text and returns early. Its title, pictures and comments
		// are skipped too.
		if (hideAnswerWithNoPicture == 1) {
			if (i == null) { 
				t.addText(FieldName,""); // No value selected, dont print
				return;	
			} else {
				if (i.ImageURL==null) {
					t.addText(FieldName,""); // No image, skip
					return;
				}
				// Only reached in hide mode when the choice has an image; the blank lines separate
				// it from the previous question.
				t.addText(FieldName,"\n\n"); // add space before question for multiselection
			}
		}
		
		/* Display questiontext (field name) before answer */
		t.addTextFreeform(FieldName, getDisplayName() + "\n", headerStyle.toString());
		
		if (getHelpText() != null) {
			t.addText(FieldName, getHelpText());
			t.addText(FieldName,"\n");
		}
		
		if (i != null) {
			if (renderQuestionInTable)
				renderItemExportQuestionPartTable(t, i);
			else
				renderItemExportQuestionPartInline(t, i);
		}
		
		/* Print pictures after choices */
		if (usePictures) {
			// Subfields write into the template under the parent's FieldName, so their output
			// lands in the same placeholder.
			pics.FieldName = FieldName;
			pics.addExtraNewLine = renderExtraLinjeBeforePicture;
			pics.renderItemExport(t, true);
		}
		
		/* If comments are used - print comment */
		if (useComments) {
			note.FieldName = FieldName;
			note.addExtraNewLine = renderExtraLinjeBeforeNotes;
			// useIconColumn is passed on so the comment rows line up with the question table. It
			// holds the value from the last table render and stays false for inline rendering.
			note.renderItemExport(t, true, renderQuestionInTable, useIconColumn);
		}
	}

	private void renderItemExportQuestionPartInline(AbstractTemplate t, QuestionChoiceItem i) throws Exception {
		if (i.ImageURL != null) {
			try {
				t.addText(FieldName, "\n");
				// A failed image load is only logged. The choice text below is still written, so
				// the export is not aborted.
				byte[] glyph = ServerRessources.getCache(true).getBytesLocal(i.ImageURL);
				t.addPictureInline(FieldName, glyph, iconSizing);
			} catch (Exception e) {
				 e.printStackTrace();
			}

			t.addTextStyled(FieldName, " " + c.language.QuestionChoice, 1); // TEMPLATING - Add language ability
			t.addText( FieldName, " " + i.Choice );
		} else { 
			t.addText( FieldName, " \n" ); // TEMPLATING - Extra space here after potential multiselect
			t.addTextStyled(FieldName, c.language.QuestionChoice+" ", 1); // TEMPLATING - Add language ability
			t.addText( FieldName, i.Choice );
		}
		
		if (i.Answer != null) {
			t.addText(FieldName, "\n\n");
			t.addTextStyled(FieldName, c.language.QuestionResponse+" ", 1); // TEMPLATING - Add language ability
			t.addText(FieldName, "\n"+i.Answer);
		}
	}

	boolean useIconColumn = false; 
	private void renderItemExportQuestionPartTable(AbstractTemplate t, QuestionChoiceItem i) throws Exception 
	{
		// Prepare the dimensions for the table
		boolean useTableColumnWidth = c.getConfigurationValue("tableColumnWidth", false); // Set explicit widths on cells
		int tableColumnWidthIcon    = c.getConfigurationValue("tableColumnWidthIcon", 10);
		int tableColumnWidthHeader  = c.getConfigurationValue("tableColumnWidthHeader", 30);
		// The icon column exists only when the choice has an image. Without one, its width is set
		// to 0 so the remaining columns take the space.
		useIconColumn = i.ImageURL != null; // With image - need to add the image column here
		if (!useIconColumn) tableColumnWidthIcon = 0;
		// The content column gets whatever is left of 100. With the defaults, 100-10-30 = 60 with
		// an icon and 100-0-30 = 70 without. The configured widths must total under 100 or this
		// column becomes zero or negative.
		int tableColumnWidthContent = 100-tableColumnWidthIcon-tableColumnWidthHeader; // Last column should use the rest
		
		ArrayList<Integer> columns = new ArrayList<Integer>();
		if (useIconColumn) {
			columns.add( tableColumnWidthIcon );
		}
		columns.add( tableColumnWidthHeader );
		columns.add( tableColumnWidthContent );
		
		// Inline builder for tables
		TemplateDOCX_InlineBuilder table = ((TemplateDOCX)t).getInlineBuilder();
		// The column list has 3 entries with an icon and 2 without. Every row below must open the
		// same number of cells.
		table.addTableStart(columns);
		
		// Header include image if any
		if (useIconColumn) {
			table.addTableRowStart();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthIcon);
			try {
				byte[] glyph = ServerRessources.getCache(true).getBytesLocal(i.ImageURL);
				// A missing cached file gives a visible placeholder in the document instead of an
				// image.
				if (glyph != null) {
					table.addPictureInline(FieldName, glyph, iconSizing);
				}
				else { // File not found, then add a warning and url
					table.addText(FieldName, "[" + i.ImageURL + " not found]");
					System.out.println("WARNING: ComplexQuestionBuilder cannot find " + i.ImageURL);
				}
			} catch (Exception e) {
				 e.printStackTrace();
			}	
			table.addTableCellEnd();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthHeader);
			table.addTextStyled(FieldName, c.language.QuestionChoice, 1);
			table.addTableCellEnd();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthContent);
			table.addText(FieldName, i.Choice);
			table.addTableCellEnd();
			table.addTableRowEnd();	
		} else {
			table.addTableRowStart();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthHeader); // TEMPLATING
			table.addTextStyled(FieldName, c.language.QuestionChoice, 1); // TEMPLATING 
			table.addTableCellEnd();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthContent);
			table.addText( FieldName, i.Choice );
			table.addTableCellEnd();	
			table.addTableRowEnd();
		}
		
		
		if (i.Answer != null) { // Optional answer row
			table.addTableRowStart();
			
			// Empty column for image if used on this field
			if (useIconColumn) {
				// An empty cell keeps the answer row aligned under a three-column header.
				table.addTableCellStart(useTableColumnWidth, tableColumnWidthIcon);
				table.addTableCellEnd();
			}
			
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthHeader);
			table.addTextStyled(FieldName, c.language.QuestionResponse, 1);
			table.addTableCellEnd();
			table.addTableCellStart(useTableColumnWidth, tableColumnWidthContent);
			table.addText(FieldName, i.Answer);
			table.addTableCellEnd();
			table.addTableRowEnd();
		}
		
		table.addTableEnd();
		// Nothing reaches the document until the builder content is inserted under FieldName after
		// the table is closed.
		table.insertInlineBuilderContent((TemplateDOCX)t, FieldName);
	}
	
	@Override
	public int updateValuesFromParameter(Hashtable values) {
		// Error counts from the main question and both subfields are added together. If either
		// subfield needs a database update, the whole field is marked as needing one.
		int errors = super.updateValuesFromParameter(values); 		// Main question
		
		if (usePictures)               							// URL's to pictures
		{
			errors += pics.updateValuesFromParameter(values);
			if (pics.needsDatabaseUpdate) needsDatabaseUpdate = true;
		}
		
		if (useComments) 		       							// Comments
		{
			errors += note.updateValuesFromParameter(values);
			if (note.needsDatabaseUpdate) needsDatabaseUpdate = true;
		}
		// Related-table writes are switched on only after values are parsed, and only when a
		// subfield is active. The constructor starts with this off.
		if (usePictures || useComments) isValueUpdateTable = true; // Make sure related table is updated for pictures and notes
		
		return errors;
	}

	@Override
	public String getUpdateSQL(String tablename)
	{
		return super.getUpdateSQL(tablename);
	}
	
	@Override
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
		// Only subfield records are returned. The main value goes through getUpdateSQL into the
		// main table.
		Vector all = new Vector();
		if (usePictures) 
			all.addAll( pics.getSqlUpdateDatabaseRecords(s, c) );
		if (useComments) 
			all.addAll( note.getSqlUpdateDatabaseRecords(s, c) );
		return all;
	}

	/**
	 * Creates the related tables for pictures and comments
	 */
	
	private void createRelatedTable(String datatablename, Connection conn)throws SQLException {
		/* Related tables (one relation - many records) */
			try
			{
				// Both the file table and the comment table are tried on each create and update.
				// An SQLException from either is swallowed, so a table that already exists does
				// not stop the field definition from being applied.
				DbStructure.executeCreateTableFile(c.tablename, c.getConnection());
				DbStructure.executeCreateTableComment(c.tablename, c.getConnection());
			}
			catch (SQLException ex) // Ignored
			{
				String error = datatablename + " for " + c.tablename + " not created";
			}
	}
	
	@Override
	public String executeFieldDefinitionCreate() throws SQLException {
		// The related tables are created before the main field definition, so they exist even if
		// the parent step fails afterward.
		createRelatedTable(c.tablename, c.getConnection());
		return super.executeFieldDefinitionCreate();
	}

	@Override
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
		createRelatedTable(c.tablename, c.getConnection());
		return super.executeFieldDefinitionUpdate(fieldDefinition);
	}
}
