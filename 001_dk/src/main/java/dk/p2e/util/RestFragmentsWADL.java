/*
 * Builds the XML text that describes and wraps one REST resource: list and item wrapper tags for
 * response bodies, a WADL application document and an XSD schema. Each builder derives element
 * names by appending the Item, List or ListItem suffix to the caller's name. Each also derives the
 * namespace and schema location from ServletURL.getServerRestPrefixUrl() plus that name, so
 * wrapper tags, the WADL's ts: references and the XSD target namespace agree when the same name is
 * passed to each. Callers supply per-field fragments such as those getParamWADL and getElementXSD
 * return. A header must be closed by the footer for the same name.
 */
package dk.p2e.util;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.HttpNames;

public class RestFragmentsWADL {
  
  /**
   * Declarations prepended to a whole document; getWADL writes the UTF-8 one.
   */
  public static String xmlHeaderUTF8="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";  
  public static String xmlHeader8859="<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n";
  

  /**
   * For name "Order" these give OrderItem, OrderList and OrderListItem, the element names shared
   * by the wrapper tags, the WADL and the XSD.
   */
  public static String ITEM_POSTFIX ="Item";
  public static String LIST_POSTFIX ="List";
  public static String LISTITEM_POSTFIX ="ListItem";
  
  /**
   * Returns only the opening tag, which makes the resource namespace the default namespace. For
   * name "Order" and prefix P it gives <OrderList xmlns="POrder/xsd" ...
   * xsi:schemaLocation="POrder/xsd POrder.xsd">.
   */
  public static String getXmlListHeader(String name) {
    String nodeList=name+LIST_POSTFIX;

    // The name is appended to the prefix with no separator, so any slash between them must come
    // from the prefix.
    String rest=ServletURL.getServerRestPrefixUrl();
    String restItemNS=rest+name+"/xsd";
    String restItemXSD=rest+name+".xsd";

    StringBuilder s=new StringBuilder();
    s.append(
        "<"+nodeList+" xmlns=\""+restItemNS+"\""+
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
        " xsi:schemaLocation=\""+restItemNS+" "+restItemXSD+"\"" +
        ">");
    return s.toString();
  }

  /**
   * Closes the element opened by getXmlListHeader with the same name.
   */
  public static String getXmlListFooter(String name) {
    String nodeList=name+LIST_POSTFIX;
    return "</"+nodeList+">";
  }

  /**
   * Same shape as getXmlListHeader, but opens the single-item element that the getItem, setItem
   * and addItem methods return.
   */
  public static String getXmlItemHeader(String name) {
    String nodeItem= name+ITEM_POSTFIX;

    String rest=ServletURL.getServerRestPrefixUrl();
    String restItemNS=rest+name+"/xsd";
    String restItemXSD=rest+name+".xsd";

    StringBuilder s=new StringBuilder();
    s.append(
        "<"+nodeItem+" xmlns=\""+restItemNS+"\""+
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
        " xsi:schemaLocation=\""+restItemNS+" "+restItemXSD+"\"" +
        ">");
    return s.toString();
  }
  
  public static String getXmlItemFooter(String name) {
    String nodeItem= name+ITEM_POSTFIX;
    return "</"+nodeItem+">";
  }

  /**
   * Builds a WADL document for resource path /name, with GET for the list and GET, POST and PUT on
   * the child path {DataID}. searchFields become query parameters of the list GET. insertFields
   * are used as given for PUT, while POST gets a copy in which every field is declared optional.
   */
  public static String getWADL(String name, StringBuilder searchFields, StringBuilder insertFields) {
    String nodeList=name+LIST_POSTFIX;
    String nodeItem= name+ITEM_POSTFIX;

    String rest=ServletURL.getServerRestPrefixUrl();
    String restNS=rest+name+"/xsd";
    String restXSD=rest+name+".xsd";

    StringBuilder s=new StringBuilder();

    // With basic authentication no login parameters are needed, but a required parameter is still listed
    String requiredDummyParameter="<param name=\""+"IsBasic"+"\" required=\"true\" style=\"query\" type=\"xsd:string\"/>\n";

    s.append(xmlHeaderUTF8).append("<application"+ 
      " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
      " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
      " xsi:schemaLocation=\"http://research.sun.com/wadl/2006/10 https://wadl.dev.java.net/wadl20061109.xsd\"\n"+
      " xmlns=\"http://research.sun.com/wadl/2006/10\"\n"+
      " xmlns:ts=\""+restNS+"\""+
    ">\n").
    append("<grammars>\n").
    append("<include href=\""+restXSD+"\"/>\n").
    append("</grammars>\n").
    append("<resources base=\""+rest+"\">\n").
    append("<resource path=\"/"+name+"\">\n").
    append("<method id=\"getList\" name=\"GET\">\n").
    append("<request>\n")
    ;
    // Policy.restBasicAuthentication is read at each call; when it is false, login name and
    // password are declared as required query parameters, otherwise the IsBasic placeholder is
    // declared.
    if(!Policy.restBasicAuthentication) {
      s.append("<param name=\""+HttpNames.LOGIN_NAME+"\" required=\"true\" style=\"query\" type=\"xsd:string\"/>\n");
      s.append("<param name=\""+HttpNames.LOGIN_PASS+"\" required=\"true\" style=\"query\" type=\"xsd:string\"/>\n");
    }
    else {
      s.append(requiredDummyParameter);
    }
    
    s.append(searchFields).
    append("</request>\n").
    append("<response>\n").
    append("<representation mediaType=\"text/xml\" element=\"ts:"+nodeList+"\"/>\n").
    append("</response>\n").
    append("</method>\n").
    append("<resource path=\"{DataID}\">\n").
    append("<param xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" type=\"xs:string\" style=\"template\" name=\"DataID\"/>\n");
    
    
    // The same choice for the {DataID} resource; these params sit at resource level, so they apply
    // to all three item methods below.
    if(!Policy.restBasicAuthentication) {
      s.append("<param name=\""+HttpNames.LOGIN_NAME+"\" required=\"true\" style=\"query\" type=\"xsd:string\"/>\n");
      s.append("<param name=\""+HttpNames.LOGIN_PASS+"\" required=\"true\" style=\"query\" type=\"xsd:string\"/>\n");
    }
    else {
      s.append(requiredDummyParameter);
    }
    
    // getItem declares no request params of its own and relies on the resource-level DataID and
    // login params.
    s.append("<method id=\"getItem\" name=\"GET\">\n").
    append("<request></request>\n").
    append("<response>\n").
    append("<representation mediaType=\"text/xml\" element=\"ts:"+nodeItem+"\"/>\n").
    append("</response>\n").
    append("</method>\n").
    append("<method id=\"setItem\" name=\"POST\">\n").
    append("<request>\n").
    append(insertFields.toString().replace("required=\"true\"", "required=\"false\"")).
    append("</request>\n").
    append("<response>\n").
    append("<representation mediaType=\"text/xml\" element=\"ts:"+nodeItem+"\"/>\n").
    append("</response>\n").
    append("</method>\n").
    append("<method id=\"addItem\" name=\"PUT\">\n").
    append("<request>\n").
    append(insertFields).
    append("</request>\n").

    append("<response>\n").
    append("<representation mediaType=\"text/xml\" element=\"ts:"+nodeItem+"\"/>\n").
    append("</response>\n").
    append("</method>\n").
    append("</resource>\n").
    append("</resource>\n").
    append("</resources>"+"\n").
    append("</application>\n");
    return s.toString(); 
  }


