/*
 * Produces a Tomcat context XML file named after the application, with two MySQL DataSource
 * resources, live and test, that share host and credentials. The directory is chosen on each call:
 * conf/Catalina/localhost one level up if that directory exists, otherwise the same relative path
 * under the working directory.
 */
package dk.p2e.blanket.database.builder;

import java.io.File;

public class DatasourceBuilderTomcat extends DatasourceBuilder {
	final static String path1 = "../conf/Catalina/localhost/";
	final static String path2 = "conf/Catalina/localhost/";

	@Override
	public String getContextFilePath() {
		if (new File(path1).isDirectory()) {
			return path1;
		}
		// Returned without checking that it exists. If it is missing, the base class write throws
		// and falls back to the working directory.
		return path2;
	}

	@Override
	public String getContextFileName(String applicationName) {
		// For example "Shop" gives "Shop.xml", whose context path below becomes "/Shop".
		return applicationName+".xml";
	}

	@Override
	public String getContextFileContent(	String applicationName,
										String dbHost,
										String dbLiveName,
										String dbTestName,
										String dbUser,
										String dbPass) {
	StringBuilder sb = new StringBuilder();
	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	sb.append("<Context path=\"/").append(applicationName).append("\" swallowOutput=\"true\">\n");
	// Resource names are fixed. The live pool allows 80 connections and removes connections
	// abandoned for 60 seconds. The test pool below allows 5.
	sb.append("  <Resource name=\"jdbc/LanlaRexLive\" auth=\"Container\" type=\"javax.sql.DataSource\"\n");
	sb.append("\t  \tmaxTotal=\"80\" maxIdle=\"30\" maxWaitMillis=\"2000\"\n");
	sb.append("\t\tremoveAbandonedOnBorrow=\"true\" removeAbandonedTimeout=\"60\" logAbandoned=\"true\"\n");
	sb.append("               \tusername=\"").append(dbUser).append("\" password=\"").append(dbPass).append("\" driverClassName=\"com.mysql.jdbc.Driver\"\n");
	sb.append("                url=\"jdbc:mysql://").append(dbHost).append(":3306/").append(dbLiveName).append("?autoReconnect=true\"\n");
	sb.append("  />\n");
	sb.append("  <Resource name=\"jdbc/LanlaRexTest\" auth=\"Container\" type=\"javax.sql.DataSource\"\n");
	sb.append("               \tmaxTotal=\"5\" maxIdle=\"3\" maxWaitMillis=\"10000\"\n");
	sb.append("               \tlogAbandoned=\"true\"\n");
	sb.append("               \tusername=\"").append(dbUser).append("\" password=\"").append(dbPass).append("\" driverClassName=\"com.mysql.jdbc.Driver\"\n");
	sb.append("\t\turl=\"jdbc:mysql://").append(dbHost).append(":3306/").append(dbTestName).append("?autoReconnect=true\"\n");
	sb.append("  />\n");
	sb.append("</Context>");
		return sb.toString();
	}
}
