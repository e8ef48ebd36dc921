package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class description:
 * This class contains all the stuff you need to do
 * to make a PageSelector function properly.
 *
 * About special Pages
 * ===================
 * Some pages are system pages. They will always be there.
 * <UL>
 * <LI>PageID 999999 is the update-page used when adding new records.
 * <LI>PageID -1 is a special case for showing all data.
 * </UL>
 */

public class PageSelector
{
    /**
     * The list of pagelements
     */
    Vector pageElements = new Vector();

    /**
     * Indicates wether to render the pageselector or not.
     */
    boolean isActive = true;


    /**
     * Constants - Systempages
     */
    public final static int SYSTEMPAGE = 999999;


    /**
     * Constructor.
     * Loads the list of pages for this SagsNr from the database.
     */
    public PageSelector(int SagID,Connection conn)
    {
        // Reads the pages for SagID in SortOrder. On an SQLException the pages read so far are
        // kept and the selector stays active.
        ResultSet rs = null;

        try
            {
            //Find pages
            String sql = "SELECT PageID, PageTitle " +
                         "FROM " + DbNames.FORMPAGE + " " +
                         "WHERE SagID="+SagID + " " +
                         "ORDER BY SortOrder";
            Systemout.printsql(sql);
            rs = conn.createStatement().executeQuery(sql);
            if (rs == null)
            {
                isActive = false;
            }

            //Generate pages
            while (rs.next())
            {
                //Get values from result
                PageSelectorItem item = new PageSelectorItem(
                                                                        Parser.getInteger(rs.getString(1)),
                                                                        rs.getString(2)
                                                                        );

                // The list keeps the query's SortOrder, which is the order every renderer uses.
                pageElements.add(item);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Only the result set is closed here. The connection belongs to the caller and stays
            // open.
            DbClose.close(rs);
        }
    }


    /**
     * Commands the PageSelector to render the HTML content.
     * @return an HTML string containing the pageselector.
     */
    public String renderPageSelector(Command command, boolean doJQueryTabs)
    {
        // The tabs form has no show-all entry and no hidden page field. The plain form has both.
        if (doJQueryTabs)
        {
            return renderPageSelectorJQueryTabs(command);
        }
        else
        {
            String page = "";
            PageSelectorItem p;
            Enumeration en;
            Language l = command.language;

            if (isActive)
            {
                //NOTICE that we render the ShowAll-button from the language here,
                //because it has to be language aware.
                en = pageElements.elements();
                // The show-all page is always first. Its PageID is -1, and it is never stored in
                // pageElements.
                p = new PageSelectorItem(-1,l.PageSelectorShowall);
                page = page + p.getPageElement();
                while(en.hasMoreElements())
                {
                    p = (PageSelectorItem)en.nextElement();
                    // With I18N the title comes from the translator by page ID, not from the
                    // stored PageTitle.
                    if (command.useI18N == true)
                    {
                        page = page + p.getPageElementI18N(command.getLanguageID());
                    }
                    else
                    {
                        page = page + p.getPageElement();
                    }
                }

                //We must also have a dynamic pageitem for update
                p = new PageSelectorItem(SYSTEMPAGE,l.PageSelectorUpdate);
                // The update page (SYSTEMPAGE) is always last, after the stored pages.
                page = page + p.getPageElement();

                //We also need a hidden field to store the value this page is on
                page = page + ElementInput.htmlHidden(HttpNames.STATE_PAGE,"");
                page = ElementContent.wrapPageSelector(page);
            }

            // When the selector is inactive, this is an empty string.
            return page;
        }
    }

    /**
     * Each stored page becomes a tab pointing at the anchor PAGE_<id>, and the update page is the
     * last tab. When inactive it returns an empty string.
     */
    public String renderPageSelectorJQueryTabs(Command command)
    {
        PageSelectorItem p;
        Enumeration en;
        Language l = command.language;


        if (isActive)
	    {
            StringBuilder s = new StringBuilder("");
            s.append("<ul class='ui-tabs-nav ui-helper-reset ui-helper-clearfix ui-widget-header ui-corner-all'>\n");
            p = null;
            en = pageElements.elements();
            while(en.hasMoreElements())
            {
                p = (PageSelectorItem)en.nextElement();
                if (command.useI18N == true)
                {
                    s.append( p.getListElementI18N(command.getLanguageID()) );
                }
                else
                {
                    s.append( p.getListElement() );
                }

            }

            //We must also have a dynamic pageitem for update
            p = new PageSelectorItem(SYSTEMPAGE,l.PageSelectorUpdate);
            s.append(p.getListElement());

            s.append("</ul>\n");

            return s.toString();
	    }
        else
        {
		return "";
        }
    }


    /**
     * Emits one addSection call per stored page, wrapped to run when the document is ready. Unlike
     * the other renderers, it adds no show-all or update entry.
     */
    public String renderPageSelectorSections(Command command)
    {
        PageSelectorItem p;
        Enumeration en;
        Language l = command.language;

        if (isActive)
        {
            StringBuilder s = new StringBuilder("");
            p = null;
            en = pageElements.elements();
            while(en.hasMoreElements())
            {
                p = (PageSelectorItem)en.nextElement();
                if (command.useI18N == true)
                {
                    s.append(p.getSectionElementI18N(command.getLanguageID()));
                }
                else
                {
                    s.append(p.getSectionElement());
                }

            }
            return ScriptElements.javaScriptInlineOnReady(s.toString() );
        }
        else
        {
		return "";
        }
    }




    /**
     * Returns the number of elements in this pageselector
     * @return an int with the amount of elements.
     */
    public int length()
    {
        // Counts only the stored pages. The show-all and update pages are not included.
        return pageElements.size();
    }

    /**
     * Returns the name of a page from a given ID
     * @param  pageID the id of the page to find
	 * @return a string containing the name of the page.
	 *          if there is no matching page it will be an empty string
     */
    public String getPageName(int pageID,Command command)
    {
        // The first page with a matching ID wins. IDs -1 and SYSTEMPAGE are never in the list, so
        // for them this returns an empty string.
        for (int i=0; i<pageElements.size(); i++)
        {
            PageSelectorItem item = (PageSelectorItem)pageElements.get(i);
	 		if (item.pageID == pageID)
	 		{
	 		    if (command.useI18N == true)
                    {
                    return item.getPageNameI18N(command.getLanguageID());
                    }
                else
                    return item.pageName;
            }

        }
        return "";
    }

}
