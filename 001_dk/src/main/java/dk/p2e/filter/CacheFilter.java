/*
 * Sets browser caching headers on each response before passing it down the chain, so the client
 * may reuse it for the number of seconds in Policy.cacheBrowserExpireSeconds.
 */
package dk.p2e.filter;

import dk.p2e.blanket.form.Policy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CacheFilter implements Filter {
	private FilterConfig filterConfig;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		long expires = Policy.cacheBrowserExpireSeconds;

		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Expires is an absolute time in milliseconds, so the seconds are scaled by 1000; with
		// 3600 it lands one hour after now, matching max-age=3600 below.
		httpResponse.setDateHeader("Expires", System.currentTimeMillis() + (expires * 1000));
		httpResponse.setHeader("Cache-Control", "max-age=" + expires);

		filterChain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		filterConfig = null;
	}
}
