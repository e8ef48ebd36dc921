/*
 * Lookup field that lets the user pick one file, shown as name and version, from a files table,
 * and on export appends that file to the document. initialize chooses the table: the current
 * record's own files, or those of another solution reached through a parent reference field.
 * setLookupWhere restricts rows to the owning record, and getLookupItemsSql assembles the item
 * query. getSelectSQL decides whether the column yields the stored value, the file ID for export,
 * or the display text. renderItemExport copies the chosen blob to a temporary file and appends it.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;

@Deprecated
public class FieldLookupFileAssembler extends FieldLookup {

	//FieldConfig1 names the solution whose files are looked up.
	//If left empty, the files of the current record are used.
	//Otherwise FieldConfig2 names the parent reference field and FieldConfig3 an extra filter.
	//The user then picks one file from the list.
	
	boolean isLocalFileStore = true;
	
	@Override
	public void initialize(Command c, Security s) {

		String lookupSolutionName = FieldConfig1;
		
		// An empty FieldConfig1 selects the current record's own files table.
		isLocalFileStore = Parser.isEmpty(FieldConfig1);
		
		lookupTablename = isLocalFileStore ? c.tablename+DbNames.FILES_POSTFIX : DbNames.DATA_PREFIX + lookupSolutionName + DbNames.FILES_POSTFIX;
		lookupKeyName = "ID";
		// Deleted file rows are always excluded. The FieldConfig3 filter is appended only for
		// another solution's files.
		lookupWhereFilter = " AND IsDeleted=0";


		if (!Parser.isEmpty(FieldConfig3) && !isLocalFileStore) {
			lookupWhereFilter = lookupWhereFilter + " AND "+FieldConfig3;
		}
		
		// Displays items such as "plan.docx (ver 3)".
		lookupValueExpression = "CONCAT(FileName,' (ver ',FileVersion,')')";

		// Kept for setLookupWhere and export, which read DataID, tablename and the connection from
		// it.
		this.c = c;
	}
	
  @Override
  protected void setLookupWhere(Security s) {

  	
		if (isLocalFileStore) {
			
    	// Own files are matched directly on the current record's DataID.
    	lookupWhere = lookupTablename + ".DataID = "+ c.DataID;
    	
		} else {
			//Files belong to the record referenced by the parent reference field
			
			String parentFiedName = FieldConfig2;
			
    	// The subquery reads the parent reference column of the current record, so files are
    	// matched on the DataID of the referenced record.
    	lookupWhere = new StringBuilder()
    	.append(lookupTablename).append(".DataID = ").append("(")
    	.append("SELECT ").append(c.tablename).append(".").append(parentFiedName).append(" ")
    	.append(" FROM ").append(c.tablename)
    	.append(" WHERE ")
    	.append(c.tablename).append(".DataID = ").append(c.DataID)
    	.append(")").toString();
    	
		}

  }
	
  @Override
  protected String getLookupItemsSql(String filter) {
  	
      StringBuilder sql = new StringBuilder();
      // Item rows pair the file ID with the name-and-version text.
      sql.append("SELECT ").append(lookupKeyName).append(", ").append(lookupValueExpression);
      sql.append(" FROM ").append(lookupTablename);
      sql.append(lookupWhereJoin);
      sql.append(" ").append(lookupWhere).append(filter);
      sql.append(lookupOrder);

      return sql.toString();
  }

  
	@Override
	public String getSelectSQL(String tablename) {
		
		// Editing keeps the parent's select. File export returns the file ID, which
		// renderItemExport needs. Other views return the display text.
		if (c.itemEdit) {
			return super.getSelectSQL(tablename);
		}
			
		if (c.itemExportFile) {
			
			return getlookupTableAsName() + ".ID AS " + FieldName; 
		}
		
		return lookupValueExpression + " AS " + FieldName;
	}
  
  
	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
		//Will get the ID of the selected file
		int FileID = Parser.getInteger(FieldValue);
		// Values not above zero add nothing to the document.
		if (FileID>0) {
			String sql = "SELECT FileContent, FileName FROM " + lookupTablename + " WHERE ID = " + FileID;
			// If no row matches the ID, the path stays null and is passed on as null.
			String path = downloadFileCopy(sql, c);
			t.appendDocument(path);
			if (!((TemplateDOCX)t).allowMerge()) {
				File tempCopy = new File(path);
				tempCopy.delete();
			}
		}
	}
  
	private String downloadFileCopy(String sql, Command c) {
		String tempFilePath = null;
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);

			// Only the first row is copied, using the same millis-dash-basename temp naming and
			// 1024-byte chunk copy as the structure assembler.
			if ( rs.next() ) {
				tempFilePath = Policy.folderUploadTemp + "/" + System.currentTimeMillis() + "-" + baseName(rs.getString("FileName"));
				
				File temp = new File(tempFilePath);
				if (!temp.exists()) {
					temp.createNewFile();
				}
				
				InputStream input = rs.getBlob("FileContent").getBinaryStream();	
				OutputStream output = new FileOutputStream(temp);
				byte[] rb = new byte[1024];
				int ch = 0;
				while ((ch = input.read(rb)) != -1) {
					output.write(rb, 0, ch);
				}
				input.close();
				output.close();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return tempFilePath;
		} finally {
			DbClose.close(rs);
		}
		
		return tempFilePath;
	}
	
	private static String baseName(String fileName) {
		if (fileName == null) return null;
		// Cuts after the last slash of either kind; a name without separators is returned whole.
		int i = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(i + 1);
	}
	
}
