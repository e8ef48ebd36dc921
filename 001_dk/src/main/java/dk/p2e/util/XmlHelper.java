/*
 * String helpers that wrap values in XML elements with or without escaping, write CDATA, drop a
 * leading declaration and turn an HTML table into item elements through XmlTransformTable.
 */
package dk.p2e.util;

import org.apache.commons.lang.StringEscapeUtils;

public class XmlHelper {

  /**
   * The value is escaped with commons-lang escapeXml, while the element name goes in unchecked.
   */
  public static String wrapXML(String fieldName, String fieldValue) {
    return "<"+fieldName+">"+StringEscapeUtils.escapeXml(fieldValue)+"</"+fieldName+">\n";
  }

  /**
   * The value goes in unescaped, so it must already be well-formed XML.
   */
  public static String wrapRawXML(String fieldName, String fieldValue) {
    return "<"+fieldName+">"+fieldValue+"</"+fieldName+">"+"\n";
  }
 
  /**
   * The value lies between the tags on its own lines and needs a trailing newline for the closing
   * tag to start a new line.
   */
  public static String wrapRawNodeXML(String fieldName, String fieldValue, String indent) {
    return indent+"<"+fieldName+">\n"+fieldValue+indent+"</"+fieldName+">\n";
  }
  
  /**
   * Gives the same output as wrapXML: the value is escaped and no CDATA section is written.
   */
  public static String wrapCDATA(String fieldName, String fieldValue) {    
    return "<"+fieldName+">"+StringEscapeUtils.escapeXml(fieldValue)+"</"+fieldName+">\n";

  }

  
  // Removes a leading <?xml ... ?> declaration
  public static String stripHeaderXml(String xml) {
    // "<?xml version=\"1.0\"?><a/>" gives "<a/>"; leading whitespace, or no "?>", leaves the input
    // unchanged.
    if(xml.startsWith("<?xml")) {  
      int headerEnd=xml.indexOf("?>");
      if(headerEnd > 0)      
        return xml.substring(headerEnd+2);
    }
    return xml;
  }
  
  
  /**
   * Table rows after the header row each become an itemname element inside fieldName.
   */
  public static String transformTable(String fieldName, String content, String itemname) {  
    
    return "<"+fieldName+">"+XmlTransformTable.transfromTableContent(content, itemname)+"</"+fieldName+">\n";

  }  

  public static String encodeXML(String content) {
    return StringEscapeUtils.escapeXml(content);
  }
    
  public static String encodeCDATA(String content) {    
    // CDATA is read literally, so the content goes in as it is; a "]]>" in it is split over two sections.
    return "<![CDATA["+ content.replace("]]>", "]]]]><![CDATA[>") +"]]>";
  }  
  
  public static String decodeXML(String content) {
    return StringEscapeUtils.unescapeXml(content);
  }
}
