/*
 * Builds sub-commands from a running Command. Each factory method constructs a Command from a
 * solution ID, a data ID and a command code, then copyStateAndInitialize carries over the source's
 * style, shared content, connection, language and bootstrap flag. Most variants reuse the source's
 * connection, while getShowCommandThreaded opens a fresh one in the source's live mode.
 * getCommandFromSolutionName stands apart: it resolves a solution name to its ID without any
 * source command.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class CommandFactory {

	/**
	 * Copies state from source to target and initializes target, reusing the source connection.
	 * 
	 */
	private static void copyStateAndInitialize(Command source, Command target) {
		copyStateAndInitialize(source, target, false);
	}

	private static void copyStateAndInitializeThreaded(Command source, Command target) {
		copyStateAndInitialize(source, target, true);
	}

	/**
	 * Order matters here: style, shared content and connection are set before initialize() runs,
	 * and the language ID and bootstrap flag are applied only afterwards. If setLanguageID fails,
	 * the exception is swallowed and the target keeps the language state it had after
	 * initialize().
	 */
	private static void copyStateAndInitialize(Command source, Command target, boolean createNewConnection) {
		target.style = source.style;

		target.sharedContent = source.getSharedContent();

		// Only the threaded path opens its own connection; every other path shares the source's
		// connection object.
		if (createNewConnection) {
			target.conn = DbConnection.getConnection(source.liveMode);
		} else {
			target.conn = source.getConnection();
		}

		target.initialize();
		try {
			target.setLanguageID(source.getLanguageID());
		} catch (Exception e) {
		}

		target.flagUseBootstrap = source.flagUseBootstrap;
	}

	public static Command getDefaultCommand(boolean isLive) {
		return new Command(isLive);
	}

	public static Command getListCommand(Command c, int SagID) {
		// List commands address the whole solution, so the data ID is fixed at 0. Beyond the
		// shared state, the no-links flag is copied and a script reset is requested.
		Command subCommand = new Command(SagID, 0, HttpNames.COMMAND_LIST, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		subCommand.flagNoLinks = c.flagNoLinks;
		subCommand.requireScriptReset();
		return subCommand;
	}

	public static Command getShowCommand(Command c) {
		Command subCommand = new Command(c.SagID, c.DataID, HttpNames.COMMAND_SHOW, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getShowCommandThreaded(Command c) {
		Command subCommand = new Command(c.SagID, c.DataID, HttpNames.COMMAND_SHOW, c.liveMode);
		copyStateAndInitializeThreaded(c, subCommand);
		return subCommand;
	}

	public static Command getNewCommand(Command c) {
		Command subCommand = new Command(c.SagID, c.DataID, HttpNames.COMMAND_NEW, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getEditCommand(Command c) {
		Command subCommand = new Command(c.SagID, c.DataID, HttpNames.COMMAND_EDIT, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getXmlExportCommand(Command c) {
		// Built exactly like getShowCommand, with the same show command code.
		Command subCommand = new Command(c.SagID, c.DataID, HttpNames.COMMAND_SHOW, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	/**
	 * Keeps the source's solution ID but saves against the given data ID; the overload below also
	 * overrides the solution ID.
	 */
	public static Command getUpdateCommand(Command c, int DataID) {
		Command subCommand = new Command(c.SagID, DataID, HttpNames.COMMAND_SAVE, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getUpdateCommand(Command c, int SagID, int DataID) {
		Command subCommand = new Command(SagID, DataID, HttpNames.COMMAND_SAVE, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getSpecificCommand(Command c, int SagID, String COMMAND) {
		Command subCommand = new Command(SagID, 0, COMMAND, c.liveMode);
		copyStateAndInitialize(c, subCommand);
		return subCommand;
	}

	public static Command getCommandFromSolutionName(String solutionName) {
		// Always resolves through the live connection and the live cache, and closes the
		// connection before the command is built. The resulting command gets none of the shared
		// state that the other factory methods copy.
		Connection conn = DbConnection.getConnection(true);
		int SagID = ServerRessources.getCache(true).getDefinitionByName(solutionName, conn).FORMID;
		DbClose.close(conn);
		Command c = new Command(SagID);
		c.initialize();
		return c;
	}

}
