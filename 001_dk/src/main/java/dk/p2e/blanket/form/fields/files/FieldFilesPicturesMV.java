/*
 * Renders a picture field in which every stored file carries an editable text comment, turns
 * comment edits into SQL updates, and exports the pictures with their comments into a template.
 * renderItemShow and updateValuesFromParameter both load the field's files through
 * SharedFileListMV. Both name each comment textarea with getFileFieldCommentName, so a posted
 * comment maps back to its file ID. updateValuesFromParameter fills the updates vector that
 * getSqlUpdateDatabaseRecords later returns, so it has to run first. fixRelatedTable adds the
 * Comment column to the files table at most once per Command, guarded by a flag in sharedObjects.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DbClose;
import dk.p2e.util.GraphicHandler;
import dk.p2e.util.Parser;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Supports viewing of pictures. Extended by MV complementing file comments
 *
 * Field configuration<br>
 * <li>FieldConfig1: Pictures per line
 */
public class FieldFilesPicturesMV extends FieldFilesPictures {
	public FieldFilesPicturesMV() {
		super();
	}


	/**
	 * Builds a table grid with picturesPerLine cells per row and returns "" when the field has no
	 * files. A file that GraphicHandler calls sizeable gets a picture link; any other file gets a
	 * download link. In edit mode each cell also gets a delete link and a textarea holding the
	 * escaped comment.
	 */
	@Override
	public String renderItemShow() {
		// Initialize
		StringBuilder resultat = new StringBuilder("");
		// Load existing files
		SharedFileListMV handler = new SharedFileListMV(c);
        if(handler.isEmpty(FeltID)) {
            return "";
        }

        Vector files = handler.getItems(FeltID);
        int picturesPerLine = Parser.getInteger(FieldConfig1);
        // A FieldConfig1 that parses to 0 falls back to 4 pictures per line.
        if(picturesPerLine == 0) {
            picturesPerLine = 4;
        }

        String line = "";
        
        // Show existing files
        int picNumber = 0;
        for(int i = 0; i < files.size(); i++) {
            SharedFileItemMV file = (SharedFileItemMV) files.get(i);
            String filnavn = file.FileName;
            String FileID = "" + file.FileID;
            // A file with a null name adds no cell, but it still advances i.
            if(filnavn != null) {
                String pic;
                if(GraphicHandler.isSizeable(filnavn)) {
                    pic = ElementCommand.fileSecurePictureLink(c.SagID, c.DataID, FeltID, "" + FileID, filnavn);
                } else {
                    pic = ElementCommand.fileSecureDownloadLink(c.SagID, c.DataID, FeltID, "" + FileID, filnavn);
                }
                if(c.itemEdit) {
                    pic += ElementCommand.fileDeleteLink(getFieldName(), FileID, c.style.FieldFileDelete, false);
                    pic += "<br><textarea name='" + getFileFieldCommentName(file.FileID) + "'>" + StringEscapeUtils.escapeHtml(file.comments) + "</textarea>";
                }
                line += ElementContent.wrapTablePictureCell(pic, getFieldName(), FileID);
                // Rows close on the list index rather than on the count of cells shown. With 4 per
                // line, rows close after the files at index 3 and index 7.
                int picCount = i + 1;
                if(picCount % picturesPerLine == 0) {
                    resultat.append(ElementContent.wrapTableRow(line));
                    line = "";
                }


            }
        }

        if(picNumber > picturesPerLine) {
            while(picNumber % picturesPerLine != 0) {
                line += ElementContent.wrapTableCellValue(" ");
                picNumber++;
            }
        }
        // The remaining line is always appended as a row. After exactly 8 pictures at 4 per line,
        // that row is empty.
        resultat.append(ElementContent.wrapTableRow(line));

        // A hidden input with the field name and an empty value is placed before the grid.
        return ElementInput.htmlHidden(getFieldName(), "") + ElementContent.wrapTableGrid(resultat.toString());
	}

	
	
	
	/**
	 * Update values
	 */
	Vector<String> updates = new Vector<String>();
	/**
	 * Column name shared by the UPDATE in updateValuesFromParameter and the ALTER TABLE in
	 * fixRelatedTable.
	 */
	public static final String FIELD_COMMENT = "Comment";
    @Override
    public int updateValuesFromParameter(Hashtable values) {
        // The parent's result and its update statements come first. Copying update into updates
        // makes getSqlUpdateDatabaseRecords return the parent's statements together with the
        // comment updates.
        int result = super.updateValuesFromParameter(values);
        updates.addAll(update);
        
        // Update file comments
        String fileTablename = c.tablename + DbNames.FILES_POSTFIX;
        SharedFileListMV handler = new SharedFileListMV(c);
        if(handler.isEmpty(FeltID)) {
            return result;
        }

        Vector files = handler.getItems(FeltID);
        for(int i = 0; i < files.size(); i++) {            
            SharedFileItemMV file = (SharedFileItemMV) files.get(i);
            // A missing parameter gives null and leaves the comment alone. Only a value that
            // differs from the stored one adds an UPDATE for that file's ID and sets
            // needsDatabaseUpdate.
            String comment = (String) values.get(getFileFieldCommentName(file.FileID));
            if(comment != null) {
                if(!comment.equals(file.comments)) {
                    String sql = "UPDATE " + fileTablename + " SET " + FIELD_COMMENT + "='" +
                                 DbConnection.escapeSQL(comment) + "' WHERE ID=" + file.FileID + ";";
                    updates.add(sql);
                    needsDatabaseUpdate = true;
                }
            }
        }
                
        return result;
    }
    /**
     * Ignores both arguments and returns whatever updateValuesFromParameter has gathered.
     */
    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        return updates;
    }
    
    
    /**
     * A field named X and file ID 12 give "X_comment_12".
     */
    private String getFileFieldCommentName(int FileId) {
        return getFieldName() + "_comment_" + FileId;
    }
    
    /******************************************************
     * Export support
     ******************************************************/
    
    /**
     * Generate files: binary or graphic to be inserted into template.
     * @param t Template
     */
    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        // The width percent comes from configuration, with "80" as the default.
        int pictureWidth = Parser.getInteger(c.getConfigurationValue(
                "ExportTemplate.PictureWithComment.WidthPercent",
                "80"));
        // A positive configured width, such as the default of 80, selects inline pictures at that
        // percent; 0 or less selects addPicture.
        boolean isInline = pictureWidth > 0;
        
        SharedFileListMV p = new SharedFileListMV(c);
        if(p.isEmpty(FeltID)) {
            t.addEmpty(FieldName);
        }

        // Only non-deleted, endorsed file rows of this field and this record are exported.
        String sql = "SELECT FileContent, FileName, Comment FROM " + tablenameFile +
                     " WHERE FeltID = " + FeltID + " AND DataID = " + c.DataID +
                     " AND IsDeleted=0 AND IsEndorsed=1";

        ResultSet rs = null;
        try {
            rs = c.getConnection().createStatement().executeQuery(sql);
            int itemCount = 0;
            while(rs.next()) {
                // When the field is embedded, the first row is preceded by one newline, or two if
                // addExtraNewLine is set, to separate it from earlier text.
                if(++itemCount == 1 && embedded) {
                    t.addNewline(FieldName);
                    if(addExtraNewLine) {
                        t.addNewline(FieldName);
                    }
                }
                
                // A row that is not a sizeable graphic is skipped along with its comment, but it
                // still counts in itemCount.
                boolean isReziableGraphic = GraphicHandler.isSizeable(rs.getString("FileName"));

                if(isReziableGraphic) {
                    Blob file = rs.getBlob("FileContent");
                    // Load into bytearray
                    InputStream is = file.getBinaryStream();

                    // A single read may return fewer bytes, so keep reading until the array is full
                    long length = file.length();
                    // The blob length is cast to int and sizes the buffer.
                    byte bytes[] = new byte[(int) length];
                    int offset = 0;
                    int numRead = 0;
                    while(offset < bytes.length
                            && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                        offset += numRead;
                    }

                    is.close();    
                    
                    if(isInline) {
                        t.addPictureInline(FieldName, bytes, pictureWidth);
                        // In inline mode every picture is followed by a space and a newline.
                        t.addText(FieldName, " ");
                        t.addNewline(FieldName);
                    } else {
                        t.addPicture(FieldName, bytes);
                    }
                    
                    String comment = rs.getString("Comment");
                    // A non-empty comment is written as text on its own line below its picture.
                    if(!Parser.isEmpty(comment)) {
                        t.addText(FieldName, comment);
                        t.addNewline(FieldName);
                    }
                }
            }

            // When not embedded, an empty result becomes addEmpty and any result adds a closing
            // newline. When embedded, only a non-empty result adds one.
            if(!embedded) {
                if(itemCount == 0) {
                    t.addEmpty(FieldName);
                } else {
                    t.addNewline(FieldName);
                }
            } else {
                if(itemCount != 0) {
                    t.addNewline(FieldName);
                }
            }
        } catch(Exception e) {
            // Any failure, including a failure partway through the rows, adds an empty marker and
            // prints the stack trace. The result set is closed in finally.
            t.addEmpty(FieldName);
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
    }

    
    /**
     * Key in command.sharedObjects that marks the column check as done for this Command.
     */
    private static final String COMMENT_TEST_FLAG = "CommentFieldInFiles";
	/**
	 * A failing SELECT of Comment means the column is missing, and an ALTER TABLE then adds it as
	 * text. An SQLException from the ALTER is swallowed. The flag is set either way, so the check
	 * runs once per sharedObjects map.
	 */
	public static void fixRelatedTable(Command command) throws SQLException {
        if (!command.sharedObjects.containsKey(COMMENT_TEST_FLAG)) {
		try {
			try {
                String fileTablename = command.tablename + DbNames.FILES_POSTFIX;
                boolean columnMissing = true;
                try {
                    command.getConnection().createStatement().executeQuery(
                        "SELECT Comment FROM " + fileTablename);
                    columnMissing = false;
                } catch(Exception e) { }
                
                if(columnMissing) {
                    String update = "ALTER TABLE " + fileTablename + " ADD COLUMN " +
                                    FIELD_COMMENT + " text;";
                    DbConnection.execute(update, command.getConnection());
                }
			} catch (SQLException ex) {
			}
		} finally {
        }
        command.sharedObjects.put(COMMENT_TEST_FLAG, "");
        }
	}
}
