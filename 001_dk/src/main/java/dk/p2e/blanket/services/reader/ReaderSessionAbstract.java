/*
 * Readers add field mappings, check testReady, then collect the session's updates.
 */
package dk.p2e.blanket.services.reader;

import java.util.Vector;

public interface ReaderSessionAbstract {
	public abstract Vector getUpdateCommands();
	public abstract void addField(IntegrationField field);
	public abstract boolean testReady();
}
