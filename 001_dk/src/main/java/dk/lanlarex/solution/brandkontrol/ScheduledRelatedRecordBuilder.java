/*
 * Creates a new task instance for each active template record that currently has no instance in
 * the unsolved status. The new instance's deadline is the latest existing instance deadline plus
 * the template's frequency in days, or the template's first date if there is no such deadline.
 * getConfigurations turns configuration values into table-qualified column names, which both the
 * SQL builder and getPName use. executeInner needs c and s to be set, either through the
 * two-argument constructor or by execute. recordsCreated and lastSql hold the outcome that callers
 * read afterwards.
 */
package dk.lanlarex.solution.brandkontrol;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.services.Service;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.time.DateFormatUtils;

public class ScheduledRelatedRecordBuilder extends Service {
	
	public ScheduledRelatedRecordBuilder() {}
	
	public ScheduledRelatedRecordBuilder(Command c, Security s) {
		this.c = c; 
		this.s = s;
	}
	
	String TemplateSolution;
	String TemplateFieldDataID;
	String TemplateFieldStatusID;
	String TemplateFieldDateFirst;
	String TemplateFieldFrequency;
	String TemplateFieldResponsible;
	String TemplateFieldReferenceParent;
	
	int InstanceSolutionSagID;
	String InstanceSolution;
	String InstanceFieldDataID;
	String InstanceFieldStatusID;
	String InstanceFieldDatetime;
	String InstanceFieldResponsible;
	String InstanceFieldReferenceParent;
	String InstanceFieldReferenceTemplate;
	/**
	 * getConfigurations replaces this 0 with the configured value, which defaults to 22.
	 */
	int InstanceUnsolvedStatusID = 0; // Status that marks task as to do
	
	Command c;
	Security s;
	
	/**
	 * Each column is stored as "table.column", so the SQL can use it directly and getPName can cut
	 * the table off later; with the defaults, TemplateFieldFrequency becomes
	 * "data_brtasktemplate.FREKVENS".
	 */
	private void getConfigurations(Command c) {
		TemplateSolution = c.getSystemConfigurationValue("TemplateSolution", "data_brtasktemplate");
		TemplateFieldDataID = TemplateSolution + ".DataID";
		TemplateFieldStatusID = TemplateSolution + ".StatusID";
		TemplateFieldDateFirst = TemplateSolution + "." + c.getSystemConfigurationValue("TemplateFieldDateFirst", "SIDSTEDATO");
		TemplateFieldFrequency = TemplateSolution + "." + c.getSystemConfigurationValue("TemplateFieldFrequency", "FREKVENS");
		TemplateFieldResponsible = TemplateSolution + "." + c.getSystemConfigurationValue("TemplateFieldResponsible", "ANSVARLIG");
		TemplateFieldReferenceParent = TemplateSolution + "." + c.getSystemConfigurationValue("TemplateFieldReferenceParent", "ANLG");
		
		InstanceSolutionSagID = Parser.getInteger( c.getSystemConfigurationValue("InstanceSagID", "6") );
		InstanceSolution = c.getSystemConfigurationValue("InstanceSolution", "data_brtaskinstance");
		InstanceFieldDataID = InstanceSolution + ".DataID";
		InstanceFieldStatusID = InstanceSolution + ".StatusID";
		InstanceFieldDatetime = InstanceSolution + "." + c.getSystemConfigurationValue("InstanceFieldDatetime", "DEADLINE");
		InstanceFieldResponsible = InstanceSolution + "." + c.getSystemConfigurationValue("InstanceFieldResponsible", "ANSVARLIG");
		InstanceFieldReferenceParent = InstanceSolution + "." + c.getSystemConfigurationValue("InstanceFieldReferenceParent", "ANLG");
		InstanceFieldReferenceTemplate = InstanceSolution + "." + c.getSystemConfigurationValue("InstanceFieldReferenceTemplate", "KONTROLPUNKT");
		InstanceUnsolvedStatusID = Parser.getInteger(c.getSystemConfigurationValue("InstanceUnsolvedStatusID", "22"));
	}
	
	public void execute() {
		// The scheduled entry point replaces any command and user given to the constructor with
		// its own default command and the service user.
		c = CommandFactory.getDefaultCommand(true);
		s = SecurityFactory.getServiceUser();
		
		try {
			executeInner();
		} catch (Exception e) {
			e.printStackTrace();
			// The message is set only if some records were created before the failure; otherwise
			// the exception is only printed.
			if (recordsCreated > 0) {
				message = "Error occured after " + recordsCreated + " creations (" + e.getMessage() + ")";
			}
			return;
		} finally {
			// Runs on both success and failure, so the connection of the default command is always
			// released here.
			c.closeConnection();
		}

		
	}
	
	/**
	 * This method does not close the connection; the caller that owns c does that.
	 */
	public void executeInner() throws Exception {
		getConfigurations(c);
		createInstancesAndUpdateTemplate();
	}

	/**
	 * Never reset by executeInner, so repeated runs on one instance add up.
	 */
	public int recordsCreated = 0;
	/**
	 * Set before the query runs, so it still holds the template select if executing it throws.
	 */
	public String lastSql = "";
	
