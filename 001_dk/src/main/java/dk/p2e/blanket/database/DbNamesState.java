/*
 * Defines four int state codes, numbered 1 through 4; none is 0.
 */
package dk.p2e.blanket.database;

public class DbNamesState
{
    public static final int STATE_NEW_FIELD = 1;
    public static final int STATE_CONFIGURED = 2;
    public static final int STATE_SYNC_TEST = 3;
    public static final int STATE_SYNC_LIVE = 4;
}
