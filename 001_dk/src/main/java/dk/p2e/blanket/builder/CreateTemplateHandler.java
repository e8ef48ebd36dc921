package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the creation of fields from the template editor. 
 * 
 * The method saves the new template and the fields, and replace the example 
 * data in the template with the field placeholder - the {FIELDNAME_value} tag.
 */
public class CreateTemplateHandler {

	static boolean DebugMode = false;
	
	public static String valueStartTag="<strike>";
	public static String valueEndTag="</strike>";
	
	/**
	 * Create all the fields for a template from designer mode. 
	 * 
	 * The fields are extracted by looking for the example data marked
	 * by the start and end tag of every field. The example data is used
	 * to determine the field type, and inline formatting tags around it
	 * are kept around the field placeholder.  
	 * 
	 * @param conn
	 * @param template
	 * @param SagID
	 * @return the template with the field placeholders
	 */
	public static String createFromDesigner(Connection conn, String template, int SagID) {
		String templateResult = template;
		int fieldCount = 0;
		int fieldStartPos = template.indexOf(valueStartTag,0);
		int fieldEndPos = template.indexOf(valueEndTag,0);
		// Group 1 captures the leading opening tags. The last group captures a single trailing
		// closing tag, which is why the code reads groupCount()-1 to get all of them.
		Pattern pattern = Pattern.compile("^((<[A-Za-z][A-Za-z0-9]*>)*).*?((</[A-Za-z][A-Za-z0-9]*>)*)$");
		int newBlockID = 0;
		if (fieldStartPos>-1 && (fieldEndPos > fieldStartPos)) {
		  newBlockID = CreateFieldHandler.createNewBlock(conn,SagID);
		}
		while (fieldStartPos>-1 && (fieldEndPos > fieldStartPos)) {
		    fieldCount++;
		    String newFieldName = "FIELD"+fieldCount;
		    // The example is the text between the strike tags. The field type is guessed from it.
		    String markedExample = template.substring(fieldStartPos+valueStartTag.length(),fieldEndPos);
		    int newFieldType = FieldMatcher.getFieldTypeID(markedExample);
		    Matcher matcher = pattern.matcher(markedExample);
		    
		    String outerHtmlStart;
		    String outerHtmlEnd;
		    if (matcher.matches()) {
		      outerHtmlStart = matcher.group(1); 
		      outerHtmlEnd = matcher.group(matcher.groupCount()-1);
		    } else {
		      outerHtmlStart = "";
		      outerHtmlEnd = "";	
		    }
		    // In debug mode, placeholders are still produced but nothing is written to the
		    // database.
		    if (!DebugMode) CreateFieldHandler.createNewField(conn, SagID, newFieldName, newFieldType, newBlockID, fieldCount);
		    String newFieldToken = outerHtmlStart+"{"+newFieldName+"_value}"+outerHtmlEnd;
		    // This replaces the first literal occurrence of the marked example. Quoting is needed
		    // so that regex characters and $ in the HTML are taken literally.
		    templateResult = templateResult.replaceFirst(Pattern.quote(valueStartTag+markedExample+valueEndTag), Matcher.quoteReplacement(newFieldToken));
		    // The search always continues in the original template, after the previous end tag.
		    fieldStartPos = template.indexOf(valueStartTag, fieldEndPos+1);
		    fieldEndPos = template.indexOf(valueEndTag, fieldEndPos+1);
		} 
		if (!DebugMode) createNewTemplate(conn, SagID, templateResult);
		return templateResult;
	}
	
	/**
	 * Create a new template for the given form definition.
	 * 
	 * @param conn
	 * @param SagID
	 * @param template - body of the template
	 */
	public static void createNewTemplate(Connection conn, int SagID, String template) {
		 PreparedStatement ps = null;
		 PreparedStatement ps2 = null;
		 try {
           ps = conn.prepareStatement(NamedQuery.templateCreate);
		 
		   ps.setInt(1,SagID);
		   ps.setString(2, "design");	
		   ps.setString(3, template);
		   ps.setInt(4, 1); // FormatID 1: htm (systemformat)
		   ps.execute();
		   
		   // The newest template ID for the form is taken to be the one just inserted, and it is
		   // then set as the form's template.
		   int newTemplateID = DbConnection.dLookupInt("MAX(TemplateID)", DbNames.FORMTEMPLATE, "SagID="+SagID, conn);
		   ps2 = conn.prepareStatement(NamedQuery.templateUpdate);
		   ps2.setInt(1,newTemplateID);
		   ps2.setInt(2,SagID);
		   ps2.execute();
		   
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
			DbClose.close(ps2);
		}
	}
}
