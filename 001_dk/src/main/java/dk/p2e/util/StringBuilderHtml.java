/*
 * Builds an HTML fragment through chained appends onto a wrapped StringBuilder, prefixing each tag
 * with one tab per nesting level. The div and p start methods write the tag at the current depth
 * and then go one level deeper. The matching end methods step back first so the closing tag lines
 * up with the opening one. append(String) adds raw text with no indent or escaping.
 */
package dk.p2e.util;

public class StringBuilderHtml {

  StringBuilder builder;
  
  public StringBuilderHtml() {
    builder=new StringBuilder();
  }
  
  public StringBuilderHtml(String string) {
    builder=new StringBuilder(string);
  }
  
  @Override
  public String toString() {
    return builder.toString();
  }

  public StringBuilderHtml append(String s) {
    builder.append(s);
    return this;
  }
  
  /**
   * Current nesting depth; only the start and end methods change it, and a surplus end drives it
   * negative, where no tabs are written.
   */
  int indent=0;
  private void addIndenting() {
    for(int i=0; i<indent; i++) {
      builder.append("\t");
    }
  }
  
  public StringBuilderHtml appendDivStart() {
    addIndenting();
    builder.append("<div>\n");
    indent++;
    return this;
  }
  
  public StringBuilderHtml appendDivStart(String className) {
    addIndenting();
    builder.append("<div class='").append(className).append("'>\n");
    indent++;
    return this;
  }
  
  /**
   * Decrementing before indenting aligns the closing tag: a start at depth 1 writes one tab and
   * moves to 2, and the end moves back to 1 and writes one tab.
   */
  public StringBuilderHtml appendDivEnd() {
    indent--;
    addIndenting();
    builder.append("</div>\n");
    return this;
  }
  
  public StringBuilderHtml appendParagraphStart() {
    addIndenting();
    builder.append("<p>\n");
    indent++;
    return this;
  }
  
  public StringBuilderHtml appendParagraphStart(String className) {
    addIndenting();
    builder.append("<p class='").append(className).append("'>\n");
    indent++;
    return this;
  }
  
  public StringBuilderHtml appendParagraphEnd() {
    indent--;
    addIndenting();
    builder.append("</p>\n");
    return this;
  }


  
  /**
   * No newline follows the tag, so the next output continues on the same line.
   */
  public StringBuilderHtml appendImage(String url) {
    addIndenting();
    // Writes an img tag with a src attribute.
    builder.append("<img src='").append(url).append("'/>");
    return this;
  }
  
  public StringBuilderHtml appendImageParagraph(String url) {
    addIndenting();
    builder.append("<p><img src='").append(url).append("'/></p>\n");
    return this;
  }
  
  public StringBuilderHtml appendHeader3(String content) {
    addIndenting();
    builder.append("<h3>").append(content).append("</h3>\n");
    return this;
  }
  
  public StringBuilderHtml appendHeader3(String className, String content) {
    addIndenting();
    builder.append("<h3 class='").append(className).append("'>").append(content).append("</h3>\n");
    return this;
  }
  
  
  /**
   * Class name and content go in unescaped, as in the other methods, so any markup in them reaches
   * the output as is.
   */
  public StringBuilderHtml appendSpan(String className, String content) {
    addIndenting();
    builder.append("<span class='").append(className).append("'>").append(content).append("</span>\n");
    return this;
  }
  
  public StringBuilderHtml appendParagraph(String className, String content) {
    addIndenting();
    builder.append("<p class='").append(className).append("'>").append(content).append("</p>\n");
    return this;
  }
  
  public StringBuilderHtml appendParagraphEmpty() {
    addIndenting();
    builder.append("<p></p>\n");
    return this;
  }
  
  public StringBuilderHtml appendNewline(String className, String content) {
    addIndenting();
    builder.append("<br/>\n");
    return this;
  }
  
  public StringBuilderHtml appendSeperator(String className, String content) {
    addIndenting();
    builder.append("<hr/>\n");
    return this;
  }
  
  /**
   * Demo: the outer div sits at depth 0, the inner div at 1 and the spans at 3.
   */
  public static void main(String[] args) {
    StringBuilderHtml s=new StringBuilderHtml();
    s.appendDivStart("what")
    .appendDivStart()
    .appendParagraphStart("foobar")
     .appendSpan("foo", "Hello")
     .appendSpan("bar", "World")
    .appendParagraphEnd()
    .appendParagraph("barfoo", "OTHER STUFF")
    .appendDivEnd()
    .appendDivEnd();
    System.out.println(s.toString());
  }
}
