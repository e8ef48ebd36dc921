/*
 * Produces a JBoss "-ds.xml" file that defines two pooled MySQL datasources, live and test,
 * sharing host, user and password. The file goes into a deployment directory relative to the
 * working directory. After the base class writes it, an empty ".deployed" marker with the same
 * name is created beside it. If that fails, the marker is created in the working directory
 * instead, like the base class fallback.
 */
package dk.p2e.blanket.database.builder;

import java.io.File;

public class DatasourceBuilderJboss extends DatasourceBuilder {

	@Override
	public String getContextFilePath() {
		// Relative to the process working directory, so it points at standalone/deployments one
		// level above it.
		return "../standalone/deployments/";
	}

	
	@Override
	public String writeNewDatasource(
										String applicationName, 
										String dbHost,
										String dbLiveName,
										String dbTestName,
										String dbUser,
										String dbPass) throws Exception {
		// The datasource is written first: if this throws, no marker is created.
		String result = super.writeNewDatasource(applicationName, dbHost, dbLiveName, dbTestName, dbUser, dbPass);

		// Place a ".deployed" marker file next to the datasource file
		try {
			File f = new File( getContextFilePath() + getContextFileName(applicationName)+".deployed" );
			// createNewFile leaves an existing marker untouched and returns false. The marker's
			// fallback is decided separately from the datasource's, so the two files can end up in
			// different directories.
			f.createNewFile();
		} catch (Exception e) {
			File f = new File( getContextFileName(applicationName)+".deployed" );
			f.createNewFile();
		}
		
		return result;
	}

	@Override
	public String getContextFileName(String applicationName) {
		// For example "Shop" gives "Shop-ds.xml" and the marker "Shop-ds.xml.deployed".
		return applicationName + "-ds.xml";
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
	sb.append("<datasources xmlns=\"http://www.jboss.org/ironjacamar/schema\">\n");
	// JNDI and pool names are fixed, whatever the application name. Only the URL, schema names and
	// credentials vary, and the port is always 3306.
	sb.append("\t<datasource jta=\"true\" jndi-name=\"java:/jdbc/wraLive\" pool-name=\"tslive\" enabled=\"true\" use-java-context=\"true\" use-ccm=\"true\">\n");
	sb.append("\t\t<connection-url>jdbc:mysql://").append(dbHost).append(":3306/").append(dbLiveName).append("?autoReconnect=true</connection-url>\n");
	sb.append("\t\t<driver>mysql</driver>\n");
	sb.append("\t\t<pool>\n");
	sb.append("\t\t\t<min-pool-size>10</min-pool-size>\n");
	sb.append("\t\t\t<max-pool-size>30</max-pool-size>\n");
	sb.append("\t\t\t<prefill>true</prefill>\n");
	sb.append("\t\t</pool>\n");
	sb.append("\t\t<security>\n");
	sb.append("\t\t\t<user-name>").append(dbUser).append("</user-name>\n");
	sb.append("\t\t\t<password>").append(dbPass).append("</password>\n");
	sb.append("\t\t</security>\n");
	sb.append("\t\t<statement>\n");
	sb.append("\t\t\t<prepared-statement-cache-size>100</prepared-statement-cache-size>\n");
	sb.append("\t\t\t<share-prepared-statements>true</share-prepared-statements>\n");
	sb.append("\t\t</statement>\n");
	sb.append("\t</datasource>\n");
	sb.append("\t<datasource jta=\"true\" jndi-name=\"java:/jdbc/wraTest\" pool-name=\"tstest\" enabled=\"true\" use-java-context=\"true\" use-ccm=\"true\">\n");
	sb.append("\t\t<connection-url>jdbc:mysql://").append(dbHost).append(":3306/").append(dbTestName).append("?autoReconnect=true</connection-url>\n");
	sb.append("\t\t<driver>mysql</driver>\n");
	sb.append("\t\t<pool>\n");
	sb.append("\t\t\t<min-pool-size>10</min-pool-size>\n");
	sb.append("\t\t\t<max-pool-size>30</max-pool-size>\n");
	sb.append("\t\t\t<prefill>true</prefill>\n");
	sb.append("\t\t</pool>\n");
	sb.append("\t\t<security>\n");
	sb.append("\t\t\t<user-name>").append(dbUser).append("</user-name>\n");
	sb.append("\t\t\t<password>").append(dbPass).append("</password>\n");
	sb.append("\t\t</security>\n");
	sb.append("\t\t<statement>\n");
	sb.append("\t\t\t<prepared-statement-cache-size>100</prepared-statement-cache-size>\n");
	sb.append("\t\t\t<share-prepared-statements>true</share-prepared-statements>\n");
	sb.append("\t\t</statement>\n");
	sb.append("\t</datasource>\n");
	sb.append("</datasources>");
		return sb.toString();
	}
}
