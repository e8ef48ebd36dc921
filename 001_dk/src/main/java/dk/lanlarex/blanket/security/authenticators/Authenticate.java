package dk.lanlarex.blanket.security.authenticators;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/*
 * Base of the OAuth2 login providers: the subclass sends the user to the provider
 * (getServiceInitialEncoded), the provider returns a code to the callback servlet named by
 * getServletName(), and authenticate(code) exchanges it for the user's identity (email, names).
 */
public abstract class Authenticate {

    /**
     * Each of the connect, pool-lease and read waits is capped separately, so a provider that does
     * not answer fails after 15 seconds rather than holding the request.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The subclass fills these in authenticate(code); SignIn only logs in when email is set
     * afterwards.
     */
    protected HttpServletRequest req;
    protected String remoteID;
    protected String fname;
    protected String mname;
    protected String lname;
    protected String email;

    public Authenticate(HttpServletRequest request) {
        this.req = request;
    }

    public abstract String getServletName();

    /**
     * Returns true when the code was exchanged; the identity must be stored in the fields before
     * returning.
     */
    protected abstract boolean authenticate(String code) throws Exception;

    public abstract String getServiceInitialEncoded() throws Exception;

    public abstract String getServiceDisplayHtml();

    /* Absolute URL of the callback servlet, on the same protocol as the login page */
    public String getServiceReturnUrl() {
        String base = Policy.securitySslLogin ? ServletURL.getServerSecureUrl() : ServletURL.getServerUrl();
        return base + "/" + getServletName();
    }

    public String getServiceReturnUrlEncoded() {
        return URLEncoder.encode(getServiceReturnUrl(), StandardCharsets.UTF_8);
    }

    /* Link to the provider's login dialog, shown on the login page */
    public String getSsoLoginButton() {
        String url;
        try {
            url = getServiceInitialEncoded();
        } catch (Exception e) {
            // A provider whose start URL cannot be built shows no button, and the login page still
            // renders.
            e.printStackTrace();
            return "";
        }
        // The href is quoted with single quotes, so "&" is escaped for HTML and "'" is
        // percent-encoded so it cannot end the attribute.
        url = providerUrl(url).replace("&", "&amp;").replace("'", "%27");
        return "<a class='tsOauthButton' href='" + url + "'>" + getServiceDisplayHtml() + "</a>";
    }

    /* POST a form (UTF-8) and return the response body */
    protected String post(String url, Map<String, String> form) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        // Passed through providerUrl so that token exchanges follow oauthProviderAddress just like
        // the login link.
        HttpPost post = new HttpPost(providerUrl(url));
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post);
    }

    /* GET a URL and return the response body */
    protected String get(String url) {
        return execute(new HttpGet(providerUrl(url)));
    }

    /* The hosts that the providers' addresses in the subclasses name */
    static final List<String> PROVIDER_HOSTS = List.of("accounts.google.com", "www.googleapis.com", "www.facebook.com",
            "graph.facebook.com", "www.linkedin.com", "api.linkedin.com");

    /*
     * A provider's URL, or when Policy.oauthProviderAddress names another server for them, that
     * server's URL for it: <oauthProviderAddress>/<provider host><path>?<query>
     */
    public static String providerUrl(String url) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            // An unparseable URL is used as it is.
            return url;
        }
        if (Policy.oauthProviderAddress.isEmpty() || !PROVIDER_HOSTS.contains(uri.getHost())) {
            return url;
        }
        return Policy.oauthProviderAddress + "/" + uri.getHost() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private String execute(HttpUriRequest request) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
        // A new client is made for each call and closed together with the response.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked, so an error message can include the
            // provider's answer; no entity gives "".
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                URI uri = request.getURI();
                // Uses the host and path only, so query parameters do not appear in the message;
                // callers get it wrapped as UncheckedIOException.
                throw new IOException("HTTP " + status + " from " + uri.getHost() + uri.getPath() + ": " + body);
            }
            return body;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
