/*
 * Records an INFO event in the engine domain saying the server was booted, each time this codeunit
 * runs.
 */
package dk.lanlarex.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitService;
import dk.p2e.blanket.logging.EventHandler;

public class BootstrapAddBootEvent extends CodeunitService{
	@Override
	public void execute() {
		EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE,"Server was booted");
	}
}
