package dk.lanlarex.solution.contracts;

/**
 * One subreport tab: DOM id, visible label and an SQL condition joined to the shared WHERE clause.
 */
public class reportType {
	String name;
	String title;
	String filter;
	
	public reportType(String name, String title, String filter) {
		super();
		this.name = name;
		this.title = title;
		this.filter = filter;
	}
	
	public String getName(){ return name; }
	/**
	 * The link id is "link_" plus the name; the page script relies on this to mark the tab as
	 * selected.
	 */
	public String getTitle(){ return "<a href='' id='link_"+getName()+"' class='' onclick=\"javascript:" + getJavaScript() + "\">" + title + "</a>"; }
	/**
	 * Returns the filter with a leading AND, so the filter must be a valid SQL condition by
	 * itself.
	 */
	public String getFilter(){ return " AND " + filter; }

	private String getJavaScript() {
		// Tabstyle choose one and only show the one. Then remove class selections and add class selection to this one.
		return "hideAllSubReports(); document.getElementById('"+getName()+"').style.display='block'; document.getElementById('link_"+getName()+"').className='subreportSelected'; return false;";
		
	}
	
}