	private void createInstancesAndUpdateTemplate() throws Exception {
		ResultSet rs = null;
		try {
			// Select active templates, and count the current number of uncompleted instances
			lastSql = getTemplateSelectSQL();
			rs = c.getConnection().createStatement().executeQuery(lastSql);
			while(rs.next()) {
				// Only templates without an open instance get a new one, so each template row
				// yields at most one creation per run.
				if (rs.getInt("CountUncompleted") == 0) {
					int		templateRecordID = rs.getInt(TemplateFieldDataID);
					int		parentRecordID = rs.getInt(TemplateFieldReferenceParent);
					int		responsibleUserID = rs.getInt(TemplateFieldResponsible);
					
					// NextDate = MAX(<instance>.DATETIME) + frequency, otherwise <template>.FirstDate
					Date nextDate = rs.getDate("NextDate");
					if (nextDate == null) {
						nextDate = rs.getDate("FirstDate");
					}
					
					// If both dates are null, the template is skipped without any message.
					if (nextDate != null) {
						// NOTE: We should verify that parentID is still active and exists here
						// This could happen if record is deleted and thus NULL will be inserted in field
						// If a new record is created later it may be impossible to find the error
						if (createInstanceFromTemplate(responsibleUserID, templateRecordID, parentRecordID, nextDate)) {
							// Counts only inserts that insertData reports as successful.
							recordsCreated++;
						}
					}
				}
			}
	
		} catch (Exception e) {
			// Rethrown so that execute or the page codeunit sees the failure; the finally block
			// still closes the result set.
			throw e;
		} finally {
			DbClose.close(rs);
		}
	}

	/**
	 * Selects the active templates.
	 * 
	 * Results contain: <template>.DataID, the parent and responsible fields, FirstDate, NextDate and CountUncompleted
	 * 
	 * NextDate is NULL if the template has no instances yet
	 * 
	 * @return the select statement
	 */
	private String getTemplateSelectSQL() {
		// Uses DATE_ADD and INTERVAL syntax. Both subqueries correlate on the outer template's
		// DataID, and CountUncompleted counts the instances whose status equals
		// InstanceUnsolvedStatusID.
		StringBuilder sql = new StringBuilder("");
		// Next cycle date = MAX(<instance>.DATETIME) + days(<template>.FREKVENS)
		// Instances are linked to the template by <instance>.KONTROLPUNKT -> <template>.DataID
		// Passive templates are skipped
		
		sql
		// Select template
		.append("SELECT ").append(TemplateFieldDataID).append(",").append(TemplateFieldReferenceParent).append(",").append(TemplateFieldResponsible).append(",")
		.append(TemplateFieldDateFirst).append(" AS FirstDate,")
		// Select next cycle date
		.append("DATE_ADD(")
		.append( "(").append("SELECT MAX(").append(InstanceFieldDatetime).append(") ")
		.append(" FROM ").append(InstanceSolution).append(" JOIN formstatus AS instance_status ON ").append(InstanceFieldStatusID).append(" = instance_status.StatusID").append(" WHERE ").append(InstanceFieldReferenceTemplate).append("=").append(TemplateFieldDataID).append(" AND template_status.IsActive=1").append(")")
		.append(", INTERVAL ").append(TemplateFieldFrequency).append(" DAY) AS NextDate").append(",")
		// Select current uncompleted record count
		.append("(").append("SELECT COUNT(*) ").append(" FROM ").append(InstanceSolution).append(" WHERE ").append(InstanceFieldReferenceTemplate).append("=").append(TemplateFieldDataID).append(" AND ").append(InstanceFieldStatusID).append("=").append(InstanceUnsolvedStatusID).append(")").append(" AS CountUncompleted")
		// End of columns, from declaration and join to the template status
		.append(" FROM ").append(TemplateSolution).append(" JOIN formstatus AS template_status ON ").append(TemplateFieldStatusID).append(" = template_status.StatusID")
		// Conditions
		.append(" WHERE template_status.IsActive=1");


		return sql.toString();		
	}
	
	private boolean createInstanceFromTemplate(int TemplateResponsible, int TemplateDataID, int ParentDataID, Date nextDate) {
		Hashtable parameters = new Hashtable();
		parameters.put(getPName(InstanceFieldReferenceTemplate), "" + TemplateDataID);
		parameters.put(getPName(InstanceFieldReferenceParent), "" + ParentDataID);
		parameters.put(getPName(InstanceFieldResponsible), "" + TemplateResponsible);
		parameters.put(getPName(InstanceFieldDatetime), getDbDate(nextDate));
		// Changes the shared command c, so every later instance is also built from this form ID
		// and table.
		c.SagID = InstanceSolutionSagID;
		c.tablename = InstanceSolution;
		// The new-item command is derived from c after the form ID and table are set, which is why
		// the two assignments above must come first.
		Command cItem = CommandFactory.getNewCommand(c);
		FormViewSingleDatasave handler = new FormViewSingleDatasave();
		return handler.insertData(cItem, s, parameters);
	}
	
	/**
	 * Turns "data_brtaskinstance.DEADLINE" into DATA_PREFIX plus "DEADLINE", the key form that
	 * insertData expects in the parameter table.
	 */
	private String getPName(String fullNameDb) {
		return HttpNames.DATA_PREFIX + fullNameDb.split("\\.")[1];
	}
	
	DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
	
	private String getDbDate(Date d) {
		// Falls back to the current date, although createInstancesAndUpdateTemplate only passes a
		// date after checking that it is not null.
		if (d == null) {
			d = new Date();
		}
		return DateFormatUtils.format(d, "yyyy-MM-dd");
	}
}
