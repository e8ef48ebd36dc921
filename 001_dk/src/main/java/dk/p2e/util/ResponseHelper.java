/*
 * Sets HTTP caching headers on a response and formats timestamps as HTTP dates in GMT with US
 * English names.
 */
package dk.p2e.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

public class ResponseHelper
{
	public static void setCacheExpireDate(HttpServletResponse response, int seconds)
	{
		if (response != null)
		{
			// The long multiplier keeps large second counts from overflowing int; e.g. 3600 gives
			// Expires one hour ahead and max-age=3600.
			long expires = (seconds * 1000L);
			response.setDateHeader("Expires", System.currentTimeMillis() + expires);
			response.setHeader("Cache-Control", "max-age=" + seconds);
		}
	}

	public static String htmlExpiresDate(long timestamp)
	{
		DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return httpDateFormat.format(Long.valueOf(timestamp));
	}
}
