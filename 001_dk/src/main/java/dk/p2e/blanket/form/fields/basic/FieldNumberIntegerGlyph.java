package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

//**********************************************************************************************************************
/**
 * Enumeration Glyph
 *
 */
public class FieldNumberIntegerGlyph extends FieldNumberInteger {

  /**
   * Base constructor.
   */
  public FieldNumberIntegerGlyph() {
    isGroupable = true;
  }


  // -- Values ------------------------------------------------------------------------------
  int glyphCount = 0;
  String glyphFolder = "";
  Vector<String> names = new Vector<String>();
  Vector<String> numbers = new Vector<String>();
  Vector<String> namesValue = new Vector<String>();


  /**
   * Initialize.
   * @param c Current Request context.
   * @param s Current User session.
   */
  @Override
  public void initialize(Command c, Security s) {
    // The parent initialize also sets width and separator from its settings before glyph setup.
    super.initialize(c, s);

    glyphFolder = FieldConfig1;
    glyphCount = Parser.getInteger(FieldConfig2);
    // A missing or zero count defaults to 4 glyphs.
    if (glyphCount==0) glyphCount=4;
    if (Parser.isEmpty(glyphFolder)) glyphFolder = "color_dots";
    // Relative folders are resolved under icons/enumeration; a leading "/" keeps the path as
    // given.
    if (!glyphFolder.startsWith("/")) glyphFolder = "icons/enumeration/" + glyphFolder;

    // Option sets by count: 2 gives {1,3}, 3 gives {1,2,3}, 4 and 5 give {1..4}, and 6 gives
    // {1..6}.
    setOption(1);
    if (glyphCount!=2) setOption(2);
    setOption(3);
    if (glyphCount>3) setOption(4);
    if (glyphCount==6) {
      setOption(5);
      setOption(6);
    }

    // Add categories to handler (names are not used)
    getCategoryHandler().addExtraCategories(numbers, namesValue);
  }

  private void setOption(int nr) {
    numbers.add("" + nr);
    names.add(getGlyphPath(glyphFolder, nr));
    namesValue.add("S"+nr);  // Category value is the number prefixed with a letter.
  }

  private static String getGlyphPath(String glyphFolder, int nr ) {
    // Zero, which includes empty or non-numeric values, renders no image.
    if (nr==0) return "";
    return "<img class='tsFieldSymbol' src='" + glyphFolder + "/" + nr + ".png" + "' title='" + nr + "'/>&nbsp;";
  }

  /**
   * Show value as flag symbol.
   * @return html to view a flag for a number.
   */
  @Override
  public String renderItemShow() {
    if (c.flagNoLinks) return super.renderItemShow();

    int nr = Parser.getInteger(FieldValue);
    return getGlyphPath(glyphFolder, nr);
  }

  /**
   * Edit value in flags.
   * @return html to select between different flags.
   */
  @Override
  public String renderItemEdit() {
    // Without links the edit view falls back to the plain parent show output.
    if (c.flagNoLinks) return super.renderItemShow();
    return ElementInput.renderRadioButtons(HttpNames.DATA_PREFIX + FieldName, FieldValue, names, numbers, false);
  }

  /**
   * Render values to select.
   * @param i item index
   * @return html with glyphs
   */
  @Override
  public String renderItemSearchField(int i) {
    return ElementInput.renderRadioButtons(HttpNames.QUERY_VALUE_PREFIX + i, "", names, numbers, false);
  }

  /**
   * Validate that the value does not exceed the glyph count, unless it is unchanged.
   * @param newValue Value to test.
   * @return True if valid.
   */
  @Override
  public boolean validateValue(String newValue) {
    int val = Parser.getInteger(newValue);
    // Values above the glyph count are rejected unless they equal the stored value; zero and
    // negative values always pass.
    if (val > glyphCount && val != Parser.getInteger(FieldValue)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Render all images and numbers in an html table.
   * @return Html.
   */
  public static String sampleTable = null;
  public static String generateSampleTable(String path) {
    // Cached in a static field after the first call, and that includes a table built after a
    // failed query.
    if (sampleTable != null) return sampleTable;
    String folder = path + "icons/enumeration/";
    String sql = "SELECT ConfigName, ConfigValue FROM systemconfigvalue WHERE ConfigGroupID=1 ORDER BY SortOrder, ConfigName";
    Connection conn = DbConnection.getConnectionLive();
    ResultSet rs = null;
    StringBuilder s = new StringBuilder();
    try {
      rs = conn.createStatement().executeQuery(sql);
      s.append("<table>\n");
      while(rs.next()) {
        s.append("<tr><td>").append(rs.getString(1)).append("</td><td>");
        // Folders whose names start with "flow" show 6 glyphs; all others show 4.
        int icons = rs.getString(2).startsWith("flow") ? 6 : 4;
        for (int i = 1; i<=icons; i++) {
          s.append(" ").append(getGlyphPath(folder+rs.getString(2), i));
        }
        s.append("</td></tr>\n");
      }
      s.append("</table>\n");
    } catch (Exception e) {
      e.printStackTrace();
    } finally { DbClose.close(conn, rs); }
    sampleTable = s.toString();
    return sampleTable;
  }

  /**
   * Debug and test.
   * @param args Command line arguments.
   */
  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    Policy.debugExceptions = true;
    System.out.print(generateSampleTable("../"));
  }
}
