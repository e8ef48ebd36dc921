/*
 * Renders, edits and stores a form field whose values are file rows in a companion table, named
 * from c.tablename plus DbNames.FILES_POSTFIX and filtered by SagID, DataID and FeltID. initialize
 * must run first, because it builds the where clause and table name that rendering, deletion,
 * counting and endorsement all reuse. Deletions arrive as comma-separated IDs through
 * updateValuesFromParameter. Each one is either executed at once and registered for indexing, or
 * held in update, which getSqlUpdateDatabaseRecords returns with a statement that endorses the
 * user's own uploads. saveOutput stores generated content as a new file row, taken from an
 * in-memory string or from an exported file on disk.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStorage;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;
import dk.p2e.util.ParserFile;
import dk.p2e.util.XmlHelper;
import dk.lanlarex.lucene.index.FileProcessQueue;
import dk.lanlarex.webdav.ui.LinkBuilderSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FieldFiles extends Field {

    /**
     * The field's own value is numeric because it holds the file count that
     * updateValuesFromParameter computes.
     */
    public FieldFiles() {
        this.isTypeNumber = true;
        this.isSearchable = false;
        this.isValueUpdateTable = true;
        this.isInLists = false;         // Feltet vises ikke i lister
        this.isQuickFilter = false;     // Feltet kan ikke anvendes til hurtig filtrering
    }
    
    /**
     * initialize replaces this with the SagID/DataID/FeltID filter, and every UPDATE and COUNT in
     * the class appends further conditions to it.
     */
    String where = "1=0";            // foerst en betingelse der aldrig kan matche...
    String upload = "";
    String download = "";
    /**
     * Copied from Security in initialize; it is stamped on deleted rows, limits endorsement to
     * this user's uploads and is passed when saving output files.
     */
    int UserID = 0;
    String tablenameFile = "";
    Security security;
    /**
     * Assigned only when c.itemEdit is true in initialize.
     */
    String styleDeleteIcon;

    @Override
    public void initialize(Command c, Security s) {
        this.security = s;
        this.UserID = s.getUserID();

        where = "SagID="+c.SagID+" AND DataID="+c.DataID+" AND FeltID="+this.FeltID;
        tablenameFile = c.tablename + DbNames.FILES_POSTFIX;

        if (c.itemEdit){
            styleDeleteIcon =c.style.FieldFileDelete;
            c.requireScriptUploadHelp = true;       // Upload-hjaelpescriptet skal med ved redigering
        }
    }
        
    /**
     * When false, renderItemShow writes no header row and no size, date or user columns.
     */
    boolean showProperties = true;

    /**
     * Rendering af feltets filer med en linje pr fil.
     * Visning af filegenskaber styres af showProperties
     * @return
     */
    @Override
    public String renderItemShow() {
        int i;
        StringBuilder resultat = new StringBuilder("");

        SharedFileList handler  = new SharedFileList(c);
        // An empty list returns an empty string, so neither the hidden input nor the table is
        // written.
        if(handler.isEmpty(this.FeltID))
            return "";

        Vector files = handler.getItems(this.FeltID);

        if (showProperties)
            resultat.append(ElementContent.wrapTableLineHeader(new String[] {c.language.FieldFileName,c.language.FieldFileSize,c.language.FieldFileDate,c.language.FieldFileUser }));

        for(i=0;i<files.size();i++){
            SharedFileItem file = (SharedFileItem)files.get(i);
            String valueLink = ElementCommand.fileSecureDownloadLink(c.SagID,c.DataID,this.FeltID, "" + file.FileID, file.FileName, file.FileVersion);
            // Delete links are added only for an editable field; the styleDeleteIcon set in
            // initialize is passed to them.
            if (this.editField)
                valueLink += ElementCommand.fileDeleteLink(getFieldName(), "" + file.FileID, this.styleDeleteIcon, true);

            // The prefix is the type icon, or a WebDAV open link from translateTypeIcon when that
            // applies.
            valueLink = this.translateTypeIcon(file.FileName) + " " + valueLink;
            if (showProperties)
                resultat.append(ElementContent.wrapTableFilesLine(new String[] {valueLink,
                                                                ParserFile.translateFileSize(file.FileSize),
                                                                ParserFile.translateFileDate(file.FileDate),
                                                                file.UserName
                                                                },
                                                                this.getFieldName(),"" + file.FileID));
            else
                // Ingen egenskaber, kun download linket
                resultat.append(ElementContent.wrapTableFilesLine(new String[] {valueLink},
                                                                this.getFieldName(),"" + file.FileID));

        }
        // The hidden input carries the field name, which is the key updateValuesFromParameter
        // reads for the comma-separated IDs to delete.
        return ElementInput.htmlHidden(getFieldName(), "") + ElementContent.wrapTableFiles(resultat.toString());
    }

    /**
     * Created lazily by getLinkBuilder and then reused for every file row of this field instance.
     */
    LinkBuilderSession linkBuilder = null;
    private LinkBuilderSession getLinkBuilder(){
        if (this.linkBuilder==null)
            this.linkBuilder = new LinkBuilderSession(c,this.security,this.FeltID,this.DisplayName);

        return this.linkBuilder;
    }

    
    /**
     * Returnerer ikonet for filtypen. For MS Office dokumenter i redigering med webdav support
     * returneres i stedet et link der aabner filen.
     * @param filename
     * @return
     */
    public String translateTypeIcon(String filename) {
        String icon = ParserFile.translateTypeIcon(filename);

        // WebDAV open links are built only when Policy.webdavSupport is on and the field is
        // editable; otherwise the plain icon is returned.
        if (Policy.webdavSupport && this.editField==true){

            // The endsWith checks are case-sensitive and have no dot, so "report.docx" gets a Word
            // link while "REPORT.DOCX" gets the plain icon.
            if(filename.endsWith("docx") || filename.endsWith("doc") || filename.endsWith("dot") )
                return this.getLinkBuilder().getWebdavLinkFileOpenWord(filename, icon);

            else if(filename.endsWith("xlsx") || filename.endsWith("xls") || filename.endsWith("xlt"))
                return this.getLinkBuilder().getWebdavLinkFileOpenExcel(filename, icon);

            else if(filename.endsWith("pptx") || filename.endsWith("ppt") || filename.endsWith("pot"))
                return this.getLinkBuilder().getWebdavLinkFileOpenPowerpoint(filename, icon);
        }
        return icon;
    }

    @Override
    public String parseXml() {
        // The XML is built from the same HTML table that renderItemShow produces, with "file" as
        // the row name.
        return XmlHelper.transformTable(FieldName, renderItemShow(), "file");
    }

    public String renderItemShowShort() {
        // The short form is the stored field value, which updateValuesFromParameter sets to the
        // file count.
        return this.getFieldValue();
    }

    /**
     * Rendering af feltets filer til redigering samt upload af en ny fil.
     * @return
     */
    @Override
    public String renderItemEdit(){
        // A non-empty value posted under "<name>_upload" is what makes updateValuesFromParameter
        // recount the files.
        String signalFieldName = getFieldName()+"_upload";
        return renderItemShow() +
                ElementInput.htmlHidden(signalFieldName,"")+
                getUploadWidget(signalFieldName);
    }

    /**
     * Kan overrides af subklasser der skal bruge en anden upload widget.
     * @param hiddenSignalFieldName
     * @return
     */
    protected String getUploadWidget(String hiddenSignalFieldName){
        // Subclasses override this; FieldFilesPictures does so to offer picture uploads.
        return ElementCommand.fileUploadLink(c,UserID,FeltID,hiddenSignalFieldName);
    }

    @Override
    public boolean dependencyTest(boolean serverCheck){
        return true;
    }

    /**
     * SQL statements gathered across updateValue calls and later returned by
     * getSqlUpdateDatabaseRecords; its size also counts as pending deletions when the files are
     * recounted.
     */
    Vector update = new Vector();

    /**
     * Markerer de kommaseparerede fil-ID'er som slettede.
     * @param newValue
     */
    @Override
    public boolean updateValue(String newValue){
        // An empty string changes nothing and leaves needsDatabaseUpdate untouched; the method
        // returns true in every case.
        if ( newValue.length() > 0 ){
            // For example, "5, 9,," splits into "5", " 9", "" and "", and trimming and skipping
            // the blanks leaves UPDATEs for IDs 5 and 9 only.
            String[] filesToDelete = newValue.split(",");

            for(int i=0; i < filesToDelete.length; i++){
                String FileID = filesToDelete[i].trim();

                if(FileID.length() > 0){
                    // The where clause keeps the update inside this record and field, and UserID
                    // records who deleted the row.
                    String sql = "UPDATE " + tablenameFile + " SET IsDeleted=1, UserID=" + UserID + " WHERE " + where + " AND ID=" + Parser.getInteger(FileID);
                    // When file indexing is on for this SagID, the row is marked deleted
                    // immediately and registered with the queue; otherwise the statement waits in
                    // update.
                    if (FileProcessQueue.doFileIndexing(c.getConnection(), c.SagID) ){
                        // Slettes direkte
                        try{
                            DbConnection.executeUpdate(sql,c.getConnection());

                            // Tilmeld filen til indeksering
                            FileProcessQueue.addFileRegister(c.getConnection(), tablenameFile, Parser.getInteger(FileID));

                        }catch(Exception e){
                        }

                    }else{
                        // Slettes sammen med de oevrige opdateringer
                        update.add(sql);
                    }

                }
            }
            // Set for any non-empty input, even when every part was blank and no statement was
            // made.
            this.needsDatabaseUpdate = true;
        }
        return true;

    }

    /**
     * Behandler sletninger og opdaterer feltvaerdien med antallet af filer efter upload.
     * @param localValues
     */
    @Override
    public int updateValuesFromParameter(Hashtable localValues){

        // Nothing assigns resultat, so the method always returns 0.
        int resultat = 0;

        String temp = (String)localValues.get(getFieldName());
        // A missing key means no deletions were posted for this field.
        if (temp!=null){
            updateValue(temp);
        }

        String uploadSignal = (String)localValues.get(getFieldName()+"_upload");
        // The file count is recomputed only when the upload signal is present and non-empty.
        if (uploadSignal!=null && !uploadSignal.equals("") ){

            // The count leaves out files already marked IsDeleted.
            int antalFiler = DbConnection.dLookupInt("COUNT(ID)", tablenameFile, where + " AND IsDeleted=0", c.getConnection());

            // Filer der afventer sletning fratrækkes
            antalFiler-=update.size();

            // Rows already marked deleted drop out of the COUNT, and deletions still queued in
            // update are subtracted, so the result reflects every deletion posted so far.
            if(!this.getFieldValue().equals(antalFiler)){
                // The value is stored as text; for example, 4 live rows minus 1 queued deletion
                // gives "3".
                FieldValue = antalFiler+"";
                this.needsDatabaseUpdate = true;
            }
        }
        return resultat;
    }

    /**
     * Appends the endorsement to the same Vector that holds the queued deletions, so deletions
     * come first, and each call adds one more endorsement statement.
     */
    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c){
        // Godkend brugerens uploadede filer
        String sql = "UPDATE "+tablenameFile+" SET IsEndorsed=1 WHERE "+where+" AND UserID="+UserID+" AND IsEndorsed=0";

        update.add(sql);
        return update;
    }

    /**
     * Opretter filtabellen; fejl ignoreres.
     * @param datatablename
     * @param conn
     * @throws java.sql.SQLException
     */
    private void createRelatedTable(String datatablename, Connection conn) throws SQLException{
        // Any SQLException is caught here, so the callers always continue to the superclass
        // definition call.
        try{
            DbStructure.executeCreateTableFile(c.tablename,c.getConnection());
        }catch(SQLException ex){
            String error = datatablename + " for " + c.tablename + " not created";
        }
    }

    @Override
    public String executeFieldDefinitionCreate() throws SQLException{
        // The file table is ensured before the field definition itself is created.
        this.createRelatedTable(c.tablename,c.getConnection());
        return super.executeFieldDefinitionCreate();
    }

    @Override
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException{
        this.createRelatedTable(c.tablename,c.getConnection());
        
        return super.executeFieldDefinitionUpdate(fieldDefinition);
    }

    @Override
    public void saveOutput(StringBuilder result) {
        // Output is stored only for editable fields; FieldFilesGenerate checks showField instead.
        if (this.editField)
            this.saveOutputImplementation(result);
    }

    /**
     * Ved eksport til fil indeholder result stien til filen, ellers selve indholdet.
     * @param result
     */
    protected void saveOutputImplementation(StringBuilder result){
        // With itemExportFile set, result holds a file path to read; otherwise its text is stored
        // directly.
        if (this.c.itemExportFile) {
            this.saveOutputExport(result.toString());

        }else{
            this.saveOutputCharacter(result);

        }
    }
    
    /**
     * Gemmer indholdet som en ny fil i databasen.
     * @param result
     */
    protected void saveOutputCharacter(StringBuilder result) {
        // This length is the number of bytes getBytes produces with the platform charset.
        byte[] fileBytes = result.toString().getBytes();
        int fileLength = fileBytes.length;
        // For example, field "Notat", 123456 milliseconds and extension "txt" give
        // "Notat-123456.txt".
        String filename = this.FieldName + "-" + System.currentTimeMillis() + "." + c.getFilenameExtension();
        String fileTablename = c.tablename + DbNames.FILES_POSTFIX;

        InputStream fileStream = null;

        try {
            fileStream = new ByteArrayInputStream(fileBytes);
            // Passes the same SagID, DataID and FeltID that make up where, together with this
            // user's ID.
            DbStorage.saveFileToDb(  c.getConnection(),
                                        fileTablename,
                                        filename,
                                        fileLength,
                                        fileStream,
                                        null,
                                        c.SagID ,
                                        c.DataID,
                                        this.FeltID,
                                        this.UserID,
                                        true);
            fileStream.close();
        }
        catch (Exception ex) {
            Logger.getLogger(FieldFiles.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

     /**
     * Gemmer en eksisterende fil i databasen.
     * @param filenameExport
     */
    protected void saveOutputExport(String filenameExport) {
        File original = new File(filenameExport);

        // The length is read from the file on disk before the stream is opened.
        int fileLength = (int)original.length();
        String filename = this.FieldName + "-" + System.currentTimeMillis() + "." + c.getFilenameExtension();
        String fileTablename = c.tablename + DbNames.FILES_POSTFIX;

        InputStream fileStream;

        try {
            fileStream = new FileInputStream(filenameExport);
            DbStorage.saveFileToDb(  c.getConnection(),
                                        fileTablename,
                                        filename,
                                        fileLength,
                                        fileStream,
                                        null,
                                        c.SagID ,
                                        c.DataID,
                                        this.FeltID,
                                        this.UserID,
                                        true);
            fileStream.close();
        }
        catch (Exception ex) {
            Logger.getLogger(FieldFiles.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
