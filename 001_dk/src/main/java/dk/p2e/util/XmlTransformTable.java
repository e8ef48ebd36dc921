package dk.p2e.util;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlTransformTable {
  
  // Turns an HTML table into XML items; the first row holds the header names
  public static String transfromTableContent(String content, String itemname) {
    // The patterns do not match across newlines, so newlines are removed first.
    content=content.replace("\n", "");
    content=content.replace("\r", "");
    StringBuilder table=new StringBuilder("\n");
    
    String[] lines = innerContent(content, patternTR);
    
    if(lines.length<1) return "";
    
    String[] headers = innerContent(lines[0], patternTH);

    for(int i=1; i<lines.length; i++) {
      String[] values = innerContent(lines[i], patternTD);
      
      table.append("<"+itemname+">\n");
      for(int c=0; c<headers.length && c<values.length; c++) {
        // Tags inside a cell are removed. A row with fewer td cells than there are headers gives
        // elements only for the cells it has.
        String cellValue=values[c].replaceAll("\\<.*?\\>", "").trim();
        // Empty cells give no element.
        if(cellValue.length()>0)
          table.append("\t"+XmlHelper.wrapXML(fixNodeName(headers[c]), cellValue));          
      }
      table.append("</"+itemname+">\n");      
    }
    
    return table.toString();
  }
  
  /**
   * Only ASCII letters, digits and underscore survive, e.g. "Due date!" gives "Duedate".
   */
  private static final Pattern nodeName = Pattern.compile("([a-zA-Z0-9_]+)+");
  
  // Keeps only the characters allowed in a node name
  private static String fixNodeName(String name) {
    StringBuilder nameFixed=new StringBuilder();
    Matcher m=nodeName.matcher(name);
    while (m.find()){
      int gc=m.groupCount();
      for(int i=1; i<=gc; i++) {
        nameFixed.append(m.group(i));
      }
    }
    return nameFixed.toString();
  }

  
  private static final Pattern patternTR = Pattern.compile("\\<tr.*?>(.*?)\\</tr>");
  private static final Pattern patternTH = Pattern.compile("\\<th.*?>(.*?)\\</th>");
  private static final Pattern patternTD = Pattern.compile("\\<td.*?>(.*?)\\</td>");
  
  private static String[] innerContent(String content, Pattern pattern) {    
    Vector<String> result=new Vector<String>();
    Matcher m=pattern.matcher(content);
    while (m.find()){
      int gc=m.groupCount();
      for(int i=1; i<=gc; i++) {
        result.add(m.group(i));
      }
    }
    String[] resultArray=new String[result.size()];
    for(int i=0; i<result.size(); i++) {   
      resultArray[i]=result.get(i);
    }
    return resultArray;
  }
}
