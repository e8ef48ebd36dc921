package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.html.ElementCommand;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Most applications of vCalendar and vCard requires unique ID and a
 * link/trackback to the item where it was created.<br> Use this class to
 * generate various data objects
 */
public abstract class vGeneral {

    //this is used for generating uid
    String UniquePostfix = "" + System.currentTimeMillis();

    String SourceURL = null;

    /**
     * Set reference information<br> This sets the trackback link and the
     * unique id
     *
     * @param SagID
     * @param DataID
     * @param FieldID
     * @param ItemID
     */
    public void setReference(int SagID, int DataID, int FieldID, int ItemID) {
        // Replaces the timestamp suffix so the UID stays the same on every export of the same
        // item.
        this.UniquePostfix = SagID + "-" + DataID + "-" + FieldID + "-" + ItemID;
        this.SourceURL = ElementCommand.trackbackItemLink(SagID, DataID);
    }

    @Override
    public abstract String toString();

    public abstract String getFileName();

    public abstract String getContentType();

    protected String encode(String content) {
        try {
            // Encodes to UTF-8 bytes and decodes with the platform default charset, so the result
            // matches the input only where that default is UTF-8.
            return new String(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return content;
        }
    }

    protected String encodeText(String content) {
        // "=" is escaped before newlines are turned into "=0D=0A", otherwise the inserted "="
        // signs would be escaped again; lone "\r" is dropped.
        return encode(content.replace("=", "=3D").replace("\n", "=0D=0A").replace("\r", ""));
    }

    protected String encodeDate(Date d) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        return dateFormat.format(d);
    }

    public static final int EXPORT_CONTACT = 1;
    public static final int EXPORT_TASKITEM = 2;
    public static final int EXPORT_CALENDAR = 3;

}
