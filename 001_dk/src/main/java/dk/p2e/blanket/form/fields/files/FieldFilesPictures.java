/*
 * Shows the field's files as a picture grid, with picture links for sizeable graphics and download
 * links for other files. It also exports endorsed, sizeable images into a template. The grid width
 * comes from FieldConfig1 and the export width from FieldConfig2. The upload widget resizes images
 * on the client when Policy.uploadClientScaling is set, and parseXml still uses the plain
 * FieldFiles table.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DbClose;
import dk.p2e.util.GraphicHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.XmlHelper;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Felt til redigering af en eller flere grafikfiler
 *
 */
public class FieldFilesPictures extends FieldFiles{

    /**
     * Rendering af feltets billeder i et gitter med et antal billeder pr linje.
     * @return
     */
    @Override
    public String renderItemShow() {
        String linje;
        int pictureItem;
        StringBuilder resultat = new StringBuilder("");

        SharedFileList handler  = new SharedFileList(c);
        if(handler.isEmpty(this.FeltID))
            return "";

        Vector files = handler.getItems(this.FeltID);
        // A value of 0 from FieldConfig1 falls back to 4; with 4 per line and 6 files, the first
        // row closes after the fourth file and the last two cells go into the final row.
        int picturesPerLine = Parser.getInteger(this.FieldConfig1);
        if (picturesPerLine==0)
            picturesPerLine = 4;        // Fallback


        linje = "";
        String pic;

        pictureItem = 0;
        for(int i=0; i<files.size(); i++){
            SharedFileItem file = (SharedFileItem)files.get(i);
            String filnavn = file.FileName;
            String FileID = "" + file.FileID;
            // Files with a null name are skipped, but picCount is based on i, so a skipped file
            // still counts toward the row breaks.
            if (filnavn!=null) {
                if(GraphicHandler.isSizeable(filnavn))
                    pic = ElementCommand.fileSecurePictureLink(c.SagID,c.DataID,this.FeltID, "" + FileID,filnavn);
                else
                    pic = ElementCommand.fileSecureDownloadLink(c.SagID,c.DataID,this.FeltID, "" + FileID,filnavn);
                // Delete links here depend on c.itemEdit rather than on editField.
                if (c.itemEdit)
                    pic += ElementCommand.fileDeleteLink(getFieldName(), FileID,this.c.style.FieldFileDelete,false);

                linje += ElementContent.wrapTablePictureCell(pic, getFieldName(),FileID);

                int picCount =  i+1;
                if(picCount % picturesPerLine == 0){
                    resultat.append(ElementContent.wrapTableRow(linje));
                    linje = "";
                }
            }
        }
        
        // Udfyld sidste linje med tomme celler
        if(pictureItem > picturesPerLine) {
            while (pictureItem % picturesPerLine != 0) {
                linje += ElementContent.wrapTableCellValue(" ");
                pictureItem++;
            }
        }
        // Whatever cells remain are appended as the last row.
        resultat.append(ElementContent.wrapTableRow(linje));

        return ElementInput.htmlHidden(getFieldName(), "") + ElementContent.wrapTableGrid(resultat.toString());
    }

    @Override
    protected String getUploadWidget(String hiddenSignalFieldName){
        // Chooses between the client-resizing upload widget and the picture upload widget.
        if(Policy.uploadClientScaling)
        {
            return ElementCommand.fileUploadLinkWithClientResize(c,UserID,FeltID,hiddenSignalFieldName);
        }else{
            return ElementCommand.fileUploadPictureLink(c,UserID,FeltID,hiddenSignalFieldName);
        }
    }

    @Override
    public String parseXml() {
        // Because super.renderItemShow is used, the XML contains FieldFiles' one-row-per-file
        // table rather than the grid.
        return XmlHelper.transformTable(FieldName, super.renderItemShow(), "file");
    }

    /**
     * When the export is embedded, a second newline is added before the first picture.
     */
    public boolean addExtraNewLine = true;

    /**
     * Used when the export is embedded or FieldConfig2 is empty.
     */
    public int defaultExportWidth = 40;
    
    /**
     * Eksporterer feltets godkendte billeder til skabelonen.
     * @param t
     * @throws Exception
     */
    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {
        // For example, a non-embedded export with FieldConfig2 "60" gives 60, while an embedded
        // export gives 40; a width of 0 or less leads to addPicture without a width.
        int pictureExportWidth = (!embedded && !Parser.isEmpty(this.FieldConfig2))  ? Parser.getInteger(this.FieldConfig2) : this.defaultExportWidth;

        String val = c.getConfigurationValue("ExportTemplate.Picture.Seperator", " ");
        // Underscores become spaces, so a configured "_|_" gives " | "; the default is a single
        // space.
        String pictureSeperator = val.replace("_", " ");

        SharedFileList p  = new SharedFileList(c);
        if(p.isEmpty(this.FeltID))
            t.addEmpty(FieldName);

        // Only endorsed, non-deleted rows for this field and DataID are exported.
        String sql = "" +
                "SELECT FileContent, FileName " +
                "FROM " + this.tablenameFile + " " +
                "WHERE " +
                "FeltID = " + this.FeltID + " " +
                "AND DataID = " + c.DataID + " " +
                "AND IsDeleted=0 " +
                "AND IsEndorsed=1";

        ResultSet rs = null;
        try{
            rs = c.getConnection().createStatement().executeQuery(sql);

            int itemCount = 0;
            while(rs.next()){
                itemCount++;

                // Leading newlines are written once, before the first row, and only for embedded
                // output.
                if (itemCount==1){
                    if (embedded){
                        t.addNewline(this.FieldName);

                        if (addExtraNewLine)
                            t.addNewline(this.FieldName);
                    }
                }

                // Files that are not sizeable are not exported, but they still raise itemCount.
                boolean isReziableGraphic = GraphicHandler.isSizeable(rs.getString("FileName"));
                if(isReziableGraphic) {

                    Blob file = rs.getBlob("FileContent");
                    InputStream is = file.getBinaryStream();
                    long length = file.length();
                    // The buffer is sized to the blob length, and the loop reads until it is full
                    // or the stream ends.
                    byte[] bytes = new byte[(int)length];

                    // Laes indholdet bid for bid
                    int offset = 0;
                    int numRead = 0;
                    while (offset < bytes.length
                            && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                        offset += numRead;
                    }
                    is.close();

                    if (pictureExportWidth>0){
                        t.addPictureInline(FieldName, bytes, pictureExportWidth);

                        t.addTextFreeform( FieldName, pictureSeperator, "");

                    }else{
                        t.addPicture(FieldName, bytes);

                    }

                }
            }

            // A non-embedded export ends with an empty marker when there were no rows and with a
            // newline otherwise; an embedded one adds a newline only when there were rows.
            if(!embedded){
                if (itemCount==0)
                    t.addEmpty(FieldName);
                else
                    t.addNewline(FieldName);

            }else{
                if (itemCount!=0)
                    t.addNewline(FieldName);
            }

        }catch(Exception e){
            // Any exception adds an empty marker for the field, and the stack trace is printed.
            t.addEmpty(FieldName);
            e.printStackTrace();
        }
        finally {
            DbClose.close(rs);
        }
    }
}
