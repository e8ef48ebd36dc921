/*
 * Restricts access by the caller's country when Policy.ipBlockerActive is set. doFilter resolves
 * the remote address through isIpValidCached, which asks an external HTTP service for a country
 * code and checks it against the space-separated allowed list. Each verdict is kept per IP in the
 * shared ipCache for the life of the class, so the service is called once per address. A refused
 * request can still pass if its URL contains the override passphrase; otherwise a fixed HTML page
 * is written and the chain is not called.
 */
package dk.p2e.filter;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class CountryBlocker implements Filter {
	public void init(FilterConfig fc) throws ServletException {
	}

	public void destroy() {
	}

	static Hashtable<String, Boolean> ipCache = new Hashtable<String, Boolean>();

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		if (Policy.ipBlockerActive) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;

			String ipAddress = request.getRemoteAddr();

			if (Policy.ipBlockerLogRequests) {
				System.out.println("Server contacted by IP: " + ipAddress);
			}

			// The override passphrase is only consulted after the country check fails.
			boolean isOk = isIpValidCached(ipAddress);
			if (!isOk) {
				isOk = isAnException(httpRequest);
			}

			if (!isOk) {
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				out.println("<html><head><title>IP is blocked</title></head><body>");
				out.println("<h2>Sorry we cannot grant you to access due to security restrictions</h2>");
				out.println("</body></html>");
				// Returning without calling the chain ends the request with the block page.
				out.close();
				return;
			}
		}

		filterChain.doFilter(request, response);
	}

	private static boolean isIpValidCached(String ipAddress) {
		// Starts from the configured default so that a failed lookup still yields a verdict.
		boolean isOk = Policy.ipBlockerCheckDefaultResult;
		try {
			if (ipCache.containsKey(ipAddress)) {
				//cached
				isOk = ipCache.get(ipAddress);
			} else {
				//test new
				isOk = isIpValid(ipAddress);
				// If isIpValid throws, this put is skipped, so the default is returned uncached
				// and the next request from that address tries the lookup again.
				ipCache.put(ipAddress, isOk);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOk;
	}

	private static boolean isIpValid(final String ip) {

		String country = getCountryFromIpAddress(ip);
		System.out.println("IP was resolved to: " + country);

		return getAllowedCountries().contains(country);
	}

	private static HashSet<String> getAllowedCountries() {
		HashSet<String> countries = new HashSet<String>();
		// Rebuilt on every call from a single-space split: "DK US" gives {"DK", "US"}; codes must
		// match the service's first line exactly, case included.
		String[] countryStr = Policy.ipBlockerAllowedCountries.split(" ");
		for (int i = 0; i < countryStr.length; i++) {
			countries.add(countryStr[i]);
		}

		return countries;
	}

	private static final HttpClient HTTP_CLIENT = HttpClientBuilder.create().build();

	public static String getCountryFromIpAddress(final String ip) {
		// The configured service address carries an {IP} placeholder that is replaced by the
		// caller's address; only the first line of the reply is used as the country.
		String url = Policy.ipBlockerServiceAddress.replace("{IP}", ip);
		return HttpContent.getHttp(url).split("\n")[0];
	}

	private boolean isAnException(HttpServletRequest httpRequest) {
		if (Parser.isEmpty(Policy.ipBlockerOverridePassphrase)) {
			return false;
		}

		// getRequestURL leaves out the query string, so the passphrase only matches when it
		// appears in the scheme, host or path.
		String url = httpRequest.getRequestURL().toString();

		boolean containsPassphrase = url.contains(Policy.ipBlockerOverridePassphrase);
		if (containsPassphrase) {
			System.out.println("");
			return true;
		}

		return false;
	}

	public static void main(String[] args) {
		Policy.ipBlockerAllowedCountries = "DK US";

		String ip = null;
		ip = "203.0.113.78";
		ip = "127.0.0.1";

		String result = isIpValidCached(ip) ? "VALID" : "INVALID";
		System.out.println("-----------------------------------------------------");
		System.out.println(ip + " is " + result);
		System.out.println("-----------------------------------------------------");
		System.out.println();
	}
}
