package dk.lanlarex.api;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.DbClose;

import java.sql.Connection;

/**
 * One session holds at most one database connection, opened on first use and shared by every
 * record and query created from it; isLive picks both the cache and the connection source.
 */
public class Session
{
    protected String callerName="";
    protected Session(Object caller) {
        // The caller's simple class name prefixes codeunit configuration keys and appears in the
        // timeout message.
        this.callerName = caller.getClass().getSimpleName();
    }

    private boolean isLive = true;
    protected Session(Object caller, boolean optionIsLive) {
        this.callerName = caller.getClass().getSimpleName();
        // getSolution and getConnection both read isLive, so a later change would mix cache and
        // connection sources.
        this.isLive = optionIsLive; //do not change after construction
    }

    public Definition getSolution(int SagID)
    {
        return ServerRessources.getCache(isLive).getDefinition(SagID, this.getConnection());
    }

    public Definition getSolution(String solutionSystemName)
    {
        return ServerRessources.getCache(isLive).getDefinitionByName(solutionSystemName, this.getConnection());
    }

    public int getSolutionID(String solutionSystemName)
    {
        return this.getSolution(solutionSystemName).FORMID;
    }

    //use this method to get a record for read
    public SolutionRecord getSolutionRecord(int SagID, int DataID ) {
        return new SolutionRecord(SagID, DataID, this,false);
    }


    //use this method to get a record for write
    public SolutionRecord getSolutionRecordWithReference(int SagID, int DataID ) {
        return new SolutionRecord(SagID, DataID, this,true);
    }

    //use this method to create a record for write
    public SolutionRecordNew getSolutionRecordNew(int SagID ) {
        return new SolutionRecordNew(SagID, this);
    }

    //use this method to create a record for write
    public SolutionRecordNew getSolutionRecordNew(String solutionSystemName ) {
        return getSolutionRecordNew(getSolutionID(solutionSystemName));
    }

    public SolutionQuery getSolutionQuery(int sagID)
    {
        return new SolutionQuery(sagID, this);
    }


    public SolutionQuery getSolutionQuery(String solutionSystemName)
    {
        return getSolutionQuery(getSolutionID(solutionSystemName));
    }


    public void sendEmail(int UserID, String subject, String body)
    throws Exception
    {
        // A user with no EMAIL value ends in an exception, not a skipped mail.
        String email = this.dLookup("EMAIL", "user", "UserID="+UserID);
        if (email==null)
            throw new Exception("No email found");

        // conn is already open here because dLookup went through getConnection.
        SendMailInterface.sendMessageQueued(email,subject,body,conn);
    }

    public String dLookup(String fields, String table, String where) {
        return DbConnection.dLookup(fields, table, where, this.getConnection());
    }

    public int dLookupInt(String fields, String table, String where) {
        return DbConnection.dLookupInt(fields, table, where, this.getConnection());
    }

    /**
     *
     * Best practice is to read the configuration variable in the constructor of the caller
     * and set it into a class variable. This improves performance.
     */
    public String getSolutionConfiguration(int SagID, String valueName)
    {
        return this.getSolution(SagID).getConfigutation(valueName);
    }

    /**
     *
     * Reads the configuration value prefixed with the name of the class that created the session
     *
     */
    public String getSolutionCodeunitConfiguration(int SagID, String valueName)
    {
        // The key is "<CallerClass>.<valueName>", e.g. caller MyCodeunit and "limit" read
        // "MyCodeunit.limit".
        return this.getSolution(SagID).getConfigutation(callerName+"."+valueName);
    }

    /**
     *
     * Best practice is to read the configuration variable in the constructor of the caller
     * and set it into a class variable. This improves performance.
     */
    public String getSolutionCodeunitConfiguration(Object caller, int SagID, String valueName)
    {
        return this.getSolution(SagID).getConfigutation(caller.getClass().getSimpleName()+"."+valueName);
    }


    /**
     *
     * Best practice is to read the configuration variable in the constructor of the caller
     * and set it into a class variable. This improves performance.
     */
    public String getSolutionCodeunitConfiguration(int SagID, String valueName, String defaultValue)
    {
        String result = getSolutionCodeunitConfiguration(SagID,valueName );
        // No prefixed value falls back to the plain valueName, and the default applies when that
        // is missing too.
        if (result==null)
            return this.getSolution(SagID).getConfiguration(valueName,defaultValue, this.getConnection());
        return result;
    }

    Connection conn;
    public Connection getConnection()
    {
        // Lazily opened; later calls return the same connection.
        if (this.conn==null)
            this.conn = DbConnection.getConnection(isLive);
        return this.conn;
    }

    public void close()
    {
        if (this.conn!=null)
            DbClose.close(this.conn);
        // Removing from the monitor keeps the cleanup sweep from reporting this session as
        // forgotten.
        SessionFactory.removeFromMonitor(this);
    }

    protected void closedByMonitorTimeout()
    {
        // Only the connection is closed here; the factory removes the session from the monitor
        // itself.
        if (this.conn!=null)
            DbClose.close(this.conn);
    }


}
