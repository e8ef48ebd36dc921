/*
 * Creates a login for the person named in a solution record when a status action fires on it. The
 * configuration is read once per instance: which fields hold name and email, and which groups to
 * join. Each execute then reads the record, skips it when data is missing or a user with that
 * email already exists, and otherwise adds the user and its groups. A session is opened per call
 * and closed in finally.
 */
package dk.lanlarex.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitStatusaction;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecord;

import java.sql.SQLException;
import java.util.ArrayList;

public class CreateUserFromRecords extends CodeunitStatusaction {
	boolean configLoaded = false;
	String configFieldName = "";
	String configFieldEmail = "";
	ArrayList<Integer> configListOfGroups = new ArrayList<Integer>();
	
	boolean wasUserCreated = false;
	
	private void getConfigurations(int SagID, Session session) {
		if ( !configLoaded ) {
			this.configFieldName = session.getSolutionCodeunitConfiguration(SagID, "FieldName.Name");
			this.configFieldEmail = session.getSolutionCodeunitConfiguration(SagID, "FieldName.Email");
			
			String groupList = session.getSolutionCodeunitConfiguration(SagID, "ListOfGroups");
			// ListOfGroups is split on single spaces, so "3 7" gives groups 3 and 7. A non-numeric
			// entry throws NumberFormatException, which execute catches and prints.
			String[] groupSeperated = groupList.split(" ");
			for (int i=0; i<groupSeperated.length; i++) {
				this.configListOfGroups.add(Integer.parseInt(groupSeperated[i]));
			}
			
			this.configLoaded = true;	
		}
	}
	
	@Override
	public void execute(int SagID, int DataID, int StatusID) {
		Session session = SessionFactory.getSession(this);	
		try {
			getConfigurations(SagID, session);
			createUserFromRecordData(SagID, DataID, session);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			session.close();
		}
	}

	private void createUserFromRecordData(int SagID, int DataID, Session session) throws SQLException, Exception {
		SolutionRecord record = session.getSolutionRecord(SagID, DataID);
		String createName = record.getValue(this.configFieldName);
		String createEmail = record.getValue(this.configFieldEmail);
		
		boolean newUser = true;
		newUser &= !Parser.isEmpty(createName);
		newUser &= !Parser.isEmpty(createEmail);
		// An empty name, an empty email or an empty group list each stop creation.
		newUser &= this.configListOfGroups.size() > 0;
		// Only look the user up when the record data is usable
		newUser = newUser && !UserHandler.existsUser(createEmail, session.getConnection());
		
		if (newUser) {
			createUser(createName, createEmail, configListOfGroups, session);
		}
	}
	
	private void createUser(String createName, String createEmail, ArrayList<Integer> createListOfGroups, Session session) throws SQLException {
		int newUserID = dk.p2e.blanket.form.handler.UserHandler.addUser(createName, createEmail, session.getConnection());
		// A non-positive id means no user was added, so no groups are attached. Group ids of zero
		// or below are skipped.
		if (newUserID > 0) {
			for (int i=0; i<createListOfGroups.size(); i++) {
				int newUserGroup = createListOfGroups.get(i); 
				if ( newUserGroup > 0 ) {
					dk.p2e.blanket.form.handler.UserHandler.addGroupToUser(newUserID, createListOfGroups.get(i), session.getConnection());
				}
			}
		}
	}

	@Override
	public void finalize() {
		// Do nothing
	}
}
