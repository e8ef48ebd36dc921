/*
 * Holds a report type's id, short name and full header, and builds its selector and export links
 * through ReportHelper.
 */
package dk.p2e.blanket.solution.allocation;

public class TypeHandlerReportObject {
	
	public TypeHandlerReportObject(int id, String name,String nameFull) {
		this.id=id;
		this.name=name;
		this.nameFull=nameFull;
	}
	
	int id;
	String name;
	String nameFull;
	
	public String getSelector() {
		return ReportHelper.getReportSelectorElement(id,name);
	}
	public String getSelectorExport() {
		return ReportHelper.getReportSelectorElementExport(id," xl");
	}
}
