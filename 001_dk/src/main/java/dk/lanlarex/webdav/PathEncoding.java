/*
 * Builds and parses names of the form "text (id)".
 */
package dk.lanlarex.webdav;

import dk.p2e.util.Parser;

public class PathEncoding {
    
    public static String endcodeRecordID(String name, int id) {
        if (name == null) {
            name = "Item";
        } else{
            // Parentheses are stripped from the text so that the only ones left enclose the id.
            name = name.replace(")", "").replace("(", "");
        }
        name = name + " (" + id + ")";
        return name;
    }

    public static int decodeRecordID(String s) {
        // Reads between the first ( and the first ), so "Open (4)" gives 4. A ( at index 0, or no
        // parentheses at all, makes it parse the whole string.
        int start = s.indexOf("(");
        if (start > 0) {
            int end = s.indexOf(")");
            if (end > 0) {
                String ss = s.substring(start + 1, end);
                return Parser.getInteger(ss);
            }
        }

        return Parser.getInteger(s);
    }
}
