package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

/**
 * URL field.
 * Values starting with "www." get "http://" added when entered.
 */
public class FieldTextURL extends FieldText
{
	public FieldTextURL()
	{
		this.validator.setExpression("^(ftp|https?\\:\\/\\/)?((([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])|[a-z0-9\u00e6\u00f8\u00e5](([_\\.\\-]?[a-z0-9\u00e6\u00f8\u00e5]+)*)[\\.](dk|com|net|org|info|name|biz|pro|edu|coop|jobs|mobi|cat|museum|travel|aero|int|gov|mil|[a-z]{2}))(([\\/]{1}[a-z0-9\\~]*)*)$");
		this.guiStandardContentWidth = 80;
	}

	public String renderItemShow() {
		if(this.FieldValue==null) return "";
		// Embedding needs item mode, no export and a found v= reference; otherwise the plain link
		// is rendered.
		if(this.FieldValue.contains("youtube") && c.itemMode && !c.flagExport) {
			String ref = getYoutubeReference(this.FieldValue);
			if(ref!=null) return "<iframe width='560' height='349' src='http://www.youtube.com/embed/"+ref+"' frameborder='0' allowfullscreen></iframe>";
		}
		return ElementContent.getFieldLinkUrl(this.FieldValue);
	}

	public String renderItemEdit() {
		this.isInputGroup=true;
		return ElementInput.htmlInputEnhanced(ElementInput.INPUT_TYPE_URL,this.getFieldName(),this.FieldValue,this.guiStandardContentWidth,true)+ElementContent.getFieldLinkUrlTest(this.getFieldName(),c.style);
	}

	public String renderItemSearchField(int i)
	{
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i,"");
	}
	
	/**
	* Special method to elevated the automatic input of correct data.
	*/
	public String translateInputValue(String newValue)
	{
		if(newValue.startsWith("www.")) newValue = "http://"+newValue;
		return super.translateInputValue(newValue);
	}
	
	public static String getYoutubeReference(String url) {
		// Example: http://www.youtube.com/watch?v=QeWBS0JBNzQ&feature=topvideos_music
		// Extract: QeWBS0JBNzQ
		int aPos = url.indexOf("v=");
		// A "v=" at index 0 counts as absent; otherwise the reference runs from just after the
		// first "v=" up to the next "&" or the end of the string.
		if(aPos>0) {
			int zPos = url.indexOf("&",aPos);
			if(zPos==-1) zPos = url.length();
			return url.substring(aPos+2,zPos);
		} else {
			return null;
		}
	}
	
	/**
	 * Prints the reference extracted from a URL with and without a trailing parameter.
	 */
	public static void main(String[] args) {
		System.out.println(getYoutubeReference("http://www.youtube.com/watch?v=QeWBS0JBNzQ&feature=topvideos_music"));
		System.out.println(getYoutubeReference("http://www.youtube.com/watch?v=QeWBS0JBNzQ"));
	}
}
