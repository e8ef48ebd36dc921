/*
 * Builds the text of a version 1.0 calendar file with one event standing for a task, dated at its
 * deadline. toString turns the deadline string into the compact date-time form, uses it as both
 * start and end, and marks the item as needing action.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.util.FormatDatetime;

public class vTodo extends vGeneral {

    String title;
    //details
    String notes;
    String deadline;
    String responsible;

    public vTodo(String title, String notes, String deadline, String responsible) {
        this.title = title;
        this.notes = notes;
        this.deadline = deadline;
        this.responsible = responsible;
    }

    @Override
    public String getFileName() {
        return System.currentTimeMillis() + ".ics";
    }

    @Override
    public String getContentType() {
        return "text/calendar";
    }
    
    
    public String toString() {
        StringBuilder card = new StringBuilder();
        card.append("BEGIN:VCALENDAR\n");
        card.append("VERSION:1.0\n");
        card.append("METHOD:PUBLISH\n");   // this is a full event payload
        card.append("BEGIN:VEVENT\n");
        //e.g. todo-sampleid
        card.append("UID:TODO-" + this.UniquePostfix + "\n");

        //organizer - encode for Danish letters
        if (responsible != null) {
            card.append("ORGANIZER;ENCODING=QUOTED-PRINTABLE:" + encode(responsible) + "\n");
        }

        // Notes pass through encode only, so line breaks and = signs are written as they are.
        if (notes != null) {
            card.append("DESCRIPTION;ENCODING=QUOTED-PRINTABLE:" + encode(notes) + "\n");
        }
        //without a deadline the current time is used
        if (deadline == null) {
            // The default is stored in the field, so later toString calls reuse the same time.
            deadline = FormatDatetime.getVcardFormatted();
        }
        String time;
        //if it is just a date lacking hh:mm:ss
        if (deadline.indexOf(" ") == -1) {
            //000000 is date 
            //20160915T000000
            time = deadline.replace("-", "") + "T000000";
        } else {
            //2016-09-29 10:00:00 -> 20160929T100000
            String[] parts = deadline.split(" ");
            // The date part loses its dashes and the time part its colons; anything after a second
            // space is dropped.
            time = parts[0].replace("-", "")
                    + "T"
                    + parts[1].replace(":", "") + "";
        }
        card.append("DTSTART:" + time + "\n");
        card.append("DTEND:" + time + "\n");
        card.append("STATUS:NEEDS-ACTION\n");
        card.append("SUMMARY;ENCODING=QUOTED-PRINTABLE:" + encode(title) + "\n");
        if (SourceURL != null) {
            card.append("URL:" + SourceURL + "\n");
        }

        card.append("END:VEVENT\n");
        card.append("END:VCALENDAR");

        return card.toString();
    }

}
