/*
 * Runs administrator rebuild tasks on the live database: regenerating the OLAP cube definitions,
 * the views derived from the entity structure, the base-schema metadata and the language data.
 * Each task uses its own connection, closed in finally. Errors are printed as stack traces and the
 * methods still return their builders.
 */
package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.changes.DbViewHandler;
import dk.p2e.blanket.database.changes.ScriptInterface;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.olap.OlapBuilderMeta;
import dk.p2e.util.DbClose;

import java.sql.Connection;

import org.apache.commons.lang.StringEscapeUtils;

public class Rebuild {

	/*
	 * Creates the Cube Definition file that enables the OLAP system
	 *  and prints its contents as escaped HTML
	 */
	public static StringBuilder rebuildCubes() {
		Connection conn = null;
		StringBuilder details = new StringBuilder();
		// Added before the try, so the 1x1 iframe loading olapclear.jsp is in the output even if
		// the rebuild fails.
		details.append("<iframe src='olapclear.jsp' style='border: 0px;' width='1' height='1'></iframe>");
		try {
			conn = DbConnection.getConnectionLive();
			String schema = OlapBuilderMeta.ensureAllCubes(conn).toString();
			// The schema is escaped first, then newlines and tabs are turned into markup, so the
			// XML shows as text with its layout kept; each tab becomes three non-breaking spaces.
			schema = StringEscapeUtils.escapeHtml(schema);
			schema = schema.replace("\n","<br/>\n");
			schema = schema.replace("\t","&nbsp;&nbsp;&nbsp;");
			details.append("<hr>\n");
			details.append("Contents of tsCubeDefinitions.xml\n");
			details.append("<hr>\n");
			details.append(schema);
			details.append("<hr>\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		return details;
	}
	
	/*
	 * Rebuild all views generated based on
	 *  Entity data structure
	 */
	public static StringBuilder rebuildViews() {
		Connection conn = null;
		StringBuilder details = new StringBuilder();
		try {
			conn = DbConnection.getConnectionLive();
			DbViewHandler.updateDatabase(conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		// Nothing is appended, so the result is always empty.
		return details;
	}
	
	/*
	 * Updates the metadata of the base schema
	 */
	public static StringBuilder rebuildBaseData() {
		
		StringBuilder details = new StringBuilder();
		details.append("Schema = "+Policy.dbNameBase);
		
		Connection conn = null;
		String liveDatabase = null;
		try {
			conn = DbConnection.getConnectionLive();
			// The current catalog is remembered before the update so the finally block can switch
			// back to it.
			liveDatabase = conn.getCatalog();
			ScriptInterface.updateMetadata(conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the script's USE statement would leave the pooled connection in the base schema
			try { if (liveDatabase != null) conn.setCatalog(liveDatabase); } catch (Exception e) { }
			DbClose.close(conn);
		}
		
		return details;
	}
	
	public static StringBuilder rebuildLanguages() {
		Connection liveDb = null;
		try {
			liveDb = DbConnection.getConnectionLive();
			// Caches are cleared before the language rows are overwritten.
			ServerInstance.clearCacheAll();
			ScriptInterface.overwriteLanguages(liveDb);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(liveDb);
		}
		// This message is returned whether or not the overwrite threw.
		return new StringBuilder("Language settings overwritten and cache reset");
	}
	
	
}
