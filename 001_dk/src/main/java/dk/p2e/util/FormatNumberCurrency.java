package dk.p2e.util;

import dk.p2e.blanket.form.objects.Language;

public class FormatNumberCurrency {

    final static int T = 1000;
    final static int M = 1000 * 1000;
    /**
     * One billion still fits in an int.
     */
    final static int B = 1000 * 1000 * 1000;

    /**
     * Format numbers scaled to thousands, millions or billions with the language's suffix
     * @param value         Value as string
     * @param language      Language OBJECT
     * @return              Formatted string
     */
    public static String formatCurrency(String value, Language language) {
        double val = Parser.getDouble(value);

        String suffix = "";
        double abs = Math.abs(val);

        // Strict comparison, so exactly 1000 stays unscaled while 1500 gives "1.5" with the
        // thousand suffix.
        if (abs > B) {
            val /= B;
            suffix = language.BigNumberBillion;
        } else if (abs > M) {
            val /= M;
            suffix = language.BigNumberMillion;
        } else if (abs > T) {
            val /= T;
            suffix = language.BigNumberThousand;
        }

        return FormatNumber.formatDecimal(""+val, 2, false, language.LocaleKommaSeperator) + " " + suffix;
    }

    /**
     * Parse string with special chars for m, b and t (a,bb m; ccc,dd t etc.)
     * @param value         Value as string
     * @param language      Language OBJECT
     * @return              Value as raw string (number)
     */
    public static String parseCurrency(String value, Language language) {
        String[] parts = value.split(" ");
        boolean hasSuffixWord = false;
        // A second word of three or more characters is treated as a spelled-out suffix, matched by
        // prefix against the language's words.
        if (parts.length == 2 && parts[1].length() >= 3) {
            //is xxx format
            hasSuffixWord = true;
        }

        int factor = 1;
        if (hasSuffixWord) {
            if (parts[1].startsWith(language.BigNumberThousand))  factor = T;
            if (parts[1].startsWith(language.BigNumberMillion))   factor = M;
            // The checks run in order, so if several suffixes match, the last match wins.
            if (parts[1].startsWith(language.BigNumberBillion))   factor = B;

            double dec = Parser.getDouble(FormatNumber.parseNumber(parts[0])) * factor;
            value = "" + dec;

        } else if (value.trim().isEmpty()) {
            return "";
        } else {
            // The index is taken from the trimmed length and used on the trimmed value, so
            // surrounding spaces are ignored.
            int posLast = value.trim().length()-1;
            String last = value.trim().substring(posLast, posLast+1).toLowerCase();

            // An unrecognised trailing letter keeps factor 1 but is still stripped.
            if (!Parser.isInteger(last)) {
                if (last.equals("t"))  factor = T;
                if (last.equals("m"))  factor = M;
                if (last.equals("b"))  factor = B;

                value = value.trim().substring(0, posLast).trim();
                value = FormatNumber.parseNumber(value);

                double dec = Parser.getDouble(FormatNumber.parseNumber(value)) * factor;
                value = "" + dec;
            }
        }
        return value;
    }
}
