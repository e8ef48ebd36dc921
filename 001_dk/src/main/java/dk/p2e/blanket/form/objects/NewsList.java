package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.form.Command;

import java.util.Vector;

/**
 * Data container for the newsitem vector in the render
 */
public class NewsList {

    String groupListSql = "";

    public NewsList(String list) {
        this.groupListSql = list;
    }
    Vector<NewsItem> news = new Vector<>();

    public void addNews(NewsItem n) {
        news.add(n);
    }

    /**
     * Render the newsvector into a single string
     *
     * @param c
     * @return String content
     */
    public String render(Command c) {
        // With no items the result is "", so not even the header is shown.
        boolean noNews = true;

        StringBuilder s = new StringBuilder();
        s.append("<div class='newsList'>");
        // c.language must be set; the header text comes from the current language.
        s.append("<div class='newsListHeader'>").append(c.language.NewsHeader).append("</div>");

        for (int i = 0; i < news.size(); i++) {
            s.append(news.get(i).toString());
            noNews = false;
        }
        s.append("</div>");
        if (noNews) {
            return "";
        } else {
            return s.toString();
        }
    }
}
