package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.form.fields.lookup.FieldLookupListRecordKey;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.util.Parser;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

public class FieldLookupRecordAssembler extends FieldLookupListRecordKey implements InterfaceFetchValues {

    public void initialize( Command c, Security s ) {
       // An empty FieldConfig1 hides the field, and includeSolution and includeFieldID keep their
       // defaults.
       if( Parser.isEmpty(FieldConfig1) ) {
           showField = false;
       }else{

           // Expects "<solution>.<field>"; only the first two parts are used, and a value without
           // a dot has no parts[1].
           String[] parts = FieldConfig1.split("\\.");
           includeSolution = parts[0];
           includeFieldID = ServerRessources.getCache(true).getFieldID( includeSolution, parts[1], c.getConnection() );
       }
       super.initialize(c,s);
    }

    String includeSolution = "";
    int includeFieldID = 0;

    @Override
    protected void setLookupWhereSecurity( Security s, Connection conn ) {
        Definition remote = ServerRessources.getCache(true).getDefinitionByName(includeSolution, conn);
        String securityFilter = s.getAllowedRecordsSQL( remote, conn );
        if( !Parser.isEmpty(securityFilter) ) {
            // Appended directly to lookupWhere, so the filter must carry its own leading connector
            // such as " AND".
            lookupWhere += securityFilter;
        }
    }
    @Override
    protected void setLookupWhere(Security s) {
        lookupTablename = DbNames.DATA_PREFIX+includeSolution;
        // Replaces the inherited " AND IsActive=1" filter: FieldConfig3 is added as a raw SQL
        // condition, and when it is empty there is no extra filter.
        lookupWhereFilter = Parser.isEmpty(FieldConfig3) ?"":" AND "+FieldConfig3;
        lookupOrder=" ORDER BY Resume";
    }

   public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        String table = DbNames.DATA_PREFIX + includeSolution + DbNames.FILES_POSTFIX;
        int rDataID = Parser.getInteger(FieldValue);
        // A FieldValue that yields 0 is treated as text, so the stored column for this field is
        // read from the current record's row (c.DataID).
        if (rDataID == 0) {
            rDataID = DbConnection.dLookupInt( FieldName, c.tablename, "DataID="+c.DataID, c.getConnection());
        }

        // Only non-deleted files from the configured file field whose names end in docx are
        // fetched.
        String sql = "SELECT FileContent, FileName FROM " +  table + " WHERE DataID = " + rDataID + " AND FeltID = " + includeFieldID + " AND IsDeleted=0 " +
                " AND FileName LIKE '%docx'";

        ArrayList<String> fileList = new FieldFilesAssembler().downloadFileCopies(sql, c);
        for( int i=0;i<fileList.size();i++ ) {
            String path = fileList.get(i);
            try{
                t.appendDocument(path);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                // The temporary copy is kept when the template merges; if t is not a TemplateDOCX
                // the cast throws, the empty catch swallows it, and the copy stays on disk.
                if( !((TemplateDOCX)t).allowMerge() ) {
                    //Kun slette hvis vi ikke merger
                    File tempCopy = new File( path );
                    tempCopy.delete();
                }
            }catch(Exception e){
            }
        }
    }

    boolean hasError = false;

    @Override
    public String fetchValue(String name) throws Exception {
        int parentDataID = Parser.getInteger(FieldValue);
        // A non-numeric FieldValue is taken as display text and resolved to a DataID by matching
        // Resume; when no positive DataID is found the result is "".
        if( parentDataID == 0 ) {
            parentDataID = DbConnection.dLookupInt( "DataID", lookupTablename, "Resume='"+ DbConnection.escapeSQL(FieldValue)+"'", c.getConnection());
        }
        if( parentDataID > 0  ) {
            return DbConnection.dLookup( name, lookupTablename, "DataID="+parentDataID, c.getConnection());
        }
        return "";
    }

    @Override
    public boolean hasLoadError() {
        return hasError;
    }
}
