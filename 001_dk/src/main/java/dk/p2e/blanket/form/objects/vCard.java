/*
 * Builds the text of a version 2.1 vCard for one contact from a name, email, phone numbers and
 * address, adding the unique id and trackback URL kept in vGeneral.
 */
package dk.p2e.blanket.form.objects;

/**
 * Implementation of VCARD object
 */
public class vCard extends vGeneral{

    String fullname;
    String email;
    String phone;
    String mobile;
    String address;

    @Override
    public String getFileName() {
        // A null name yields the file name null.vcf through string concatenation.
        return fullname + ".vcf";
    }

    @Override
    public String getContentType() {
        return "text/x-vcard";
    }
    
    
    public vCard(String fullname, String email,  String phone, String mobile, String address) {
        this.fullname = fullname;
        this.email = email;
        this.phone = phone;
        this.mobile = mobile;
        this.address = address;
    }

    

    public String toString() {
        StringBuilder card = new StringBuilder();
        card.append("BEGIN:VCARD\n");
        card.append("VERSION:2.1\n");
        //important - unique id
        card.append("UID:CARD-" + this.UniquePostfix + "\n");
        // The structured name is left empty; the full name line below carries the name.
        card.append("N:;;;;\n");
        card.append("FN;ENCODING=QUOTED-PRINTABLE:" + this.fullname + "\n");
        // Each optional line is written only when its field is not null; values go in as given,
        // without encoding.
        if (this.email != null) {
            card.append("EMAIL;PREF;INTERNET:" + this.email + "\n");
        }
        if (this.phone != null) {
            card.append("TEL;WORK;VOICE:" + this.phone + "\n");
        }

        if (this.mobile != null) {
            card.append("TEL;CELL;VOICE:" + this.mobile + "\n");
        }

        if (this.address != null) {
            card.append("ADR;ENCODING=QUOTED-PRINTABLE:" + this.address + "\n");
        }
        if (SourceURL != null) {
            card.append("URL;WORK:" + SourceURL + "\n");
        }

        card.append("END:VCARD");
        return card.toString();
    }

}
