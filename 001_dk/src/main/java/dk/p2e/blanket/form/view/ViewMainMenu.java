/*
 * Renders the main menu page: the menu bar, optional news, then a table with one row per form the
 * user may see. That table can be split into sections and can carry create links, saved view links
 * and recent-item links. Policy flags decide which parts and columns appear. The protected wrap
 * and section methods produce the table markup, so a subclass changes the layout by overriding
 * them while showList keeps the row logic. lastSection and sagViews are filled during showList and
 * read across its rows.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.NewsHandler;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class ViewMainMenu {

	/**
	 * lists all forms available to the current user, optionally grouped by section
	 *
	 * @param c system command
	 * @param s system user and security settings
	 */
	public StringBuilder showList(Command c, Security s) {
		return showList(c, s, false);
	}

	/**
	 * Output is built in this order: menu, news, content start, form table, content end, online
	 * count, scripts. On an SQLException the event is logged and a short error text replaces the
	 * whole page, dropping anything already built.
	 */
	public StringBuilder showList(Command c, Security s, boolean showHidden) {
		Connection conn = c.getConnection();
		ResultSet rs = null;
		StringBuilder output = new StringBuilder(20000);
		StringBuilder select = new StringBuilder();

		try {
			//menu
			output.append(MenuBuilder.getMainMenu(c, s)).append("\n");

			if (Policy.doInformationInMasterMenu) {
				output.append(NewsHandler.getNews(s, conn).render(c)).append("\n");
			}

			//open content before loop

			output.append(ElementContent.getContentStart());


			if (Policy.doViewListInMasterMenu) {
				// Must run before the row loop, because getLinkListItem reads the views stored
				// here.
				retrieveUserViewList(s.getUserID(), conn, c.style.MainMenuViewBullet);
			}

			String sql = getSqlQuery(s, showHidden);

			rs = conn.createStatement().executeQuery(sql);

			if (!Policy.doMainMenuSections) {
				// Without sections, a single header row spanning 4 columns heads the table.
				select.append(ElementContent.wrapTableHeaderRow(c.language.SolutionOverviewHeader, 4));
			}

			while (rs.next()) {

				//optional section header row (only at first cell in new section)
				if (Policy.doMainMenuSections) {
					// Rows come sorted by section, so getSectionContent emits a header and opens a
					// new body only when the name changes. A null section is grouped under a fixed
					// label.
					String sectionName = rs.getString("Section");
					if (sectionName == null) {
						sectionName = "Solution without sections";
					}
					select.append(getSectionContent(sectionName));
				}

				int SagID = rs.getInt("SagID");
				Definition definition = c.getDefinition(SagID);

				String SagName = definition.getDisplayName(c.getLanguageID());
				String Description = definition.getDescription(c.getLanguageID());

				String SagLink = ElementCommand.getListLink(SagName, SagID, Description);


				String AddNewLink = "";
				if (definition.DOCREATELINK && s.createSolutions.allow(SagID)) {
					AddNewLink = ElementCommand.getCreateLinkMany(c, SagID) + " ";
				}

				// Main menu descriptions are optional
				String description = (Policy.doMainMenuDescription ? ElementContent.MASTER_DESCRIPTION_start + Description + ElementContent.MASTER_DESCRIPTION_end : "");

				String views = "", views1;
				// Only the value in views1 reaches the cell, and only normal users get view links.
				if (Policy.doViewListInMasterMenu && s.isNormalUser()) {
					views1 = views = getLinkListItem(SagID);
				} else {
					views1 = "";
				}

				String recentItems = "";
				if (Policy.doMainMenuRecentItems && !s.bookmarks.isEmpty()) {
					recentItems = s.bookmarks.getLinkList(SagID);
				}

				StringBuilder line = new StringBuilder();
				// Column order is create link, then form link with description and views, then
				// recent items. The first and last columns appear only when their policy flags are
				// on, matching the colspan counted in getSectionContent.
				if (Policy.doMainMenuCreateItems) {
					line.append(wrapTableInnerCell(AddNewLink));
				}
				line.append(wrapTableInnerCell(SagLink + description + views1));

				if (Policy.doMainMenuRecentItems) {
					line.append(wrapTableInnerCell(recentItems));
				}

				String rowName = StyleNames.TABLE_MASTER + "_" + definition.FORMSYSTEMNAME;
				select.append(wrapTableInnerRow(rowName, line));
			}
			select.append(getSectionContentEnd());

			output.append(wrapTableMasterTable(select.toString()));

			//close content
			output.append(ElementContent.getContentEnd());

			if (Policy.userOnlineList && Policy.userOnlineListDisplayCount) {

				output.append(ElementContent.USERS_ONLINE_start);
				output.append(UserOnlineList.countUsersOnline()).append(" ").append(c.language.UsersOnline);
				output.append(ElementContent.USERS_ONLINE_end);
			}
			// Set before jsImports so the generated imports include the draggable-item script.
			c.requireScriptDragableItem = true;
			output.append(ScriptElements.jsImports(c));
		} catch (SQLException ex) {
			EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_CRITICAL, "Error rendering main list", null, ex);
			ex.printStackTrace();
			return new StringBuilder("ERROR ON PAGE ...");
		} finally {
			DbClose.close(rs);
		}
		return output;
	}

	protected String wrapTableMasterTable(String content) {
		return ElementContent.wrapTable(content, StyleNames.TABLE_MASTER);
	}

	protected String wrapTableSectionHeader(String section, int colspan) {
		return ElementContent.wrapTableHeaderRow(section, colspan);
	}

	protected String getSectionContentStart(String sectionName) {
		return "\n<tbody id=\"" + getSectionId(sectionName) + "\">\n";
	}

	protected String getSectionContentEnd() {
		return "\n</tbody>\n";
	}

	protected String wrapTableInnerRow(String rowName, StringBuilder line) {
		return ElementContent.wrapTableMasterRow(rowName, line);
	}

	protected String wrapTableInnerCell(String content) {
		return ElementContent.wrapTableMasterCell(content);
	}

	/**
	 * Every character outside A-Z, a-z and 0-9 becomes an underscore, so "Sales & HR" gives
	 * "section_Sales___HR". The catch covers a null name, where replaceAll throws.
	 */
	protected String getSectionId(String sectionName) {
		try {
			return "section_" + sectionName.replaceAll("[^A-Za-z0-9]", "_");
		} catch (Exception e) {
			return "section_UNKNOWN";
		}
	}

	/**
	 * Text is appended straight after the SQL from Security, so that SQL must end in a condition
	 * that accepts further AND terms. Only forms with StateID above 2 are listed. With sections
	 * on, the query sorts by section first so each section's forms arrive together.
	 */
	protected String getSqlQuery(Security s, boolean showHidden) {
		String hiddenFilter = showHidden ? "" : " AND " + DbNames.FORM + ".DoOverviewHidden=0";
		return Policy.doMainMenuSections
				? s.getAllowedFormsSectionSQL() + hiddenFilter + " AND StateID > 2 ORDER BY section.SortOrder, section.SectionID, form.SortOrder, SagNavn"
				: s.getAllowedFormsSQL() + hiddenFilter + " AND StateID > 2 ORDER BY form.SortOrder, SagNavn";
	}
	String lastSection = "";

	/**
	 * colspan is 1 plus one each for the recent-items and create columns, so 3 when both are on.
	 * On a new name it closes the previous body, unless lastSection is still empty at the first
	 * section, then emits a header and opens a new body.
	 */
	protected String getSectionContent(String sectionName) {

		if (Policy.doMainMenuSections) {

			int colspan = 1;
			if (Policy.doMainMenuRecentItems) {
				colspan++;
			}
			if (Policy.doMainMenuCreateItems) {
				colspan++;
			}

			if (!lastSection.equals(sectionName)) {
				String endLastSection = lastSection.isEmpty() ? "" : getSectionContentEnd();
				lastSection = sectionName;
				return endLastSection + wrapTableSectionHeader(sectionName, colspan) + getSectionContentStart(sectionName);
			}

		}
		return "";
	}
	// This is for the user defined list view ...
	boolean doUserViews = true;
	/**
	 * Returns the user's own views plus all shared ones, ordered by SagID so each form's rows
	 * arrive together.
	 */
	String selectView = "SELECT * FROM userview WHERE UserID=? OR Shared=1 ORDER BY SagID, Shared";
	Hashtable sagViews = new Hashtable();

	/**
	 * Starts a new link builder whenever SagID differs from the previous row, then appends each
	 * view link to the builder for its SagID. When renderLinksCompliant is on, ampersands in the
	 * URL are escaped first. Any error stops the loop without a message and keeps what was
	 * gathered.
	 */
	protected void retrieveUserViewList(int UserID, Connection conn, String bullet) {
		ResultSet rs = null;
		try {
			PreparedStatement psView = conn.prepareStatement(selectView);
			psView.setInt(1, UserID);

			rs = psView.executeQuery();
			// Prepare data for handling optimized link list

			int lastSagID = 0;
			while (rs.next()) {
				int SagID = rs.getInt("SagID");
				if (lastSagID != SagID) {
					sagViews.put(new Integer(SagID), new StringBuilder());
				}
				StringBuilder linkList = (StringBuilder) sagViews.get(SagID);
				
				String url = rs.getString("ViewLink");

				if (Policy.renderLinksCompliant) {
					url = url.replace("&", "&amp;");
				}
				
				String link = ElementContent.wrapTableMasterLinkItem(url, rs.getString("ViewTitle"), bullet);
				linkList.append(link);
				lastSagID = SagID;
			}
		} catch (Exception e) {
			// We dont really care about the error here
			return;
		} finally {
			DbClose.close(rs);
		}
	}

	protected String getLinkListItem(int SagID) {
		StringBuilder st = (StringBuilder) sagViews.get(SagID);
		if (st != null) {
			return ElementContent.wrapTableMasterLinkList(st.toString());
		}
		return "";
	}
}
