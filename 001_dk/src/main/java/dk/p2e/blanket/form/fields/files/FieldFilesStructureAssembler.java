/*
 * Gathers the endorsed, non-deleted files of instance records that point at the current record,
 * and optionally the files of the templates those instances reference, then appends them to an
 * exported document in sort order. Table, column and field names come from configuration keys
 * under "DocxBuilder". getRelationObject_FilesAndTemplateFilesSql builds one UNION query that both
 * render methods use. renderItemEdit strips the blob column from it to list file names.
 * renderItemExport streams each blob into a temporary file via downloadFileCopies and appends it
 * to the template.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Virtual field that gathers the files of related instances and their templates
 * and appends them to the exported document.
 */
public class FieldFilesStructureAssembler extends Field {

	
	/**
	 * The value is computed rather than stored, and the field is kept out of lists and search.
	 */
	public FieldFilesStructureAssembler() {
		isValueVirtual = true;
		isValueSelect = false;
		isInLists = false;
		isSearchable = false;
	}
	
	
	/**
	 * Configuration keys built by concatenation; for example, Instance_ParentDocument is
	 * "DocxBuilder.Instance.ParentDocument".
	 */
	public static String Builder = "DocxBuilder";
	public static String Instance = Builder + ".Instance";
	public static String Instance_ParentDocument = Instance + ".ParentDocument";
	public static String Instance_ParentTemplate = Instance + ".ParentTemplate";
	public static String Instance_ReferenceFiles = Instance + ".ReferenceFiles";
	public static String Instance_AssemblyFiles = Instance + ".AssemblyFiles";
	public static String Instance_SortingOrder = Instance + ".SortingOrder";
	public static String Template = Builder + ".Template";
	public static String Template_ReferenceFiles = Template + ".ReferenceFiles";
	public static String Template_AssemblyFiles = Template + ".AssemblyFiles";
	public static String Instance_StatusInList = Instance + ".StatusInList";
	public static String Template_StatusInList = Template + ".StatusInList";
	
	
	@Override
	public String renderItemEdit() {
		String sql = getRelationObject_FilesAndTemplateFilesSql().toString();
		// Removing "FileContent," from both SELECTs makes FileName the first column, so the loop
		// reads names without loading blobs.
		sql = sql.replace("FileContent,", "");
		
		
		StringBuilder s = new StringBuilder();
		s.append("<ol>");
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				s.append("<li>").append(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		s.append("</ol>");
		
		return s.toString();
	}
	
	
	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
		String sql = getRelationObject_FilesAndTemplateFilesSql().toString();
		// Paths come back in the query's sort order, and each is appended in that order.
		ArrayList<String> pathList = downloadFileCopies(sql, c);
		for (int i=0; i<pathList.size(); i++) {
			String path = pathList.get(i);
			t.appendDocument(path);
			// The template is cast to TemplateDOCX. When merging is not allowed, each temporary
			// copy is deleted right after it is appended; otherwise it stays in the upload temp
			// folder.
			if (!((TemplateDOCX)t).allowMerge()) {
				File tempCopy = new File(path);
				tempCopy.delete();
			}
		}
	}
	
	
	private ArrayList<String> downloadFileCopies(String sql, Command c) {
		ArrayList<String> result = new ArrayList<String>();
		String tempFilePath = null;
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(sql);

			while (rs.next()) {
				// Name is current millis, a dash and the base name; for example, millis 123 and
				// "x/plan.docx" give "<temp>/123-plan.docx".
				tempFilePath = Policy.folderUploadTemp + "/" + System.currentTimeMillis() + "-" + baseName(rs.getString("FileName"));
				
				File temp = new File(tempFilePath);
				if (!temp.exists()) {
					temp.createNewFile();
				}
				
				// The blob is copied to the file in 1024-byte chunks.
				InputStream input = rs.getBlob("FileContent").getBinaryStream();
	             
				OutputStream output = new FileOutputStream(temp);
				byte[] rb = new byte[1024];
				int ch = 0;
				while ((ch = input.read(rb)) != -1) {
					output.write(rb, 0, ch);
				}

				input.close();
				output.close();
				result.add(tempFilePath);
			}
		} catch (Exception e) {
			// On any error the query is printed, and the paths copied so far are still returned.
			System.out.println(sql);
			e.printStackTrace();
			return result;
		} finally {
			DbClose.close(rs);
		}
		
