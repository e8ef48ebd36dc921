/*
 * Lists the names of files referenced from the current record, as an HTML list or as a template
 * bullet list. getReferencedFiles chooses one of four SQL builders by which FieldConfig values are
 * set, checking FieldConfig3, then FieldConfig2, then FieldConfig1, and otherwise using the
 * structure assembler configuration. It runs the query and collects column 1 into a TreeSet, so
 * names come out deduplicated and sorted. The set is cached in items, so the query runs once per
 * field instance. Each builder resolves field IDs through the server cache via getFieldId.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Find relations to file in
 *   Structure1: { FieldConfig1 }
 *   Structure2: {Instance: FieldConfig1, referenceFiles: FieldConfig2 }
 *   Structure3: {Instance: FieldConfig1, ParentTemplate: FieldConfig2, referenceFiles: FieldConfig3 }
 * FieldConfig1 = <solution.field>
 * FieldConfig2 = <solution.field>
 * FieldConfig3 = <solution.field> 
 * 
 */
public class FieldFilesReferenceListBuilder extends Field {

    /**
     * The field stores no value of its own, and it is excluded from selects, lists and search.
     */
    public FieldFilesReferenceListBuilder() { 
    	isValueVirtual = true; 
    	isValueSelect = false; 
    	isInLists = false;
    	isSearchable = false; 
    }

	/**
	 * The edit view is the read-only show view.
	 */
	@Override
	public String renderItemEdit() {
		return renderItemShow(); 
	}
	
	/**
	 * Every name is HTML-escaped inside an unordered list. An empty set gives an empty list.
	 */
	@Override
	public String renderItemShow() {
		StringBuilder s = new StringBuilder();
		 SortedSet<String> list = getReferencedFiles(c);
	        Iterator<String> i = list.iterator();
	        s.append("<ul>\n");
	        while(i.hasNext()) {
	            s.append("<li>" + StringEscapeUtils.escapeHtml(i.next()) + "</li>\n");
	        }        
	        s.append("</ul>\n");
	        return s.toString();
	}	
	
