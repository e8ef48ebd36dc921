/*
 * Static helpers that trim trailing characters, cut at the first space and strip characters by
 * class.
 */
package dk.p2e.util;

public class StringHelper {

  public static String removeLast(StringBuilder text, int chars) {
    return removeLast(text.toString(), chars);
  }
  
  /**
   * Null gives null, and a count above the length is clamped, so ("abc", 5) gives "".
   */
  public static String removeLast(String text, int chars) {
    if(text==null)return null;
    int textLength=text.length();
    if(textLength < chars) chars=textLength;
    return text.substring(0, textLength-chars);
  }
  
  
  /**
   * "12 kg" gives "12"; text with no space comes back whole.
   */
  public static String stripTrailingText(String value) {
    return value.split(" ")[0];
  }
  
  
  
  /**
   * Removes carriage returns and form feeds anywhere, while line feeds inside stay.
   */
  public static String cleanString(String in) {
    return in.replaceAll("[\\r\\f]", "").trim();
  }
  
  /**
   * Keeps Unicode letters and digits, whereas the \W variant keeps only ASCII letters, digits and
   * underscore.
   */
  public static String cleanSpecialCharacters(String in) {
    return in.replaceAll("[^\\p{L}\\p{N}]", "");
  }
  
  public static String cleanNonSimpleCharacters(String in) {
    return in.replaceAll("\\W", "");   
  }

  public static void main(String args[]) {
   
    System.out.println(StringHelper.cleanSpecialCharacters("\n\rKasp!er123"));
 

    String parts[] = { "\u00c3\u00afDataID123", "" };
    parts[0]=StringHelper.cleanNonSimpleCharacters(parts[0]);
    System.out.println(parts[0]);
  }
}
