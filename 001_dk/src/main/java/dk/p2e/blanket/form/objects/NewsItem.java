/*
 * Holds one news entry and renders it as an HTML block through toString: a wrapper div with a
 * per-item id, followed by header, body and author paragraphs styled with StyleNames classes. The
 * header text and the author name pass through escapeHtml.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.html.StyleNames;

/**
 * Data container for a newsitem
 */
@SuppressWarnings("ConstantConditions")
public class NewsItem {

    int id;

    String headerIcon;
    String headerText;
    String contentBody;
    String contentMore;

    int authorUserID = 0;
    String authorName = "";
    String authorDate = "";

    String out = "";
    boolean isRead = false;

    public NewsItem(int NewsID, String header, String content, int authorUserID, String authorName, String authorDate) {
        this.id = NewsID;
        this.headerText = header;
        this.contentBody = content;

        this.authorUserID = authorUserID;
        this.authorName = authorName;
        this.authorDate = authorDate;
    }

    /**
     * Render the newsitem into a single HTML string
     * @return String content
     */
    @Override
    public String toString() {

        StringBuilder s = new StringBuilder();
        // The element id joins the prefix and the number, so item 7 gets tsNews7.
        s.append("<div class='").append(StyleNames.NEWS_ITEM).append("' id='tsNews" + id + "'>");

        s.append("<p class='").append(StyleNames.NEWS_ITEM_HEADER).append("'>").append(escapeHtml(headerText)).append("</p>");
        // The body is appended unchanged, so any markup it contains is rendered as HTML.
        s.append("<p class='").append(StyleNames.NEWS_ITEM_CONTENT).append("'>").append(contentBody).append("</p>");
        s.append("<p class='").append(StyleNames.NEWS_ITEM_AUTHOR).append("'>");
        s.append("<span>").append(escapeHtml(authorName)).append("</span>");
        s.append("</p>");

        s.append("</div>");
        return s.toString();
    }

    private static String escapeHtml(String text) {
        // Null passes through unchanged, and StringBuilder then writes it as the text null. Each
        // of the five special characters becomes an entity, so a<b & 'c' turns into a&lt;b &amp;
        // &#39;c&#39;.
        if (text == null) {
            return null;
        }
        StringBuilder r = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': r.append("&amp;"); break;
                case '<': r.append("&lt;"); break;
                case '>': r.append("&gt;"); break;
                case '"': r.append("&quot;"); break;
                case '\'': r.append("&#39;"); break;
                default: r.append(ch);
            }
        }
        return r.toString();
    }
}
