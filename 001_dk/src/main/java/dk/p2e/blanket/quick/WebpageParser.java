package dk.p2e.blanket.quick;

import dk.p2e.util.HttpContent;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read some information from remote pages to use in quickinstall.
 */
public class WebpageParser
{
	String domain = "";
	String url = "";
	String uri = "";

	/**
	 * Creates a parser with no page loaded.
	 */
	public WebpageParser()
	{
	}

	/**
	 * The webpage is fetched.
	 * 
	 * @param email is used to cut out the domain of the remote webpage.
	 */
	public WebpageParser(String email)
	{
		domain = email.split("@")[1];
		url = "http://www." + domain;
		// The www host is tried first, then the bare domain.
		if (!getWebpage())
		{
			url = "http://" + domain;
			getWebpage();
		}
	}

	/**
	 * The cache is not initialized in the default constructor.
	 */
	String webpageCache = "";

	/**
	 * Fetch page content and follow a meta refresh redirect on short pages.
	 * @return true if any content was found.
	 */
	private boolean getWebpage()
	{
		webpageCache = getHttp();
		// Only pages under 1000 characters are checked for a meta refresh, and at most one
		// redirect is followed.
		if (webpageCache.length() < 1000)
		{
			String redirect = getRedirect();
			if (redirect.length() > 0)
			{
				url = redirect.split("=")[1];
				webpageCache = getHttp();
			}
		}
		if (webpageCache.length() > 0)
		{
			System.out.println("Found page at: " + url);
			return true;
		}
		return false;
	}

	/**
	 * Fetch the page at the url, then reduce the url to scheme and host.
	 */
	public String getHttp()
	{
		try
		{
			String contents = HttpContent.getHttp(url);
			URI uu = new URI(url);
			uri = uu.toString();
			url = uu.getScheme() + "://" + uu.getHost();
			return contents;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure returns "", which getWebpage treats as no content.
			return "";
		}
	}

	/**
	 * Check if page redirects its output.
	 */
	private String getRedirect()
	{
		// Matches only this exact attribute order with a single-digit delay and a closing " />".
		String regMatch = "<meta http-equiv=\"refresh\" content=\"[0-9];(.*?)\" />";

		Pattern patt;
		Matcher matcher;
		try
		{
			patt = Pattern.compile(regMatch);

			matcher = patt.matcher(webpageCache);
			if (!matcher.find())
				return "";
			return matcher.group(1);
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	/**
	 * Find html title content in the webpage, for instance setting the title "Tempus Serva - This is the
	 * best" to "Tempus Serva". Falls back to the first part of the domain.
	 */
	public String getCompanyName()
	{
		String regMatch = "<title>(.*?)</title>";
		Pattern patt;
		Matcher matcher;
		try
		{
			patt = Pattern.compile(regMatch);

			matcher = patt.matcher(webpageCache);
			if (matcher.find())
			{
				String name = matcher.group(1);
				// "Acme - Home" gives "Acme". Without a '-' in the title, the first domain label
				// is used, e.g. "x.example" gives "x".
				if (name.contains("-"))
					return name.split("-")[0].trim();
			}
			return domain.split("\\.")[0];
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	/**
	 * Find an img source whose file name contains "logo". Relative paths are made absolute. Sometimes the
	 * logo cannot be found, then a default logo is returned.
	 */
	public String getCompanyLogo()
	{
		String regMatch = ".*src=['|\"](.*logo[\\w]*[.]+[jpg|gif|png|bmp|jpeg]+)['|\"].*";
		Pattern patt;
		Matcher matcher;
		try
		{
			patt = Pattern.compile(regMatch);
			matcher = patt.matcher(webpageCache);
			if (!matcher.find())
				return "http://www.formvendor.example/tsLogo_100x100.png";
			String logoPath = matcher.group(1);
			// Only paths starting with "/" are joined to the host. Other relative paths are
			// returned as found.
			if (logoPath.startsWith("/"))
				logoPath = url + logoPath;
			return logoPath;
		}
		catch (RuntimeException e)
		{
			return "http://www.formvendor.example/tsLogo_100x100.png";
		}
	}

	public static void main(String[] args)
	{
		String email = "someone@company.example";
		WebpageParser wp = new WebpageParser(email);
		System.out.println("Logo: " + wp.getCompanyLogo());
		System.out.println("Name: " + wp.getCompanyName());
	}
}