    /**
     * Cache filled by the first call to getReferencedFiles; it stays null until then.
     */
    SortedSet<String> items;
    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        SortedSet<String> list = getReferencedFiles(c);
        // Copies the sorted set into an array in its sort order for addBulletList.
        String [] items = new String [list.size()]; 
        int iCounter = 0;
        Iterator<String> i = list.iterator();
        while(i.hasNext()) {
            items[iCounter] = i.next();
            iCounter++;
        }        
        t.addBulletList(FieldName, items);
    }
	
	/**
	 * The first non-empty config wins. With FieldConfig2 set and FieldConfig3 empty,
	 * getRelationObjectReferencesSql is used, whatever FieldConfig1 holds.
	 */
	private SortedSet<String> getReferencedFiles(Command c) {
        if(items != null) {
            return items;
        }
		items = new TreeSet<String>();
	    StringBuilder refSql = null;
	    
        if(!Parser.isEmpty(FieldConfig3)) {
            refSql = getRelationObjectTemplateReferencesSql();
        } else if(!Parser.isEmpty(FieldConfig2)) {
            refSql = getRelationObjectReferencesSql();
		} else if(!Parser.isEmpty(FieldConfig1)) {
			refSql = getAllAssemblerFieldSql();
		} else {
            refSql = getRelationObject_ReferencesAndTemplateReferencesSql();
		}
		Systemout.printsql("-----------------------------------------------");
		Systemout.printsql(refSql.toString());
		Systemout.printsql("-----------------------------------------------");
		// An empty builder skips the query and returns an empty set, for example when no assembler
		// fields are configured. A query failure is printed and keeps any rows already added.
		if((refSql != null) && (refSql.length() > 0)) {
			ResultSet rs = null;
			try {
				rs = c.getConnection().createStatement().executeQuery(refSql.toString());
				while(rs.next()) {
					items.add(rs.getString(1));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			} finally {
                DbClose.close(rs);
            }
		}
		return items;
	}

    /**
     * Each FieldLookupRecordAssembler field with a FieldConfig1 like "a.b" adds one part to the
     * query. Its value in the current record is read as the referenced DataID. The part selects
     * undeleted FileName rows for field b from a's files table. Parts are joined with UNION. An
     * exception for one field is logged and that field is skipped, for example a config with no
     * dot making parts[1] fail.
     */
    public StringBuilder getAllAssemblerFieldSql() {
        StringBuilder refSql = new StringBuilder(); 
        FieldCollection fields = c.fields;
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.get(i);
            if(f instanceof FieldLookupRecordAssembler) {
                try {
                    if(!Parser.isEmpty(f.FieldConfig1)) {
                        String[] parts = f.FieldConfig1.split("\\.");
                        String referenceSolution = parts[0];
                        int referenceFieldID = getFieldId(referenceSolution, parts[1]);
                        String tableN = DbNames.DATA_PREFIX + referenceSolution + DbNames.FILES_POSTFIX;
                        int rDataID = DbConnection.dLookupInt(f.FieldName, c.tablename, 
                        		"DataID=" + c.DataID, c.getConnection());
                        String sql = "SELECT FileName FROM " + tableN + " WHERE DataID = " + rDataID + " AND FeltID = " + 
                                     referenceFieldID + " AND IsDeleted=0 " + "";
                        if(refSql.length() > 0) {
                            refSql.append(" UNION \n");
                        }
                        refSql.append(sql + "\n");
                    }
                } catch(Exception e) { 
                    Systemout.println("Reference lookup for '" + f.getDisplayName() + "' failed");
                }
            }        
        }
        return refSql;
    }

    /**
     * Uses FieldConfig1 "solution.field" as the owner pointer column. Uses FieldConfig2
     * "solution.field" as the instance table and its file field. Selects undeleted files attached
     * to instance rows whose owner pointer equals the current DataID.
     */
    public StringBuilder getRelationObjectReferencesSql() {
        StringBuilder refSql = new StringBuilder();
        // Owner pointer field
        String instanceFieldPointerOwner = DbNames.DATA_PREFIX + FieldConfig1;
        // Templates table
        String instanceSolution = FieldConfig2.split("\\.")[0];
        String instanceTable = DbNames.DATA_PREFIX + instanceSolution;
        // Templates Id field
        String instanceFieldID = instanceTable + ".DataID";
        // File reference field
        String instanceFieldStorageFiles = FieldConfig2.split("\\.")[1];
        int instanceFieldFileID =  getFieldId(instanceSolution, instanceFieldStorageFiles);
        
        // Template file table
        String filesTable = instanceTable + DbNames.FILES_POSTFIX;
        // Template file field
        String filesFieldFIELD = filesTable + ".FeltID";
        String filesFieldDELETED = filesTable + ".IsDeleted";
        // Template file template pointer
        String filesFieldPointerTemplate = filesTable + ".DataID";
        
        refSql.append("SELECT " + "FileName")
            .append(" FROM " + instanceTable)
            .append(" JOIN " + filesTable)
            .append(" ON " + instanceFieldID + "=" + filesFieldPointerTemplate)
            .append(" AND " + filesFieldFIELD + "=" + instanceFieldFileID + 
            		" AND " + filesFieldDELETED + "=0")
            .append(" WHERE " + instanceFieldPointerOwner + "=" + c.DataID + "");
        return refSql;
    }

	/**
	 * Does the same as getRelationObjectReferencesSql with one more hop. Instance rows owned by
	 * the current record lead through the FieldConfig2 pointer to a template row. The result is
	 * that template's undeleted files in the FieldConfig3 field.
	 */
	public StringBuilder getRelationObjectTemplateReferencesSql() {
		StringBuilder refSql = new StringBuilder();
        // Solution
        String instanceTable = DbNames.DATA_PREFIX + FieldConfig1.split("\\.")[0];
        // Owner pointer field
        String instanceFieldPointerOwner = DbNames.DATA_PREFIX + FieldConfig1;
        // Resume pointer field
        String instanceFieldPointerTemplate = DbNames.DATA_PREFIX + FieldConfig2;
        // Templates table
        String templateSolution = FieldConfig3.split("\\.")[0];
        String templateTable = DbNames.DATA_PREFIX + FieldConfig3.split("\\.")[0];
        // Templates Id field
        String templateFieldID = templateTable + ".DataID";
        // File reference field
        String templateFieldStorageFiles = FieldConfig3.split("\\.")[1];
        int templateFieldFileID =  getFieldId(templateSolution, templateFieldStorageFiles);
        
        // Template file table
        String filesTable = templateTable + DbNames.FILES_POSTFIX;
        // Template file field
        String filesFieldFIELD = filesTable + ".FeltID";
        String filesFieldDELETED = filesTable + ".IsDeleted";
        // Template file template pointer
        String filesFieldPointerTemplate = filesTable + ".DataID";
        
        refSql.append("SELECT " + "FileName")
            .append(" FROM " + instanceTable)
            .append(" JOIN " + templateTable)
            .append(" ON " + instanceFieldPointerTemplate + "=" + templateFieldID)
            .append(" JOIN " + filesTable)
            .append(" ON " + templateFieldID + "=" + filesFieldPointerTemplate)
            .append(" AND " + filesFieldFIELD + "=" + templateFieldFileID + 
            		" AND " + filesFieldDELETED + "=0")
            .append(" WHERE " + instanceFieldPointerOwner + "=" + c.DataID + "");
        return refSql;
	}

    /** Dynamic resolution using the configuration values of the structure assembler
     *
     */
    public StringBuilder getRelationObject_ReferencesAndTemplateReferencesSql() {
        // Instance
        String instanceSolution = c.getConfigurationValue(
                FieldFilesStructureAssembler.Instance, "");
        // Every table and column name below comes from configuration values that default to "".
        String instanceTable = DbNames.DATA_PREFIX + instanceSolution;
        String instanceFieldPointerOwner = instanceTable + 
        		"." + c.getConfigurationValue(FieldFilesStructureAssembler.Instance_ParentDocument, "");
        String instanceFieldPointerTemplate = instanceTable +
                "." + c.getConfigurationValue(FieldFilesStructureAssembler.Instance_ParentTemplate, "");
        // Template
        String templateSolution = c.getConfigurationValue(
        		FieldFilesStructureAssembler.Template, "");
        String templateTable = DbNames.DATA_PREFIX + templateSolution;
        // Templates Id field
        String instanceFieldID = instanceTable + ".DataID";
        String templateFieldID = templateTable + ".DataID";        
        // File reference field
        String instanceFieldStorageFiles = c.getConfigurationValue(
        		FieldFilesStructureAssembler.Instance_ReferenceFiles, "");
        int instanceFieldFileID = getFieldId(instanceSolution, instanceFieldStorageFiles);
        // Template file reference field
        String templateFieldStorageFiles = c.getConfigurationValue(
        		FieldFilesStructureAssembler.Template_ReferenceFiles, "");
        int templateFieldFileID =  getFieldId(templateSolution, templateFieldStorageFiles);
        // Template file table
        String templateFilesTable = templateTable + DbNames.FILES_POSTFIX;
        // Template file fields
        String templateFilesFieldFIELD = templateFilesTable + ".FeltID";
        String templateFilesFieldDELETED = templateFilesTable + ".IsDeleted";
        String templateFilesFieldPointerTemplate = templateFilesTable + ".DataID";
        // Instance file table
        String instanceFilesTable = instanceTable + DbNames.FILES_POSTFIX;
        // Instance file table fields
        String instanceFilesFieldFIELD = instanceFilesTable + ".FeltID";
        String instanceFilesFieldDELETED = instanceFilesTable + ".IsDeleted";
        String instanceFilesFieldPointerTemplate = instanceFilesTable + ".DataID";
        
        // The first SELECT returns files attached directly to instance rows. The second returns
        // files of the template each instance points to. Both keep only instance rows owned by the
        // current record whose formstatus row has IsHidden = 0.
        StringBuilder refSql = new StringBuilder();
        refSql.append("\nSELECT " + "FileName")
            .append(" FROM " + instanceTable)
            .append(" JOIN formstatus as status ON status.StatusID = " + instanceTable
                +  ".StatusID")

            .append(" JOIN " + instanceFilesTable)
            .append(" ON " + instanceFieldID + "=" + instanceFilesFieldPointerTemplate)
            .append(" AND " + instanceFilesFieldFIELD + "=" + instanceFieldFileID + 
            		" AND " + instanceFilesFieldDELETED + "=0")
            
            .append(" WHERE " + instanceFieldPointerOwner + "=" + c.DataID + "")
            .append(" AND status.IsHidden = 0");
            
        // UNION merges the two result sets without duplicates.
        refSql.append("\n UNION ");
        
        // Reference from Instance to Standard
        refSql.append("\nSELECT " + "FileName")
            .append(" FROM " + instanceTable)
            .append(" JOIN formstatus as status ON status.StatusID = " + instanceTable
                    +  ".StatusID")
                    
            .append(" JOIN " + templateTable)
            .append(" ON " + instanceFieldPointerTemplate + "=" + templateFieldID)
            .append(" JOIN " + templateFilesTable)
            .append(" ON " + templateFieldID + "=" + templateFilesFieldPointerTemplate)
            .append(" AND " + templateFilesFieldFIELD + "=" + templateFieldFileID + 
            		" AND " + templateFilesFieldDELETED + "=0")
            .append(" WHERE " + instanceFieldPointerOwner + "=" + c.DataID + "")
            .append(" AND status.IsHidden = 0");
        
        return refSql;
    }

    /**
     * @return FieldID. Cached fieldID.
     */
    private int getFieldId(String referenceSolution, String referenceField) {
        // Looks up the numeric field ID for a solution and field name through the shared server
        // cache, using this field's connection.
        return ServerRessources.getCache(true).getFieldID(referenceSolution, referenceField, c.getConnection());
    }
}
