/*
 * Loads the news items visible to the current user: items whose display window covers now and
 * whose display group is in the user's group list, each joined with the creating user's row.
 * getNews appends the SQL group list from Security to the fixed query and wraps the rows in a
 * NewsList.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.NewsItem;
import dk.p2e.blanket.form.objects.NewsList;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class NewsHandler {

    /**
     * The statement ends with "IN ", so the caller must append a group list in SQL IN form. A NULL
     * DisplayStart or DisplayEnd leaves that side of the window open.
     */
    static String sql = "SELECT "
            + "*, "
            + "user.UserID as UserID, "
            + "user.Name as Name "
            + "FROM " + DbNames.NEWS + " JOIN " + DbNames.USER + " ON CreatedBy = user.UserID"
            + " WHERE "
            + "(DisplayStart IS NULL OR DisplayStart <= NOW()) AND "
            + "(DisplayEnd IS NULL OR DisplayEnd >= NOW()) AND "
            + "DisplayGroupID IN ";

    public static NewsList getNews(Security s, Connection conn) {
        String list = s.getGroupListSql();
        String uSql = sql + list;

        NewsList result = new NewsList(list);
        ResultSet rs = null;

        try {
            // Any exception is printed, and the items read so far are still returned. The result
            // set is closed in every case.
            rs = conn.createStatement().executeQuery(uSql);
            while (rs.next()) {
                NewsItem n = new NewsItem(
                        rs.getInt("NewsID"),
                        rs.getString("HeaderText"),
                        rs.getString("ContentBody"),
                        rs.getInt("UserID"),
                        rs.getString("Name"),
                        rs.getString("CreatedAt"));
                result.addNews(n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return result;
    }

    public static void signalNewsChanged() {
    }

}
