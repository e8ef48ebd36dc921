package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.html.ElementContent;

/**
 * Class description:
 * This class is used internally by the PageSelector class.
 */

public class PageSelectorItem
{
    /**
     * Members
     */
    int pageID;
    String pageName;
    /**
     * A section starts closed unless its name holds a '+'.
     */
    boolean isClosed = true;
    static final String jqClass = "class=\"ui-state-default ui-corner-top ui-state-hover\"";
    
    /**
     * Constructor.
     * A '+' in the page name marks the section as open; the '+' is stripped.
     */
    public PageSelectorItem(int pageID,String pageName)
    {
        this.pageID = pageID;
        this.pageName = pageName;
        
        // Every '+' is removed, not just one. For example "Notes+" becomes "Notes" with isClosed
        // false.
        if (this.pageName.contains("+") )
        {
        	this.pageName = this.pageName.replace("+","");
        	isClosed = false;
        }
    }

    /**
     * Returns a HTML string of this element.
     * @return a HTML string
     */
    public String getPageElement()
    {
        return ElementContent.wrapPageSelectorElement(pageID,pageName);
    }

    public String getPageElementI18N(int LanguageID)
    {
        return ElementContent.wrapPageSelectorElement(pageID,getPageNameI18N(LanguageID));
    }

    public String getListElement()
    {
    	
        // The PAGE_<id> anchor is the same name that getSectionElement passes to addSection.
        return "<li " + jqClass + "><a href='#PAGE_" + pageID + "'>" + pageName + "</a></li>\n";
    }

    public String getListElementI18N(int LanguageID)
    {
	
        return "<li " + jqClass + "><a href='#PAGE_" + pageID + "'>" + getPageNameI18N(LanguageID) + "</a></li>\n";
    }
    
    public String getSectionElement()
    {
        // The name is placed inside single quotes unchanged. isClosed is printed as the JavaScript
        // literal true or false.
        return "addSection('PAGE_" + pageID + "','" + pageName  +"'," + isClosed + ");\n";
    }

    public String getSectionElementI18N(int LanguageID)
    {
        return "addSection('PAGE_" + pageID + "','" + getPageNameI18N(LanguageID)  +"'," + isClosed + ");\n";
    }

    public String getPageNameI18N(int LanguageID)
    {
        // The title is looked up only by page ID, and the stored pageName is ignored.
        return Translator.getPageTitle(pageID,LanguageID);
    }

}