		return result;
	}
	
	
	
	public StringBuilder getRelationObject_FilesAndTemplateFilesSql() {
		
		// Instance table is the data prefix plus the configured solution name; the owner, template
		// and sort-order columns are qualified with it.
		String instanceTable = DbNames.DATA_PREFIX + c.getConfigurationValue(Instance, "");
		String instanceFieldPointerOwner = instanceTable + "." + c.getConfigurationValue(Instance_ParentDocument, "");
		String instanceFieldPointerTemplate = instanceTable + "." + c.getConfigurationValue(Instance_ParentTemplate, "");
		
		String instanceFieldSortingOrder = instanceTable + "." + c.getConfigurationValue(Instance_SortingOrder, "");
		
		String templateTable = c.getConfigurationValue(Template, "");
		// The emptiness test is made before the prefix is added; an empty template name drops the
		// template half of the query.
		boolean hasTemplate = !Parser.isEmpty(templateTable);
		templateTable = DbNames.DATA_PREFIX + templateTable;
		
		String instanceFieldID = instanceTable + ".DataID";
		String templateFieldID = templateTable + ".DataID";
		
		
		// Field IDs are resolved from solution and field names through the server cache, and they
		// select which file field's rows are used.
		int instanceFieldFileID = getFieldId(c.getConfigurationValue(Instance, ""), c.getConfigurationValue(Instance_AssemblyFiles, ""));
		int templateFieldFileID = getFieldId(c.getConfigurationValue(Template, ""), c.getConfigurationValue(Template_AssemblyFiles, ""));
		
		
		String templateFilesTable = templateTable + DbNames.FILES_POSTFIX;
		String templateFilesFieldFIELD = templateFilesTable + ".FeltID";
		String templateFilesFieldDELETED = templateFilesTable + ".IsDeleted";
		String templateFilesFieldENDORSED = templateFilesTable + ".IsEndorsed";
		String templateFilesFieldPointerTemplate = templateFilesTable + ".DataID";
		
		String instanceFilesTable = instanceTable + DbNames.FILES_POSTFIX;
		String instanceFilesFieldFIELD = instanceFilesTable + ".FeltID";
		String instanceFilesFieldDELETED = instanceFilesTable + ".IsDeleted";
		String instanceFilesFieldENDORSED = instanceFilesTable + ".IsEndorsed";
		String instanceFilesFieldPointerTemplate = instanceFilesTable + ".DataID";
		
		
		// When the key is not configured, only statuses that are active and not hidden qualify.
		String instanceStatusInList = c.getConfigurationValue(Instance_StatusInList, "SELECT StatusID FROM formstatus WHERE IsHidden=0 AND IsActive=1");
		String templateStatusInList = c.getConfigurationValue(Template_StatusInList, "SELECT StatusID FROM formstatus WHERE IsHidden=0 AND IsActive=1");
		
		
		// An empty status subquery adds no status condition at all.
		String instanceStatusSQL = Parser.isEmpty(instanceStatusInList) ? "" : " AND " + instanceTable +".StatusID IN ("+instanceStatusInList+")";
		String templateStatusSQL = Parser.isEmpty(templateStatusInList) ? "" : " AND " + templateTable +".StatusID IN ("+templateStatusInList+")";
		
		
		StringBuilder refSql = new StringBuilder();
		
		
		// Wrapping the union in a derived table lets one ORDER BY sort rows from both halves.
		// UNION also removes identical rows.
		refSql.append("SELECT * FROM (\n");
		
		// ContentType 2: files attached to the instances themselves
		refSql.append("SELECT FileContent, FileName, " + instanceFieldSortingOrder + " as SortOrder, 2 as ContentType")
		.append(" FROM ").append(instanceTable).append(" JOIN ").append(instanceFilesTable)
		.append(" ON ").append(instanceFieldID).append("=").append(instanceFilesFieldPointerTemplate)
				.append(" AND ").append(instanceFilesFieldFIELD).append("=").append(""+instanceFieldFileID)
				.append(" AND ").append(instanceFilesFieldDELETED).append("=0")
				.append(" AND ").append(instanceFilesFieldENDORSED).append("=1")
				.append(instanceStatusSQL)
		
		.append(" WHERE ").append(instanceFieldPointerOwner).append("=").append(c.DataID)
		;

		if (hasTemplate) {
			refSql.append("\n UNION \n");
			
			// ContentType 1: files attached to the templates of the instances
			refSql.append("SELECT FileContent, FileName, " + instanceFieldSortingOrder + " as SortOrder, 1 as ContentType")
			.append(" FROM ").append(instanceTable)
					.append(" JOIN ").append(templateTable)
					.append(" ON ").append(instanceFieldPointerTemplate).append("=").append(templateFieldID)
					.append(" JOIN ").append(templateFilesTable)
					.append(" ON ").append(templateFieldID).append("=").append(templateFilesFieldPointerTemplate)
						.append(" AND ").append(templateFilesFieldFIELD).append("=").append(""+templateFieldFileID)
						.append(" AND ").append(templateFilesFieldDELETED).append("=0")
						.append(" AND ").append(templateFilesFieldENDORSED).append("=1")
						.append(templateStatusSQL)
					
					.append(" WHERE ").append(instanceFieldPointerOwner).append("=").append(c.DataID)
			;
		}
		
		refSql.append("\n) AS AllRelatedFiles");
		
		
		// Rows sort by the instance sort order. Within one value, ContentType 1 (template files)
		// comes before 2 (the instance's own files).
		refSql.append(" ORDER BY SortOrder ASC, ContentType ASC");
		
		
		return refSql;
		
	}
	
	private int getFieldId(String referenceSolution, String referenceField) {
		return ServerRessources.getCache(true).getFieldID(referenceSolution, referenceField, c.getConnection());
	}
	
	private static String baseName(String fileName) {
		if (fileName == null) return null;
		// Cuts after the last slash of either kind; "a/b\c.docx" gives "c.docx", and a name
		// without separators is returned whole because the index is -1.
		int i = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(i + 1);
	}
}
