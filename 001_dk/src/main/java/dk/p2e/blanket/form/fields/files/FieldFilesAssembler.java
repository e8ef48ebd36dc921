/*
 * Exports a field's DOCX files by copying each stored file from the database into
 * Policy.folderUploadTemp and appending each copy to the export template. Only non-deleted rows
 * for the current DataID and FeltID whose name ends in docx are used. A copy is deleted after it
 * is appended unless the template allows merging.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.template.office.TemplateDOCX;
import dk.p2e.util.DbClose;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Felt til redigering af en eller flere docxfiler
 *
 */
public class FieldFilesAssembler extends FieldFiles {

    /**
     * Henter kopier af feltets docx filer og tilfoejer dem til eksportdokumentet.
     * @param t
     * @throws Exception
     */
    @Override
    public void renderItemExport(AbstractTemplate t, boolean embedded) throws Exception {

        String table = this.c.tablename + DbNames.FILES_POSTFIX;
        // Selects by DataID and FeltID only, does not check IsEndorsed, and uses LIKE '%docx' to
        // keep names ending in docx.
        String sql = ""+
                "SELECT FileContent, FileName " +
                "FROM " + table +
                " WHERE " +
                "DataID = " + this.c.DataID + " " +
                "AND FeltID = " + this.FeltID + " " +
                "AND IsDeleted=0 " +
                // Kun DOCX
                "AND FileName LIKE '%docx'";

        ArrayList<String> fileList = this.downloadFileCopies( sql, c);

        for (int i = 0; i < fileList.size(); i++) {
            String path = fileList.get(i);
            try {
                t.appendDocument(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Den midlertidige kopi slettes naar skabelonen ikke fletter
            try {
                // If the template argument is not a TemplateDOCX, the cast throws, the exception
                // is caught, and the temp copy is kept.
                if (!((TemplateDOCX) t).allowMerge()) {
                    File tempCopy = new File(path);
                    tempCopy.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns paths in query order; if an exception occurs, the files copied up to that point are
     * still returned.
     */
    protected ArrayList<String> downloadFileCopies(String sql, Command c) {
        ArrayList<String> downloadedFiles = new ArrayList<String>();
        ResultSet rs = null;

        try{
            rs = c.getConnection().createStatement().executeQuery(sql);

            while (rs.next()) {
                // For example, folder "/tmp/up" and stored name "C:\docs\a.docx" give
                // "/tmp/up/<millis>-a.docx"; baseName keeps only the last path segment.
                String tempFilePath = Policy.folderUploadTemp + "/" + System.currentTimeMillis() + "-" + baseName(rs.getString("FileName"));
                File temp = new File(tempFilePath);

                if (!temp.exists()) {
                    temp.createNewFile();
                }

                InputStream input = rs.getBlob("FileContent").getBinaryStream();
                OutputStream output = new FileOutputStream(temp);

                int ch = 0;
                byte[] rb = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1.
                while ((ch = input.read(rb)) != -1) {
                    output.write(rb, 0, ch);
                }

                input.close();
                output.close();

                downloadedFiles.add(tempFilePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }

        return downloadedFiles;
    }

    private static String baseName(String filename) {
        if (filename == null)
            return "";
        String name = filename.replace('\\', '/');
        // Backslashes are turned into slashes first, so both separators are stripped:
        // "C:\x\r.docx" gives "r.docx", and null gives "".
        return new File(name.substring(name.lastIndexOf('/') + 1)).getName();
    }

}
