/*
 * Builds absolute URLs to the application's servlets from the settings held in Policy. Every
 * public builder starts from getServerUrl or getServerSecureUrl. Both use the host name that
 * getServerName derives once from Policy.applicationURL and caches back into
 * Policy.applicationServer. A servlet name from HttpNames, and for some builders a query string,
 * is then appended. The https base is chosen by Policy.securitySslLogin for login links and by
 * Policy.securitySslPages for the rest, unless a caller passes the flag directly.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;

public class ServletURL {

	/*
	 * The server name is derived from the application URL (protocol and port stripped)
	 * and cached in Policy
	 */
	private static String getServerName() {
		if (Parser.isEmpty(Policy.applicationServer)) {
			Policy.applicationServer = Policy.applicationURL.replace("http://", "").replace("https://", "");
			int portStart = Policy.applicationServer.indexOf(":");
			if (portStart > -1) {
				Policy.applicationServer = Policy.applicationServer.substring(0, portStart);
			}
		}
		return Policy.applicationServer;
	}
	
	public static String getServerUrl() {
		StringBuilder url= new StringBuilder("http://");
		url.append(getServerName());
		if (Policy.applicationlPort!=80) {
			url.append(":").append(Policy.applicationlPort);
		}
		url.append("/").append(Policy.applicationName);
		return url.toString();
	}
	
	public static String getServerSecureUrl() {
		StringBuilder url= new StringBuilder("https://");
		url.append(getServerName());
		if (Policy.applicationlPortSSL!=443) {
			url.append(":").append(Policy.applicationlPortSSL);
		}
		url.append("/").append(Policy.applicationName);
		return url.toString();
	}
	
	public static String getServerLoginUrl() {		
		return getServerLoginUrl(Policy.securitySslLogin);
	}
	
	public static String getServerLoginUrl(boolean secure) {	
		String base = (secure? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_LOGIN);
		return url.toString();
	}
	
	public static String getServerMainUrl() {	
		return getServerMainUrl(Policy.securitySslPages);
	}
	
	public static String getServerBaseUrl() {
		return (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
	}
	
	public static String getServerMainUrl(boolean secure) {	
		String base = (secure? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_MAIN);
		return url.toString();
	}
	
	public static String getServerServiceUrl() {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_SERVICE);
		return url.toString();
	}
	
	public static String getServerRestPrefixUrl() {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		// The trailing slash lets callers append a resource path directly.
		url.append("/").append(HttpNames.SERVLET_REST).append("/");
		return url.toString();
	}
	
	public static String getServerWebdavPrefixUrl() {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_WEBDAV);
		return url.toString();
	}
	
	/*
	 * A direct link to an interface method, carrying an anonymous security token
	 */
	public static String getServerInterfaceUrl(int SagID, int DataID, String interfaceName) {
		// The item has the form DataID-0-token, e.g. DataID 42 gives "42-0-" followed by the token
		// computed from SagID and DataID. It becomes the value of the interfaceName query
		// parameter.
		String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID,DataID, 0);
		String item = DataID+"-"+0+"-"+token;
		return getServerInterfaceUrl(interfaceName, item);
	}
	
	public static String getServerInterfaceUrl(String queryString) {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_INTERFACE);
		// The query string is appended as given, so it must already be in key=value form.
		url.append("?").append(queryString);
		return url.toString();
	}
	
	public static String getServerInterfaceUrl(String interfaceName, String parameter) {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_INTERFACE);
		// Produces "...?interfaceName=parameter"; neither part is encoded here.
		url.append("?").append(interfaceName).append("=").append(parameter);
		return url.toString();
	}
	
	public static String getServerInterfaceAuthenticationUrl() {		
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_AUTHENTICATE);
		return url.toString();
	}
	
	public static String getServerInterfaceAuthenticationUrl(String interfaceName, String parameter) {		
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_AUTHENTICATE);
		url.append("?").append(interfaceName).append("=").append(parameter);
		return url.toString();
	}
	
	public static String getServerBarcodeUrl(String code) {
		String base = (Policy.securitySslPages? getServerSecureUrl() : getServerUrl());
		StringBuilder url = new StringBuilder(base);
		url.append("/").append(HttpNames.SERVLET_BARCODE);
		// The code is passed in the data parameter as given.
		url.append("?").append("data=").append(code);
		return url.toString();
	}
}
