package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;

/**
 * This class enables the specific user interface and the challenge logic
 * for SQL commited directly to the database from controlled UI
 */
public class SqlHandlerUI {

    /**
     * Frequent changing string used as challenge to require manual input for
     * approval of SQL statements
     */
    static String timestampChallenge = null;

    /**
     * Set the timestamp challenge, where a reduced length md5 is used as the actual "challenge".
     * Changing the timestamp ensures the response cannot be reused for long.
     */
    private static void setTimestamp() {
        // Renewing the challenge makes any earlier response stop matching. The value is the first
        // eight characters of the MD5 of the current time in milliseconds.
        timestampChallenge = getShortMd5(""+System.currentTimeMillis());
    }

    /**
     * Keeps only the first eight characters of the digest. Responses are therefore eight
     * characters long and must be typed exactly.
     */
    private static String getShortMd5(String value) {
        return AeSimpleMD5.SafeMD5(value).substring(0,8);
    }

    private static String getVerification(String authChallenge, String sqlStatement) {
        // The response covers the server name, the current challenge and the exact statement text.
        // A change in any of them, even one space or a letter's case in the SQL, gives a different
        // code.
        String key = Policy.applicationServer + "." + authChallenge + "." + sqlStatement;
        return getShortMd5(key);
    }

    /**
     * Form for the interactive SQL webservice
     * @return HTML snippet
     */
    public static StringBuilder getForm() {
        // The challenge is created the first time the form is shown. Until then it is null.
        if(timestampChallenge==null) {
            setTimestamp();
        }

        StringBuilder details = new StringBuilder();
        details.append("<form>");
        details.append("<input type='hidden' name='"+ HttpNames.SERVICE_SQLCLIENT +"' value='1'>");
        details.append("<p>SQL statement</p>");
        details.append("<p><textarea rows='3' cols='80' name='"+ HttpNames.SQL_STATEMENT +"' value='' placeholder='SELECT ...'></textarea></p>");
        details.append("<p>Authorization challenge: " + timestampChallenge + "</p>");
        details.append("<p>Authorization response: <input name='"+ HttpNames.SQL_RESPONSE +"' value='' placeholder='Not for SELECT'></p>");
        details.append("<p><input type='submit' value='Execute SQL'></p>");
        details.append("</form>");

        details.append("<p><small>Note: All queries from here are logged</small></p>");

        return details;
    }

    public static String getResults(String sqlStatement, String verificationCode) {

        // Only statements whose text begins with SELECT, in any case, skip the challenge. Leading
        // whitespace or a comment makes a statement need a response. A null statement throws here.
        if(sqlStatement.toUpperCase().startsWith("SELECT")) {
            return SqlHandler.sqlSelect(sqlStatement);
        }
        else {
            if(codeIsAuthorized(sqlStatement, verificationCode)) {
                String result = SqlHandler.sqlExecute(sqlStatement)?"SQL update succeded":"SQL update FAILED";
                // The challenge is renewed after every authorized statement, whether the update
                // succeeded or failed. A response therefore works for one execution. Rejected
                // attempts leave the challenge unchanged.
                setTimestamp();
                return result;
            }
            else  {
                return "Statement authorization failed";
            }
        }
    }

    /**
     * Verify if the direct SQL statement given in UI is valid
     * @param sqlStatement - the SQL command
     * @param verificationCode - the one given by user (typed in UI)
     * @return true if approved
     */
    static boolean codeIsAuthorized(String sqlStatement, String verificationCode) {
        String expected = getVerification(timestampChallenge, sqlStatement);
        // A null response gives false, not an exception.
        return expected.equals(verificationCode);
    }

    /**
     * Prints the response expected for a fixed server, challenge and statement. Only the last
     * assignment of each value is used.
     */
    public static void main(String[] args) {
        Policy.applicationServer = "localhost";
        Policy.applicationServer = "server.example";
        timestampChallenge = "1a66f3b5";
        timestampChallenge = "1ee240e1";
        String sql = "INSERT INTO user (name,'EMAIL') VALUES ('foo bar','foo@mail.example')";
        sql = "UPDATE data_allocationunit SET NAME = 'Acme Wires &Optics' WHERE DataID=90395857";
        String correctResponse = getVerification(timestampChallenge, sql);
        System.out.println("Installation: " + Policy.applicationServer);
        System.out.println("Challenge is: " + timestampChallenge);
        System.out.println("Statement is:\n" + sql+"\n");
        System.out.println("Use response: " + correctResponse);



    }

}
