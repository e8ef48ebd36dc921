/*
 * Loads every userflag row for one user through the given connection and groups the rows by their
 * SagID and DataID pair, so a page can ask whether a pair is flagged and get its HTML. The
 * constructor fills the map once. addFlag, hasFlag and render all build the same "SagID@DataID"
 * key through getKey, so a lookup for one pair sees every row stored for it.
 */
package dk.p2e.blanket.form.objects.user;

import dk.p2e.util.DbClose;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class FlagContainer implements Serializable {
	/**
	 * Keyed by getKey; each value holds all rows sharing one pair, in result-set order.
	 */
	HashMap<String, FlagItemList> flagItems = new HashMap<String, FlagItemList>();

	public FlagContainer(final int UserID, final Connection conn) {
		ResultSet rs = null;
		try {
			final String sql = "SELECT * FROM userflag WHERE UserID=" + UserID;
			final Statement st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				final FlagItem f = new FlagItem();
				f.ID = rs.getInt("ID");
				f.SagID = rs.getInt("SagID");
				f.DataID = rs.getInt("DataID");
				f.comment = rs.getString("Comment");
				f.flagColor = rs.getInt("FlagtypeID");
				f.doNotify = rs.getBoolean("DoNotifyOnStatusChange");
				addFlag(f);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
	}

	private void addFlag(final FlagItem f) {
		final String key = getKey(f.SagID, f.DataID);
		// A row whose pair was already seen is appended to the existing list, so rows with the
		// same pair never overwrite each other.
		if (hasFlag(f.SagID, f.DataID)) {
			flagItems.get(key).itemList.add(f);
		} else {
			final FlagItemList fil = new FlagItemList();
			fil.addItem(f);
			flagItems.put(key, fil);
		}
	}

	public boolean hasFlag(final int SagID, final int DataID) {
		return flagItems.containsKey(getKey(SagID, DataID));
	}

	private String getKey(final int SagID, final int DataID) {
		return SagID + "@" + DataID;
	}

	public String render(final int SagID, final int DataID) {
		final FlagItemList f = flagItems.get(getKey(SagID, DataID));
		if (f != null) {
			return f.render();
		}
		// An unflagged pair renders as an empty string.
		return "";
	}

}
