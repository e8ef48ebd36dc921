/*
 * Plain data holder for one attached file row and its uploader's name.
 */
package dk.p2e.blanket.form.fields.files;

public class SharedFileItem {
    public int FileID;
    public int FeltID;
    public String FileName;
    public long FileSize;
    public String FileDate;
    public String UserName;
    public int FileVersion;
}
