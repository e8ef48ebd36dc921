/*
 * Renders a form item's revision history as HTML: a positive revision parameter shows that one
 * revision's stored XML as a nested table, otherwise all revisions for the item's DataID are
 * listed, newest first. showList sets the connection, log table name, showAllFields and the field
 * collection before calling buildList or buildItem, which rely on them. buildItem records the
 * revision's changed field names in fieldNames. transformToTable then walks the XML, filtering
 * elements through allowField and marking changed ones in red. When links are enabled, script
 * imports come before the output.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.StringReader;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ViewLogRevision extends FormView{	
	/**
	 * Log table for the current form, made from the command's table name plus the revision-log
	 * postfix; showList sets it before either query runs.
	 */
	String revisionTableName;
	/**
	 * Set only in the single-revision branch of showList; when true, allowField passes every XML
	 * element whatever the field definitions say.
	 */
	boolean showAllFields=false;
	
	/**
	 * Invoke to show the revision log of changes
	 * @param c 
	 * @param s 
	 * @param parameters 
	 * @return output
	 */
	public StringBuilder showList(Command c, Security s, Hashtable parameters) {
		conn=c.getConnection();
		revisionTableName=c.tablename+DbNames.REVISIONLOG_POSTFIX;
		
		//check for linking url
		StringBuilder table=new StringBuilder();
		// Links rendered later in the output need the ajax window script, so the imports go at the
		// top of the returned text.
		if(c.flagNoLinks==false){
			ScriptElements.requireAjaxWindow(c);	
			table.append(ScriptElements.jsImports(c));
		}
		
		//check for item summary
		int revisionNr=Parser.getInteger(parameters.get(HttpNames.REVISION));
		// Any value of zero or below selects the full list; a positive number shows that single
		// revision.
		if(revisionNr>0){
			showAllFields=s.isAdministrator();
			fields = new FieldCollection();
			// fields must be loaded before buildItem, because allowField looks up each XML element
			// name in it.
			fields.parseFeltDefinition(s, c, 0);
			table.append(buildItem(c, revisionNr ));
		} else {
			//or show full list
			table.append(buildList(c));
		}
		return table;
	}
			
	private String buildList(Command c){
		// Columns by position: 1 Revision, 2 FieldList, 3 Datetime, 4 Username, 5 UserID; rows
		// come newest revision first.
		String sqlHistory="SELECT "+revisionTableName+".Revision, "+revisionTableName+".FieldList, "+revisionTableName+".ChangedAt As Datetime, "+DbNames.USER+".Name As Username, "+DbNames.USER+".UserID AS UserID FROM "+ revisionTableName + " JOIN "+DbNames.USER+" ON user.UserID = "+revisionTableName+".ChangedBy" + " WHERE " + revisionTableName+".DataID = "+c.DataID+" ORDER BY Revision DESC";
		Systemout.printsql(sqlHistory);
		StringBuilder output=null;
		ResultSet rs = null;
		try{
			output=new StringBuilder();
			rs=conn.createStatement().executeQuery(sqlHistory);
			
			output.append(ElementContent.wrapTableLineHeader(new String[]{"Revision", c.language.StatuslogDate, c.language.StatuslogUser, "Changes" }));
			
			while (rs.next()) {
				String user=(c.flagNoLinks==true) ? rs.getString(4) : ElementCommand.wrapUsercardLink(rs.getInt(5), rs.getString(4), "");
				// With links off, the revision number is plain text; otherwise wrapRevisionLink
				// builds a link from the case, data and revision ids.
				String link=(c.flagNoLinks==true) ? rs.getString(1) : ElementCommand.wrapRevisionLink(c.SagID, c.DataID, rs.getInt(1));
				output.append(ElementContent.wrapTableLine(new String[]{link, FormatDatetime.getDisplayFormatted(rs.getTimestamp(3).getTime(), c.language.DateFormatDisplay), user, rs.getString(2) }));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DbClose.close(rs);
		}		
		return ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS);

	}
	
	//names of the fields changed in the shown revision
	HashSet fieldNames=new HashSet();
	
	private String buildItem(Command c, int revisionNr){
		// Same columns as the list query plus column 6, the stored XmlDocument, narrowed to one
		// revision of this DataID.
		String sqlHistory="SELECT "+revisionTableName+".Revision, "+revisionTableName+".FieldList, "+revisionTableName+".ChangedAt As Datetime, "+DbNames.USER+".Name As Username, "+DbNames.USER+".UserID AS UserID, "+revisionTableName+".XmlDocument FROM "+ revisionTableName + " JOIN "+DbNames.USER+" ON user.UserID = "+revisionTableName+".ChangedBy" + " WHERE " + revisionTableName+".DataID = "+c.DataID+" AND Revision="+revisionNr;
		Systemout.printsql(sqlHistory);
		String html="";

		//fetch raw data
		ResultSet rs = null;
		try{
			rs=conn.createStatement().executeQuery(sqlHistory);
			if (rs.next()) {	
				String user=(c.flagNoLinks==true) ? rs.getString(4) : ElementCommand.wrapUsercardLink(rs.getInt(5), rs.getString(4), "");
				String changed=FormatDatetime.getDisplayFormatted(rs.getTimestamp(3).getTime(), c.language.DateFormatDisplay);
				// FieldList holds the changed field names separated by single spaces; they go into
				// fieldNames so transformToTable can mark them.
				String[] fieldList=rs.getString(2).split(" ");
				for(int i=0; i<fieldList.length; i++){
					fieldNames.add(fieldList[i]);
				}
			
				html=rs.getString(6);
				//if xml- convert to html
				try{
					//Create the xml doc from the text string
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			        factory.setNamespaceAware(true);
			        //block external entities and DTDs
			        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			        factory.setExpandEntityReferences(false);
			        DocumentBuilder builder = factory.newDocumentBuilder();
			        Document doc= builder.parse(new InputSource( new StringReader(html)));
			            
					// The root element's children are the field elements; each becomes one table
					// row.
					NodeList values=doc.getFirstChild().getChildNodes();
					html=transformToTable(values);
					
				}catch(Exception ee){
					ee.printStackTrace();
					// If the text does not parse as XML, it is shown literally with angle brackets
					// escaped rather than as a table.
					html=html.replace("<", "&lt;").replace(">", "&gt;");
				}

			}else{
				html="Item not found";
			}						
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DbClose.close(rs);
		}
		return "\n<h3>Revision nr "+ revisionNr +"</h3>\n" + html;
	}
	
	/**
	 * Builds one row per element node, recursing into elements with more than one child node to
	 * nest a table. E.g. <Amount>5</Amount> has one text child and gives the escaped cell 5;
	 * whitespace between child elements also counts as child nodes, so an indented parent nests.
	 */
	private String transformToTable(NodeList values){
		StringBuilder table=new StringBuilder();
		for(int i=0; i<values.getLength(); i++){
			Node item=values.item(i);
			// Text, whitespace and other non-element nodes have no local name and are skipped.
			if(item.getLocalName()!=null){
				String name=item.getLocalName();
				if(allowField(name)){
					String value=(item.getChildNodes().getLength()>1) ? transformToTable(item.getChildNodes()) : escapeText(item.getTextContent());
					// Fields named in this revision's FieldList are marked red in both the name
					// and the value cell.
					if(fieldNames.contains(name)){
						name=wrapChange(name);
						value=wrapChange(value);
					}
					
					table.append("<tr><td>" + name + "</td><td>" + value + "</td></tr>\n");
				}
			}
		}
		return "\n<table border='1'>\n" + table.toString() + "</table>\n";
	}
	
	/**
	 * When showAllFields is set, every element passes; otherwise only names matching a defined
	 * field with showField set pass, so unknown names are hidden.
	 */
	private boolean allowField(String name){
		if(showAllFields==true) return true;
		Field f=fields.getElementByFieldName(name);
		if(f!=null){
			return f.showField;
		}
		return false;
	}
	
	private String wrapChange(String value){
		return "<span style='color:red'>" + value + "</span>";
	}
	
	private String escapeText(String text){
		if(text==null) return null;
		// & is replaced first so the entities added by the later replacements are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
