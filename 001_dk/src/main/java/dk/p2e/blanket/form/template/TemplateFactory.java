/*
 * Picks a TemplateParser subclass for a Template record and loads records from the database by id
 * or by name. Name lookups that find nothing use id 1, and getTemplateParser(int, Connection)
 * falls back to id 1 when loading throws.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.objects.Template;
import dk.p2e.util.Parser;

import java.sql.Connection;

public class TemplateFactory {
	private final static int FORMAT_HTM = 1;
	private final static int FORMAT_XML = 2;
	private final static int FORMAT_RAW = 3;
	private final static int FORMAT_EML = 4;
	private final static int FORMAT_RTF = 6;

    public static TemplateParser getTemplateParser(Template t)
    {
        TemplateParser tp = null;
        // Only codes 1, 2 and 6 have a case; RAW (3), EML (4) and any other code leave tp null and
        // get the HTM parser below.
        switch(t.getTemplateType()) {
            case FORMAT_HTM:
                tp = new TemplateParserHTM(t);
                break;
            case FORMAT_XML:
                tp = new TemplateParserXML(t);
                break;
            case FORMAT_RTF:
                tp = new TemplateParserRTF(t);
                break;

        }
        if (tp==null) {
            tp =  new TemplateParserHTM(t);
        }

        // File responses get no HTML elements and no automatic appending of fields that are
        // missing from the file.
        if (t.getIsFileResponse()) {
            tp.doHtmlElements = false;
            tp.doCreateFields = false;
        }
        return tp;
    }


	public static TemplateParser getTemplateParser(Connection conn) {
		return loadTemplateFromDB(1, conn);
	}
	/**
	 * Any load failure falls back to template 1; if template 1 also fails, that error is thrown
	 * to the caller.
	 */
	public static TemplateParser getTemplateParser(int templateID, Connection conn) {
		try {
			return loadTemplateFromDB(templateID, conn);
		} catch (Exception e) {
			return getTemplateParser(conn);
		}
	}


	/**
	 * Unlike getTemplateParser(int, Connection), this method has no fallback when loading throws.
	 */
	public static TemplateParser getTemplate (int sagId, String templateName, Connection conn) {
		int templateID = findTemplateByName(sagId,templateName,conn);
		return loadTemplateFromDB(templateID, conn);
	}

	/**
	 * Find template using name
	 */
	public static int findTemplateByName(int sagId, String templateName, Connection conn) {
		//take first match	
		String templateID=DbConnection.dLookupSafe("TemplateID", DbNames.FORMTEMPLATE, "SagID=" + sagId + " AND Name = ?", templateName, conn);
		// The name is passed separately as the value for the ? placeholder, while sagId goes into
		// the condition text; a found id is parsed to an int.
		if (templateID!=null) return Parser.getInteger(templateID);
		return 1; //default to defaultTemplate if none found
	}

    private static TemplateParser loadTemplateFromDB(int templateID, Connection conn)
    {
        Template t = Template.loadFromDatabase(templateID,conn);
        return TemplateFactory.getTemplateParser(t);
    }
}
