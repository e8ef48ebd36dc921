/*
 * Fills placeholders in a text body with values from the record named by a Command. Two special
 * tags are first replaced with the name of the user who last modified the record and with the
 * record's resume, each looked up in the database. Every remaining {Name} token is then replaced
 * with the rendered value of the field of that name, or removed when no such field exists.
 * populateWithFieldCollection does only this last step, using fields the caller has already
 * loaded.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.TagNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.view.FormViewSingleDataload;

public class PopulateTemplateText {

    public static String populate(Command c,String body){
        // Cheap pre-check that skips all lookups when the body has no braces at all.
        if(PopulateTemplateText.hasTokens(body)){
            if(body.contains(TagNames.EMAIL_USER)){
                body = populateModified(c,body);
            }
            if(body.contains(TagNames.EMAIL_RESUME)){
                body = populateResume(c,body);
            }
            // Checked again because the special-tag replacements may have left no braces, which
            // avoids loading the whole record.
            if(hasTokens(body)){
                body = populateRecordFields(c,body);
            }
        }
        return body;
    }

    public static String populateWithFieldCollection(FieldCollection fields,String body){
        if(PopulateTemplateText.hasTokens(body)){
            if(hasTokens(body)){
                body = populateRecordFieldsLoaded(fields,body);
            }
        }
        return body;
    }

    public static boolean hasTokens(String body){
        // Only checks that both characters occur somewhere, in any order; with "}" before "{"
        // getNextToken returns null and the body is left unchanged.
        return body.contains("{")&&body.contains("}");
    }

    private static String populateResume(Command c,String body){
        // Reads the Resume column of the row whose DataID matches the command's record, in the
        // command's own table.
        String resume = DbConnection.dLookup("Resume",c.tablename, "DataID = "+c.DataID,c.getConnection());
        return body.replace(TagNames.EMAIL_RESUME, resume);
    }

    private static String populateModified(Command c,String body){
        // Builds a FROM fragment that joins the record to the user table on its ModifiedBy column,
        // so the lookup returns the modifying user's Name.
        String join = c.tablename+" JOIN "+DbNames.USER+" ON "+DbNames.USER+".UserID = "+c.tablename+".ModifiedBy";
        String data = c.tablename+".DataID = "+c.DataID;
        String name = DbConnection.dLookup(DbNames.USER+".Name",join,data,c.getConnection());
        return body.replace(TagNames.EMAIL_USER, name);
    }


    private static String populateRecordFields(Command c,String body) {
        // The record is loaded as the system user, so the current user's rights play no part in
        // which fields get filled.
        Security s = SecurityFactory.getSystemUser();
        FormViewSingleDataload item = new FormViewSingleDataload();
        item.loadData(c,s);
        // After loadData the code reads the record's values from c.fields.
        FieldCollection fields = c.fields;

        return populateRecordFieldsLoaded(fields,body);
    }
    private static String populateRecordFieldsLoaded(FieldCollection fields,String body) {
        // Replaces one token name at a time, every occurrence at once, until no brace pair is
        // left; unknown names are replaced with "", so each pass removes its token. Example: "Hi
        // {Name}, {X}" with Name rendering "Ann" and no field X becomes "Hi Ann, ".
        String token = getNextToken(body);
        while(token!=null){
            Field f = fields.getElementByFieldName(token);
            if(f!=null){
                body = body.replace(wrapToken(token), f.renderItemShow());
            }else{
                body = body.replace(wrapToken(token), "");
            }
            token = getNextToken(body);
        }
        return body;
    }
    private static String wrapToken(String token){
        return "{"+token+"}";
    }
    private static String getNextToken(String text){
        int aPos = text.indexOf("{");
        // The closing brace is looked for only after the first opening brace, so "a {b} c" gives
        // aPos 2, zPos 4 and the token "b".
        int zPos = aPos>-1 ? text.indexOf("}", aPos) : -1;
        if(aPos>-1 && zPos>-1){
            return text.substring(aPos+1, zPos);
        }else{
            return null;
        }
    }
    public static void main(String args[]){
        // Prints WORLD, the text between the first brace pair.
        System.out.println(getNextToken("Hello {WORLD} out there"));
    }
}
