package dk.p2e.blanket.packages;

import dk.p2e.util.Systemout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a command line built by a subclass: the program (first word of getCommand(), taken from
 * getDbBinPath() when that folder exists, else from the PATH) with the rest of the line as
 * arguments. Double quotes group words into one
 * argument and are removed.
 */
public abstract class Cmd {

    /** Folder of the program, ending with a slash; empty means the program is on the PATH. */
    protected String getDbBinPath() {
        return "";
    }

    abstract String getCommand();

    /**
     * Runs the command, logs its output and waits for it to end.
     * @return true if the program ran and exited with 0.
     */
    public boolean execute() {
        ArrayList<String> args = split(getCommand());
        // An empty or all-whitespace command starts nothing and counts as failure.
        if (args.isEmpty()) return false;
        String bin = getDbBinPath();
        if (bin != null && bin.length() > 0 && new File(bin).isDirectory()) {
            // The folder is prefixed as text, so it must end with a separator.
            args.set(0, bin + args.get(0));
        }
        try {
            // Merging stderr into stdout means one read loop drains both streams. Otherwise the
            // program could block on a full error pipe.
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Output is read to its end before waitFor, so the program never stalls on a full pipe
            // while this thread waits.
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                Systemout.println(line);
            }
            out.close();
            return p.waitFor() == 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Quotes toggle grouping and are dropped, e.g. prog -f "a b.sql" x gives [prog, -f, a b.sql,
     * x]. "" alone gives one empty argument; an unclosed quote runs to the end of the line.
     */
    static ArrayList<String> split(String command) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, inWord = false;
        for (char ch : command.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (inWord) args.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(ch);
                inWord = true;
            }
        }
        if (inWord) args.add(word.toString());
        return args;
    }
}
