/*
 * Builds the HTML text of a four-step guide for installing Saiku beside this application and
 * pointing it at the application's data. execute appends fixed headings and download links, and
 * fills in folder paths and a datasource definition. All the paths grow from getRootPath, which
 * trims the application's own folder off the webapp path. The configuration and library folders
 * sit under saiku/WEB-INF there, and the datasource folder sits under the configuration folder.
 */
package dk.p2e.blanket.olap;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.server.ServerInstance;

import java.util.Hashtable;

/**
 * This generates the setup guide displayed when setting up a Saiku olap server
 * 
 */
public class SaikuSetupGuide extends CodeunitPagecontent
{
	/**
	 * The command, user and parameters are not read; the page depends only on the webapp path, the
	 * application name and SaikuDataSource.
	 */
	@Override
	public String execute(Command c, Security user, Hashtable parameters)
	{
		StringBuilder s = new StringBuilder();
		s.append("<h1>Setup guide for Saiku 2.6</h1>");
		s.append("<h3>Step 1: Install Saiku</h3>");
		s.append("<p>Download: <a href='http://meteorite.bi/downloads/saiku-webapp-2.6.war'>Saiku 2.6 binaries</a></p>");
		s.append("<p>Rename file to: saiku.war");
		s.append("<p>Place saiku.war file in ").append(getRootPath()).append("</p>");
		s.append("<h3>Step 2: Setup authentication</h3>");
		s.append("<p>Place in the folder: ").append(getConfigurationPath()).append("</p>");
		s.append("<li><a href='http://www.vendor.example/install/saiku/applicationContext-spring-security.xml'>applicationContext-spring-security.xml</a> (overwrite)</li>");
		s.append("<li><a href='http://www.vendor.example/install/saiku/applicationContext-spring-security-lanlarex.xml'>applicationContext-spring-security-lanlarex.xml</a></li>");
		s.append("<p>Place in the folder: ").append(getLibraryPath()).append("</p>");
		s.append("<li><a href='http://www.vendor.example/install/saiku/spring-security-bcrypt-for-3.1.0.RELEASE.jar'>spring-security-bcrypt-for-3.1.0.RELEASE.jar</a></li>");
		s.append("<p><small>Option for remote saiku server also copy: mysql-connector-java-5.X.XX-bin.jar</small></p>");
		s.append("<h3>Step 3: Deploy datasource</h3>");
		// The datasource file name is the application name in lower case.
		s.append("<p>Create a file named: ").append(Policy.applicationName.toLowerCase()).append("</p>");
		s.append("<p>... in the folder: ").append(getDatasourcePath()).append("</p>");
		s.append("<p>... containing the following text (change username/password):</p>");
		s.append("<hr/>");
		// Newlines in the datasource definition become HTML line breaks so the text keeps its
		// lines inside the code element.
		s.append("<code>").append(SaikuDataSource.getSaikuDatasourceDefinition(false).replace("\n", "<br>")).append("</code>");
		s.append("<hr/>");
		// The remote alternative shows the catalog path that getCatalogPath returns for true,
		// while the definition above is built with false.
		s.append("<p><small>Option for remote saiku server use: Catalog=").append(SaikuDataSource.getCatalogPath(true)).append("</small></p>");
		s.append("<h3>Step 4: Restart Saiku application</h3>");
		s.append("<p>Optionally restart the whole server</p>");
		return s.toString();
	}

	/**
	 * Returns the folder that holds this application's webapp folder
	 */
	private static String getRootPath()
	{		
		String tsPath = ServerInstance.getPathWebappFolder();
		// Subtracting one also drops the separator before the last occurrence of the name: for
		// /opt/tomcat/webapps/app/ with name app the index is 20, giving /opt/tomcat/webapps. A
		// missing name (index -1, so -2) or a match at index 0 or 1 returns the path unchanged.
		int lastPart = tsPath.lastIndexOf(Policy.applicationName) -1;
		if (lastPart > 0)
			return tsPath.substring(0, tsPath.lastIndexOf(Policy.applicationName) -1);
		else
			return tsPath;
	}

	/**
	 * Returns the path to where we modify configuration files
	 */
	private static String getConfigurationPath()
	{		
		// The saiku segment matches the saiku.war name that step 1 asks for.
		return getRootPath() + "/saiku/WEB-INF/";
	}

	/**
	 * Returns the path to where we add jar files to the server
	 */
	private static String getLibraryPath()
	{
		return getRootPath() + "/saiku/WEB-INF/lib/";
	}

	/**
	 * Returns the path to where we add datasources
	 */
	private static String getDatasourcePath()
	{
		return getConfigurationPath() + "classes/saiku-datasources";
	}
}
