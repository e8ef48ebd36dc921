/*
 * Null gives null, names containing "Tomcat" get the Tomcat builder, and every other name gets the
 * JBoss builder.
 */
package dk.p2e.blanket.database.builder;

public class DatasourceBuilderFactory {
	public static DatasourceBuilder getDatasourceBuilder(String serverProductName) {
		if (serverProductName == null) {
			return null;
		} else if (serverProductName.contains("Tomcat")) {
			return new DatasourceBuilderTomcat();
		} else {
			// Default: Jboss
			return new DatasourceBuilderJboss();
		}
	}
}
