/*
 * Sends query-string searches to an Elasticsearch node over its REST API and removes hits the user
 * may not see. doSearch builds the path from the scope (the lowercased application name supplied
 * by Search), the solution's system name and the encoded query. It parses the reply into a
 * SearchResult and retries once with wildcards when nothing matched. securityFilterResults then
 * asks the solution's data table which of the hit DataIDs are visible and keeps only those.
 */
package dk.lanlarex.lucene.search;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;

import javax.json.Json;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.simple.parser.ParseException;

public class SearchHandler {

	URLCodec codec = new URLCodec();

	
	String scope;
	boolean debug = false;

	/**
	 * A new client is built for each search on port 9200, with host and scheme read from Policy at
	 * call time, so Policy changes apply to the next search.
	 */
	RestClient getClient() {
		String serverAddress = Policy.fulltextElasticServer;
		String protocol = Policy.fulltextElasticUseHttps ? "https" : "http";
		return RestClient.builder(new HttpHost(serverAddress, 9200, protocol)).build();
	}

	SearchHandler(String scope) {
		this.scope = scope;
	}

	void debug() {
		debug = true;
	}

	/*
	 * Without hits a plain single-word query is retried once as a wildcard search.
	 */
	SearchResult doSearch(String solution, String query) throws IOException, ParseException {
		RestClient restClient = getClient();
		// The request body is an empty JSON object; the search itself travels in the URL's q
		// parameter.
		String jsonString = Json.createObjectBuilder()
				.build()
				.toString();
		HttpEntity entity = new NStringEntity(jsonString, ContentType.APPLICATION_JSON);
		String encodedQuery = "";
		try {
			// If encoding fails, encodedQuery stays empty and the request is still sent.
			encodedQuery = codec.encode(query);
		} catch (EncoderException ex) {
		}
		String queryString = "/"+scope+"/"+solution+"/_search?size="+Policy.fulltextSearchResultLimit+"&q="+encodedQuery;
		if (debug) {
			System.out.println(queryString);	
		}
		SearchResult sr;
		try {
			Response indexResponse = restClient.performRequest("GET",queryString,
					Collections.emptyMap(), entity, new Header[]{});
			InputStream in = indexResponse.getEntity().getContent();
			String body = IOUtils.toString(in, "UTF-8");
			if (debug) {
				System.out.println(body);	
			}
			sr = new SearchResult(body);
		} finally {
			// Closing in finally releases the client even when the request or parsing throws.
			restClient.close();
		}
		// Example: "legal" with no hits is retried as "*legal*"; that query contains "*", so the
		// second call cannot recurse again.
		if (sr.records.size() == 0 && !query.contains("*") && !query.contains("?") && !query.contains(" ")) {
			query = "*" + query + "*";
			return doSearch(solution, query);
		}
		return sr;
	}
	
	SearchResult securityFilterResults(String solutionName, SearchResult result, Security user, Connection conn) throws SQLException {
		ApplicationCache cache = ServerRessources.getCache(true);
		Definition d = cache.getDefinitionByName(solutionName,conn);
		String table = DbNames.DATA_PREFIX + d.FORMSYSTEMNAME;
		// Rows are kept only if their status is not hidden, their DataID is among the hits, and
		// they pass the user's record clause appended from Security.
		String sql = "SELECT DataID FROM "+table
				+ " JOIN formstatus ON formstatus.StatusID = "+table+".StatusID "
				+ " WHERE formstatus.IsHidden=0"
				+ " AND DataID IN " + result.getIdList() 
				+ user.getAllowedRecordsSQL(d,conn);
		HashSet<Integer> listAllowId = new HashSet<>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next()) {
			listAllowId.add(rs.getInt("DataID"));
		}
		// The set of allowed IDs is applied by filterResults, which preserves hit order.
		result.filterResults(listAllowId);
		return result;
	}

	public static void main(String[] args) {
		try {
			SearchHandler sh = new SearchHandler("lanlarex");
			sh.debug = true;
			SearchResult sr = sh.doSearch("firmabiler","sort");
			sr.printAll();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


}
