package dk.lanlarex.lucene.index;

import dk.p2e.blanket.form.Policy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

/**
 * Handles ElasticSearch interface
 *
 */
public class IndexInterfaceElasticSearch implements IndexInterface {

    /**
     * Takes a data entry, builds a Json string and posts it to ElasticSearch
     *
     * @param item
     * @throws Exception
     */
    @Override
    public void createIndexEntry(DataProcessStoreEntry item) throws Exception {

        // Unpack the data entry
        String endPoint = getEndpoint(item);

        // Numeric ids are sent as strings. A null title throws NullPointerException before any
        // request is made.
        String jsonString = Json.createObjectBuilder()
                .add("title", item.title.toString())
                .add("content", stripXmlTags(item.content))
                .add("SagID", "" + item.SagID)
                .add("DataID", "" + item.DataID)
                .add("FieldID", "" + item.FieldID)
                .add("modifiedAt", getDate(item.modifiedAt))
                .add("modifiedBy", "" + item.modifiedBy)
                .build()
                .toString();

        RestClient restClient = null;

        try {
            // Split URL into server and protocol
            String serverAddress = Policy.fulltextElasticServer;
            // Port 9200 is fixed. Only the host and scheme come from policy.
            String protocol = Policy.fulltextElasticUseHttps ? "https" : "http";

            // Build Rest client
            restClient = RestClient.builder(
                    new HttpHost(serverAddress, 9200, protocol)).build();

            System.out.println("PUT: " + endPoint);
            System.out.println(jsonString);
            HttpEntity entity = new NStringEntity(jsonString, ContentType.APPLICATION_JSON);
            // PUT to a fixed id path creates or replaces the document, so re-indexing the same
            // item overwrites it.
            Response indexResponse = restClient.performRequest("PUT", endPoint, Collections.emptyMap(), entity, new Header[0]);

            System.out.println(indexResponse.getStatusLine().getReasonPhrase());
        } catch (Exception ex) {
            // Rethrow exception
            throw (ex);
        } finally {

            // All done - close connection
            if (restClient != null) {
                // A new client is built and closed per call, so no connection state carries across
                // entries.
                restClient.close();
            }

        }
    }

    /**
     * Deletes entry from ES index
     *
     * @param item
     * @throws Exception
     */
    @Override
    public void deleteIndexEntry(DataProcessStoreEntry item) throws Exception {

        // Unpack the data entry
        String endPoint = getEndpoint(item);

        RestClient restClient = null;
        try {
            String serverAddress = Policy.fulltextElasticServer;
            String protocol = Policy.fulltextElasticUseHttps ? "https" : "http";

            restClient = RestClient.builder(
                    new HttpHost(serverAddress, 9200, protocol)).build();

            System.out.println("DELETE: " + endPoint);
            Response indexResponse = restClient.performRequest("DELETE", endPoint, Collections.emptyMap(), new Header[0]);
            System.out.println(indexResponse.getStatusLine().getReasonPhrase());
        } catch (ResponseException ex) {
            // 404 means the entry is absent. It is treated as success so deletes are idempotent.
            int statusCode = ex.getResponse().getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                // Deleting entries that are not in the index leads to a 404,
                // which is treated as already deleted
                System.out.println("ES responded with 404 / Not found");
                return;
            }
            throw ex;
        } finally {
            if (restClient != null) {
                restClient.close();
            }
        }
    }

    /**
     * Creates a endpoint *without* transport (http/https) or port number
     *
     * @param item
     * @return
     */
    private String getEndpoint(DataProcessStoreEntry item) {
        // item.FieldID is zero for forms
        // item.FieldID is set for Files
        String id = (item.FieldID == 0) ? "" + item.DataID : "" + item.DataID + "f" + item.ID;
        // Forms map to /schema/scope/DataID. Files map to /schema/scope/DataID f ID, for example
        // "/s/docs/42f7", so a file never collides with its form.
        return "/" + item.schema + "/" + item.scope + "/" + id;
    }

    /**
     * Replaces XML and HTML tags, newlines and linefeeds in the stringbuilder
     * with spaces, unescapes HTML entities and returns a string
     *
     * @param s
     * @return
     */
    private String stripXmlTags(StringBuilder s) {
        // Null content indexes as an empty string rather than failing.
        if (s == null) {
            return "";
        }
        // Tags are replaced by spaces instead of removed, so adjacent words stay separate.
        // Entities are unescaped after tag removal, so "&gt;" becomes ">" and is not taken as part
        // of a tag.
        return StringEscapeUtils.unescapeHtml(
                // remove tags
                s.toString().replaceAll("\\<[^>]*>", " ")
                // remove newlines and linefeeds
                .replaceAll("\n", " ")
                .replaceAll("\r", " ")
        );
    }

    /**
     * Outputs date in ISO8601 format
     *
     * @param d
     * @return
     */
    private String getDate(Date d) {
        if (d == null) {
            // Let's use current date time
            d = new Date();
        }
        // Formatted in the JVM default time zone with no offset or milliseconds. A new formatter
        // is built per call because SimpleDateFormat is not thread safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        return df.format(d);
    }

    /**
     * Manual check of tag stripping and URL encoding. The index is not touched.
     */
    public static void main(String[] args) {
        IndexInterfaceElasticSearch i = new IndexInterfaceElasticSearch();

        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
                         "<example>\n" +
                         "<TITEL>Jane &#216;stby</TITEL>\n" +
                            "<DEADLINE>2008-12-19</DEADLINE>\n" +
                            "<DONE>1</DONE>\n" +
                            "<LOCALLOOKUP>100171</LOCALLOOKUP>\n" +
                            "<UNSPSC>11101621 Kyanite ore</UNSPSC>\n" +
                            "<WWW>http://www.company.example</WWW>\n" +
                            "<SKRIVTIL>someone@company.example</SKRIVTIL>\n" +
                            "<SARATEST>Dyr &gt; Abekat</SARATEST>\n" +
                            "<ACCEPTFROM>\n" +
                            "< file>\n" +
                            "	<File>test.PNG</File>\n" +
                            "	<Size>73 kb</Size>\n" +
                            "	<Uploaded>2009-01-16 02:14</Uploaded>\n" +
                            "	<Uploadedby>John Smith</Uploadedby>\n" +
                            "< /file>\n" +
                            "< file>\n" +
                            "	<File>barn-laeser-avis.jpg</File>\n" +
                            "	<Size>41 kb</Size>\n" +
                            "	<Uploaded>2008-04-16 13:54</Uploaded>\n" +
                            "	<Uploadedby>John Smith</Uploadedby>\n" +
                            "< /file>\n" +
                            "< file>\n" +
                            "	<File>solnedgang.jpg</File>\n" +
                            "	<Size>49 kb</Size>\n" +
                            "	<Uploaded>2008-04-03 20:08</Uploaded>\n" +
                            "	<Uploadedby>Erik S&oslash;rensen</Uploadedby>\n" +
                            "< /file>\n" +
                            "</ACCEPTFROM>\n" +
                            "<StatusID>10002</StatusID>\n" +
                            "<Revision>450</Revision>\n" +
                         "</example>";

        StringBuilder s = new StringBuilder(xml);
        System.out.println(i.stripXmlTags(s));
        System.out.println(i.stripXmlTags(new StringBuilder("I am just a giggilo and everywhere i go")));

        try {
            System.out.println(new URLCodec().encode("fratr\u00e6delse"));
        } catch (EncoderException ex) {
            Logger.getLogger(IndexInterfaceElasticSearch.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
