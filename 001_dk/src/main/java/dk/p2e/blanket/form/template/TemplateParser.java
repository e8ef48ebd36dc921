/*
 * Fills a text template in place by replacing {tag} placeholders with values. A field x uses the
 * tags {x_start}, {x_name}, {x_value}, {x_help} and {x_end}. Fields missing from the design are
 * appended at {defaultField} by copying the design's {default_start}…{default_end} block, or the
 * default table line when the design has none. The constructors load the content and capture that
 * default block. The parse methods then fill tags, and result() removes the default block and the
 * placeholder. Each fill replaces only the first occurrence of a tag.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Template;
import dk.p2e.blanket.html.ElementContent;

public class TemplateParser
{	
        /**
         * These defaults apply only to the no-arg and String constructors; the Template
         * constructor overwrites all three.
         */
        public boolean isFileResponse 	= false;
	public String responseType 		= "text/html;charset=ISO-8859-1";
        public String filenameExtension = "html";
        
	/**
	 * The delimiters are mutable statics, so changing them changes every tag that wrap builds, in
	 * all instances.
	 */
	public static String tokenStart = "{";
	public static String tokenEnd 	= "}";
	public static final String HEADER     = "header";
	public static final String PAGER      = "pageselector";
	public static final String FOOTER     = "footer";
	public static final String UPDATE     = "updatesection";
	public static final String PROGRESS   = "progression";
        public static final String TABLENAME = "tablename";
	
	public static final String _START     = "_start";
	public static final String _END       = "_end";
	/**
	 * The label suffix is "_name", so the label tag of a field called "name" is {name_name}.
	 */
	public static final String _LABEL     = "_name";
	public static final String _VALUE     = "_value";
	public static final String _NOTES     = "_help";
	public static final String _TABLE     = "_table";
	public static final String _HEADER    = "_header";
	public static final String _LINES     = "_lines";
	public static final String _OPTIONS   = "_OPTIONS";
	
	public static final String DEFAULT                = "default";
	public static final String DEFAULT_FIELD_TAG               = "{defaultField}";
	/**
	 * Starts empty with room for 54000 characters; the content constructors replace it.
	 */
	StringBuilder template = new StringBuilder(54000);
	/**
	 * Built once when the class is loaded: a table line holding {default_name} and
	 * {default_value}, with no start or end markers.
	 */
	public static final String defaultLine = getDefaultTemplateField();
	public static String getDefaultTemplateField() {
            String line[] = new String[2];
            line[0] = getTagLabel(DEFAULT);
            line[1] = getTagValue(DEFAULT);
            return ElementContent.wrapTableLine(line);
	}
	/**
	 * Stays empty with the no-arg constructor, so addAnotherField then inserts only a newline
	 * before the placeholder.
	 */
	String defaultField = "";
	public String getTemplate() {
            return template.toString();
	}

	public TemplateParser() {}


        public TemplateParser(Template prototype)
        {
            isFileResponse = prototype.getIsFileResponse();
            responseType = prototype.getResponseType();
            filenameExtension = prototype.getFilenameExtension();
            template = new StringBuilder(prototype.getContent());
            initializeContent();
        }

	public TemplateParser(String content) {
            template=new StringBuilder(content);
            initializeContent();
	}

        private void initializeContent()
        {
            int defaultTagStart = template.indexOf(getTagStart(DEFAULT));
            int defaultTagEnd = template.indexOf(getTagEnd(DEFAULT));
            // Both positions must be greater than 0, so a tag at index 0 counts as absent, and the
            // first {default_end} is used.
            if (defaultTagStart>0 && defaultTagEnd>0) {
                // 13 is the length of the "{default_end}" tag
                defaultField = template.substring(defaultTagStart,defaultTagEnd + 13);
            } else {
                // Without a default block in the design, missing fields get the plain table line,
                // so they have no start, end or help tags.
                defaultField = defaultLine;
            }
        }
	
	/**
	 * Does nothing in this class.
	 */
	public void addError(String message) {
	}

	/**
	 * The default block is deleted before the placeholder is blanked. The live builder is
	 * returned, so later edits by the caller change this parser's template.
	 */
	public StringBuilder result() {
		deleteField(DEFAULT);
		fill(DEFAULT_FIELD_TAG,""); //delete defaultTag (place holder)
		return template;
	}

        public boolean doHtmlElements 	= true;
        /**
         * doCreateFields gates the appending in parseField; TemplateFactory turns this flag and
         * doHtmlElements off for file responses.
         */
        public boolean doCreateFields 	= true;
        public boolean doPageWrapping 	= false;

	public void parseField(Field field, boolean insertSpan) {
		parseField(field.FieldName, field.getDisplayName(), field.output, field.getHelpInformation(), insertSpan, field.PageID);
	}

	protected void parseField(String fieldName, String fieldDisplayName, String value, String help, boolean insertSpan, int pageId) {
		//if the field isn't there in the design add it at the end (defaultTag)
		if (doCreateFields && template.indexOf(getTagValue(fieldName))==-1) {
			addAnotherField(fieldName);
		}
		// Label, value and help each replace only their first tag, and a null becomes "N/A" in
		// fill; the wrapper markers are then removed.
		fill(getTagLabel(fieldName), fieldDisplayName);
		fill(getTagValue(fieldName), value);
		fill(getTagNotes(fieldName), help);
		removeWrapperTag(fieldName,pageId);
	}

	//takes the label as the fieldname
	public void parseValue(String fieldName, String fieldValue) {
		//if the field isn't there in the design add it at the end (defaultTag)
		if (template.indexOf(wrap(fieldName))==-1) {
			// Appends a bare {fieldName}, which fillWrapped fills at once.
			addAnotherValue(fieldName);
		}
		fillWrapped(fieldName, fieldValue);
	}

	//always adds a new line at the defaultTag placeholder
	public void parseMissing(String sectionName, String value) {
		// Always appends, even if the field already exists; parseField then finds
		// {sectionName_value} and does not append a second time. The label is a non-breaking
		// space.
		addAnotherField(sectionName);
		parseField(sectionName,"&nbsp;", value,"",false,0);
	}

	public void parseMissingOrFillTag(String sectionName, String value) {
		// As in parseValue, a match on the wrapped tag decides whether to fill or append.
		if (template.indexOf(wrap(sectionName))==-1) {
			// The check uses the bare {sectionName} tag, not {sectionName_value}, so a design
			// containing {total} is filled in place rather than given a new line.
			parseMissing(sectionName,value);
		} else {
			fillWrapped(sectionName, value);
		}
	}

	//Assumes the value is within it's own xml tags "<value>{valueTag}</value>
	//XML must have a tag for the value {value}
	public void parseXmlField(String fieldName, String fieldValue) {
		// No line is appended, so if the tag is absent the template is left unchanged.
		fillWrapped(fieldName, fieldValue);
	}

	/**
	* Parse a table structure
	*/
	public void parseTable(FieldCollection fields, String containingFieldName, String containingDisplayName, Command command, int pageId, boolean allowNewLines, boolean allowButtons, String tableHeader, String tableFooter) {
		// In this class the table is only removed, from {name_table_start} through
		// {name_table_end}.
		deleteField(containingFieldName + _TABLE);
	}

	/**
	 * Blanks only the markers and keeps the text between them.
	 */
	protected void removeWrapperTag(String fieldName, int pageId) {
		fill(getTagStart(fieldName), "");
		fill(getTagEnd(fieldName), "");
	}

	public StringBuilder getBlock(StringBuilder subtemplate, String tag) {
		String startTag = getTagStart(tag);
		String endTag = getTagEnd(tag);
		int startPos = subtemplate.indexOf(startTag);
		int endPos = subtemplate.indexOf(endTag);
		// Returns the text strictly between the markers: "x{a_start}BODY{a_end}" gives "BODY". A
		// marker at index 0 or a missing marker gives an empty builder.
		if (startPos>0 && endPos>0) {
			return new StringBuilder(subtemplate.substring(startPos + startTag.length(), endPos));
		} else {
			return new StringBuilder();
		}
	}	
	
	
	public void replaceBlock(StringBuilder template, String tag, StringBuilder content) {
		String startTag = getTagStart(tag);
		String endTag = getTagEnd(tag);
		int startPos = template.indexOf(startTag);
		int endPos = template.indexOf(endTag);
		if (startPos>0 && endPos>0) {
			// Replaces the markers as well as the text between them, in whatever builder is
			// passed, not only this parser's template.
			template.replace(startPos, endPos + endTag.length(), content.toString());
		}
	}

	protected void deleteBlock(StringBuilder template, String tag) {
		String startTag = getTagStart(tag);
		String endTag = getTagEnd(tag);
		int startPos = template.indexOf(startTag);
		int endPos = template.indexOf(endTag);
		if (startPos>0 && endPos>0) {
			// Deletes from the start marker through the end of the end marker, and does nothing if
			// either marker is missing or sits at index 0.
			template.delete(startPos, endPos + endTag.getBytes().length);
		}
	}


	public void fill(String tag, String replace) {
		fill(template,tag,replace);
	}

	public void fillWrapped(String tag, String replace) {
		fill(template,wrap(tag),replace);
	}

	protected StringBuilder fill(StringBuilder template, String tag, String replace) {
		if (replace==null) {
			// A null value becomes "N/A" instead of leaving the tag in place.
			replace = "N/A";
		}
		// Only the first occurrence is replaced; a missing tag leaves the template unchanged.
		int tagStart = template.indexOf(tag);
		if (tagStart != -1) {
			template.replace(tagStart,tagStart + tag.length(), replace);
		}
		return template;
	}

	/**
	 * Does nothing in this class.
	 */
	public void fillFinalize() {
	}

	public void insertHeaderCode(String x) {
		template.insert(0,x);
	}

	public void insertFooterCode(String x) {
		template.append(x);
	}

	protected void addAnotherField(String fieldName) {
		String newTags = defaultField;
		// For field "age", {default_value} becomes {age_value}, and the same happens for every
		// other default_ tag in the copied block.
		newTags = newTags.replaceAll(DEFAULT + "_",fieldName+"_");
		// The placeholder is put back after the new tags, so later additions follow in the order
		// they are made.
		fill(DEFAULT_FIELD_TAG,newTags + "\n" + DEFAULT_FIELD_TAG);
	}

	public void deleteField(String fieldName) {
		deleteBlock(template, fieldName);
	}

	protected void addAnotherValue(String fieldName) {
		String newTags = "{" + fieldName + "}";
		fill(DEFAULT_FIELD_TAG,newTags + "\n" + DEFAULT_FIELD_TAG);
	}
        
        public void deleteValue(String fieldName) {
		// Blanks the bare {fieldName} tag rather than removing a line.
		fillWrapped(fieldName, "");
	}

	/**
	 * For example, getTagStart("x") gives "{x_start}" and getTagNotes("x") gives "{x_help}".
	 */
	public static String getTagStart(String fieldName) {
		return wrap(fieldName + _START);
	}
	public static String getTagEnd(String fieldName) {
		return wrap(fieldName + _END);
	}
	public static String getTagLabel(String fieldName) {
		return wrap(fieldName + _LABEL);
	}
	public static String getTagValue(String fieldName) {
		return wrap(fieldName + _VALUE);
	}
	public static String getTagNotes(String fieldName) {
		return wrap(fieldName + _NOTES);
	}

	private static String wrap(String content) {
		return tokenStart + content + tokenEnd;
	}

	int pageSeperators = 0;
	String pageNames[] = new String[100];

}
