/*
 * Looks up a solution's definition by its ID and runs a full-text search for it. When there are
 * hits, it keeps only the records the user may see and renders them as a JSON-style array of
 * strings. On any exception it prints the stack trace and returns a one-element error array
 * instead of throwing.
 */
package dk.lanlarex.lucene.search;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;

import java.sql.Connection;

public class Search {

	public static String getSearchResults(int SagID, String query, Security user, Connection conn) {
		try {
			ApplicationCache cache = ServerRessources.getCache(true);
			Definition solution = cache.getDefinition(SagID, conn);
			String solutionName = solution.FORMSYSTEMNAME;
			SearchHandler sh = new SearchHandler(Policy.applicationName.toLowerCase());
			SearchResult sr = sh.doSearch(solutionName, query);
			// With no hits the database filter is skipped, so securityFilterResults is only
			// reached with at least one DataID.
			if (sr.records.isEmpty()) {
				return sr.renderScriptList();
			}
			sh.securityFilterResults(solutionName, sr, user, conn);
			return sr.renderScriptList();
		} catch (Exception e) {
			e.printStackTrace();
			return "[\"Error looking up values\"]";
		}
	}
	
	public static void main(String[] args) {
		// Runs one search from the command line over a direct connection rather than a pooled one.
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1,"localhost","exampledb","exampledbtest","root","<DB_PASSWORD>");
		String server = "192.168.1.10";
		Policy.fulltextElasticServer = server;
		Connection conn = DbConnection.getConnectionLive();
		try {
			Security s = SecurityFactory.getUser(1);
			System.out.println(getSearchResults(54, "legal", s, conn));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