  /**
   * Builds a schema in which the List element holds zero or more ListItem elements. ListItem and
   * Item each start with a mandatory DataID followed by fieldsList or fieldsItem respectively. No
   * XML declaration is written, unlike getWADL.
   */
  public static String getXSD(String name, StringBuilder param, StringBuilder fieldsList, StringBuilder fieldsItem) {
    String nodeItem= name+ITEM_POSTFIX;
    String nodeList=name+LIST_POSTFIX;
    String nodeListItem=name+LISTITEM_POSTFIX;


    String rest=ServletURL.getServerRestPrefixUrl();
    String restNS=rest+name+"/xsd";
    StringBuilder s=new StringBuilder();

    // With elementFormDefault qualified, local elements such as DataID are also in the target
    // namespace, matching the default xmlns the wrapper headers declare.
    s.append("<xs:schema").
    append(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"").
    append(" targetNamespace=\""+restNS+"\"").
    append(" xmlns=\""+restNS+"\"").
    append(" elementFormDefault=\"qualified\"").
    append(">").


    append("<xs:element name=\""+nodeList+"\">").
    append("<xs:complexType>").
    append("<xs:sequence>").
    append("<xs:element ref=\""+nodeListItem+"\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>").
    append("</xs:sequence>").
    append("</xs:complexType>").
    append("</xs:element>").
    
    
    append("<xs:element name=\""+nodeListItem+"\">").
    append("<xs:complexType>").
    append("<xs:sequence>").
    append("<xs:element name=\"DataID\" type=\""+getDefaultType()+"\" minOccurs=\"1\" maxOccurs=\"1\"/>").
    append(fieldsList).
    append("</xs:sequence>").
    append("</xs:complexType>").
    append("</xs:element>").
    

    append("<xs:element name=\""+nodeItem+"\">").
    append("<xs:complexType>").
    append("<xs:sequence>").
    append("<xs:element name=\"DataID\" type=\""+getDefaultType()+"\" minOccurs=\"1\" maxOccurs=\"1\"/>").
    append(fieldsItem).
    append("</xs:sequence>").
    append("</xs:complexType>").
    append("</xs:element>").

    append("</xs:schema>");

    return s.toString();
  }
  
  
  /**
   * Type used for the DataID element in both ListItem and Item.
   */
  public static String getDefaultType() { 
    return "xs:string";  
  }

  /**
   * Optional single child element whose type gets the xs: prefix here, e.g. ("Amount", "decimal")
   * gives type="xs:decimal". getParamWADL, by contrast, uses its type verbatim, such as
   * xsd:string.
   */
  public static String getElementXSD(String name, String type) { 
    return "<xs:element name=\""+name+"\" type=\""+"xs:"+type+"\" minOccurs=\"0\" maxOccurs=\"1\"/>\n"; 
  }
  
  /**
   * Always an optional query param; the type string is used verbatim.
   */
  public static String getParamWADL(String name, String type) {
    return "<param name=\""+name+"\" required=\"false\" style=\"query\" type=\""+type+"\"/>\n";    
  }
  
  /**
   * Only a true flag writes required="true", the exact text getWADL relaxes for POST.
   */
  public static String getParamWADL(String name, String type, boolean required) {
    String req=(required==true)?"true":"false";
    return "<param name=\""+name+"\" required=\""+req+"\" style=\"query\" type=\""+type+"\"/>\n";
  }



  /**
   * Prints the WADL for "example" with no fields, showing the skeleton and the login parameters
   * for the current Policy.
   */
  public static void main(String[] args) {
    
    System.out.println(RestFragmentsWADL.getWADL("example", new StringBuilder(), new StringBuilder())); 
    
  }
}
