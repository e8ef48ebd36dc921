/*
 * Example status-action codeunit that only logs: a message when it is constructed, the SagID,
 * DataID and StatusID each time execute runs, and a message when it is finalized.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.util.Systemout;

public class ExampleStatusaction extends CodeunitStatusaction {

	public ExampleStatusaction() {
		Systemout.println("Constructor was executed", this);
	}
	
	/** Runs when codeunit is executing */
	@Override
	public void execute(int SagID, int DataID, int StatusID) {
		Systemout.println("Testing SagID="+SagID+" DataID="+DataID+" StatusID="+StatusID, this);
	}

	/** Runs on garbage collection */
	@Override
	public void finalize() {
		Systemout.println("Finalizer was executed", this);
	}
}
