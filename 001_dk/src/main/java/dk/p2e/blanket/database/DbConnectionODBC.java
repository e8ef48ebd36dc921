/*
 * Supplies the JDBC-ODBC bridge driver and URL. It has no escaping codec and no index listing, and
 * it reads insert ids as a column maximum.
 */
package dk.p2e.blanket.database;

import org.owasp.esapi.codecs.Codec;

public class DbConnectionODBC extends DbConnectionAbstract
{
    @Override
    public Codec getCodec()
    {
        return null;
    }

    @Override
    public String buildDbUrl(String uri, String database)
    {
        // The uri argument is unused; database names the ODBC data source.
        return "jdbc:odbc:" + database;
    }

    @Override
    public String getDriverName()
    {
        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }

    @Override
    public String getIndexListSql(String tablename)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIndexListNameColumnNumber()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLastInsertId(String tablename)
    {
        // Reads the highest DataID in the table as the newest id.
        return "SELECT MAX(DataID) FROM " + tablename;
    }

    @Override
    public String getLastInsertId(String tablename, String column)
    {
        return "SELECT MAX(" + column + ") FROM " + tablename;
    }

}
