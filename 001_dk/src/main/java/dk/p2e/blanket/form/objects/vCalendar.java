/*
 * Builds the text of an iCalendar file holding one event from a title, start and end dates, notes
 * and an optional location. The text is built fresh on each toString call from these fields, the
 * unique id and trackback URL kept in vGeneral, and vGeneral's encoding helpers.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.util.ParserDate;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Implementation of VCALENDAR object
 */

public class vCalendar extends vGeneral{
    //for instance Time-Line
    String title;
    //details
    String notes;
    //time from
    Date eventStart;
    Date eventEnd;
    
    String responsible;
    //like ,,Mødelokale 5,,
    String location;
    
    /**
     * Start and end must not be null, since toString formats both as dates.
     */
    public vCalendar(String title, Date start, Date end, String notes) {
        this.title = title;
        this.eventStart = start;
        this.eventEnd = end;
        this.notes = notes;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    

    @Override
    public String getFileName() {
        // The name is the current time in milliseconds, so calls in different milliseconds give
        // different names.
        return System.currentTimeMillis() + ".ics";
    }

    @Override
    public String getContentType() {
        return "text/calendar";
    }

    public String toString() {
        StringBuilder card = new StringBuilder();
        card.append("BEGIN:VCALENDAR\n");
        card.append("VERSION:2.0\n");
        card.append("METHOD:PUBLISH\n"); 
        card.append("BEGIN:VEVENT\n");
        //e.g. CALENDAR-sampleid
        card.append("UID:CALENDAR-" + this.UniquePostfix + "\n");
        //organizer - encode for Danish letters
        if (responsible != null) {
            // The organizer line is only written when responsible is set; no setter in this class
            // assigns it.
            card.append("ORGANIZER;ENCODING=QUOTED-PRINTABLE:" + encode(responsible) + "\n");
        }

        if (notes != null) {
            // encodeText turns = into =3D and each line break into =0D=0A, so multi-line notes
            // stay on one property line.
            card.append("DESCRIPTION;ENCODING=QUOTED-PRINTABLE:" + encodeText(notes) + "\n");
        }
        // encodeDate writes local time in the JVM's default zone without a zone marker; for
        // example, 29 Sep 2016 10:00 becomes 20160929T100000.
        card.append("DTSTART:" + encodeDate(eventStart) + "\n");
        card.append("DTEND:" + encodeDate(eventEnd) + "\n");
        
        //summary
        card.append("SUMMARY;ENCODING=QUOTED-PRINTABLE:" + encode(title) + "\n");
        if (SourceURL != null) {
            card.append("URL:" + SourceURL + "\n");
        }
        
        //location
        if (location != null) {
            //ensure that åøæ enters encoded
            card.append("LOCATION:" + encode(location) + "\n");
        }
        
        card.append("END:VEVENT\n");
        card.append("END:VCALENDAR");
        return card.toString();
    }
    
    public static void main (String[] args) {
        try {
        //simulate
        Date d1 = new Date(ParserDate.getTimestampFromDBFormat("2016-09-29 10:00:00"));
        Date d2 = new Date(ParserDate.getTimestampFromDBFormat("2016-09-29 13:00:00"));
        System.out.println(d1.toGMTString());
        System.out.println(d2.toGMTString());
        vCalendar c = new vCalendar("Hello world", d1, d2,"Kongfu fighting");
        c.setLocation("Prøvevej 1, Eksempelby");
        FileUtils.writeStringToFile(new File("D:\\temp\\test.ics"), c.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
