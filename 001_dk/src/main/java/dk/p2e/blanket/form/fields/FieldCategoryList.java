/*
 * Maps field values to category items loaded for one field id and picks one per value by the
 * list's value type: the nearest lower interval start for floats, or an exact match (created on a
 * miss) for specific values. The constructor loads rows sorted by start value and falls back to
 * two default categories when none exist. The enumeration and extra setters can later rebuild the
 * list. Every public rendering method routes through getCategory. getSql builds a UNION count
 * query that buckets a column by the same intervals.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class FieldCategoryList
{
   /**
    * Raw Vector of FieldCategoryItem, ascending by start value when loaded from the database;
    * getClosest depends on that order.
    */
   Vector categoryItems = new Vector();

   int valueType;
   public final static int TYPE_FLOAT = 1;
   public final static int TYPE_SPECIFIC = 2;
   public final static int TYPE_PERIOD = 3;
   /**
    * Cleared for TYPE_SPECIFIC so cell tooltips show only the category name, not the value in
    * brackets.
    */
   boolean displayValues = true;

   /**
    * True only while the fallback categories are in use; it gates
    * setDefaultCategoriesEnumerationColors.
    */
   boolean isDefault = false;

   public FieldCategoryList(int FeltID, int type, Connection conn) throws Exception
   {
      valueType = type;
      if(type==TYPE_SPECIFIC)
        displayValues = false;

      loadCategories(FeltID, conn);
      // No rows, or a query failure swallowed by loadCategories, leaves the list empty, so the
      // defaults are installed.
      if (size() == 0)
      {
         setDefaultCategories();
      }
   }

   public String styleContent(String value)
   {
      return getCategory(value).styleContent(value);
   }

   public String getColorCell(String value)
   {
      return getCategory(value).getColorCell(value, displayValues);
   }

   public String getColorValue(String value)
   {
      return getCategory(value).CategoryColor;
   }


   public String getColorSquare(String value)
   {
      return getCategory(value).getColorSquare();
   }

    public String getTitle(String value)
    {
        return getCategory(value).Category;
    }
    
    public String getImage(String value)
    {
        return getCategory(value).CategoryImage;
    }

   public int size()
   {
      return categoryItems.size();
   }

   public boolean isDefault()
   {
      return isDefault;
   }

   private FieldCategoryItem getCategory(String value)
   {
      // Convert value to double
      double valueNumeric = 0;
      try
      {
         // An empty string maps to 0 and "3.5" to 3.5; unparseable text such as "abc" falls back
         // to its length, 3, so non-numeric text is bucketed by length.
         valueNumeric = value.isEmpty() ? 0 : Double.valueOf(value);
      }
      catch (Exception e)
      {
         valueNumeric = value.length();
      }

      switch (valueType)
      {
         case TYPE_FLOAT:
            return getClosest(valueNumeric);

         case TYPE_SPECIFIC:
            return getSpecific(valueNumeric);

         case TYPE_PERIOD:
            return getAgeGroup(valueNumeric);
      }
      return null;
   }


   /**
    * Linear search for an exact start value. On a miss it appends a new item with the default
    * "N/A" category and an empty colour, so later lookups of the same value reuse it and the list
    * grows.
    */
   private FieldCategoryItem getSpecific(double value)
   {
      for (int i = 0; i < categoryItems.size(); i++)
      {
         FieldCategoryItem test = (FieldCategoryItem)categoryItems.get(i);
         if (test.IntervalStartValue == value)
            return test;
      }
      // New value!
      FieldCategoryItem missing = new FieldCategoryItem();
      missing.IntervalStartValue = value;
      categoryItems.add(missing);
      return missing;
   }

   /**
    * Scans from the highest start downward and returns the first item whose start is at most the
    * value. With starts 0, 10 and 20, a value of 15 gives the 10 item and 20 gives the 20 item. A
    * value below every start ends the loop on the first item, and an empty list returns null.
    */
   private FieldCategoryItem getClosest(double value)
   {
      FieldCategoryItem test = null;
      for (int i = categoryItems.size()-1; i >= 0; i--)
      {
         test = (FieldCategoryItem)categoryItems.get(i);
         if (test.IntervalStartValue == value)
            return test;
         else if (test.IntervalStartValue < value)
            return test;
      }
      return test;
   }

   private FieldCategoryItem getAgeGroup(double value)
   {
      return null;
   }

   /**
    * Any query failure is swallowed and leaves the list empty, which makes the constructor install
    * the defaults; the result set is closed in finally either way.
    */
   private void loadCategories(int FeltID, Connection conn)
   {
      String sql = "SELECT * FROM " + DbNames.FORMFELTKATEGORI +
              " WHERE FeltID=" + FeltID +
              " ORDER BY IntervalStartValue";

      ResultSet rs = null;
      try
      {
         rs = conn.createStatement().executeQuery(sql);
         while (rs.next())
         {
            addCategoryItem(
                    rs.getDouble("IntervalStartValue"),
                    rs.getString("Category"),
                    rs.getString("CategoryColor"),
                    rs.getString("CategoryImage")
            );
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         DbClose.close(rs);
      }
   }

   /**
    * With TYPE_FLOAT these give 0 up to just below 1, for example 0.5, as Empty in red, and 1 or
    * more as Value in green.
    */
   private void setDefaultCategories()
   {
      isDefault = true;

      addCategoryItem(0, "Empty", "red", null);
      addCategoryItem(1, "Value", "green", null);
   }

   /**
    * Acts only while the defaults are in use. It replaces them with a grey Empty at 0 plus one
    * item per entry, parsing number[i] as an integer. names and color must be at least as long as
    * number, and a NumberFormatException from a bad number propagates.
    */
   public void setDefaultCategoriesEnumerationColors(String[] number, String[] names, String[] color)
   {
      if (isDefault)
      {
         categoryItems = new Vector();
         addCategoryItem(0, "Empty", "grey", null);

         for (int i = 0; i < number.length; i++)
         {
            double value = 1.0*Integer.parseInt(number[i]);
            addCategoryItem(value, names[i], color[i], null);
         }
         isDefault = false;
      }
   }

   /**
    * Unlike the enumeration setter, it rebuilds unconditionally, colours every entry grey and
    * clears isDefault.
    */
   public void addExtraCategories(Vector<String> number, Vector<String> names)
   {
      categoryItems = new Vector();
      addCategoryItem(0, "Empty", "grey", null);

      for (int i = 0; i < number.size(); i++)
      {
         double value = 1.0*Integer.parseInt(number.get(i));
         addCategoryItem(value, names.get(i), "grey", null);
      }
      isDefault = false;
   }
   public void addCategoryItem(double value, String name, String color, String image)
   {
      FieldCategoryItem item = new FieldCategoryItem();
      item.IntervalStartValue = value;
      // A null name is stored as "" so getColorCell falls back to showing the raw content as its
      // tooltip.
      item.Category = name==null?"":name;
      item.CategoryColor = color;
      item.CategoryImage = image;

      categoryItems.add(item);
   }


   /**
    * Emits one COUNT(*) per band and unions them. An N/A band covers values below the first start
    * or NULL. Each band from a start up to the next start takes the lower item's category, and the
    * last band covers everything at or above the last start. For example, starts 0 and 10 give
    * N/A, category 0 for 0 up to 10, and category 1 for 10 and above. whereClause must allow " AND
    * ..." to follow, and the list must be non-empty because get(0) is read.
    */
   public String getSql(String field, String table, String whereClause)
   {

      String sqlPart1 = " SELECT COUNT(*), '";
      String sqlPart2 = "' AS Category FROM " + table + " " + whereClause;

      StringBuilder sql = new StringBuilder();
      FieldCategoryItem test;
      FieldCategoryItem last = (FieldCategoryItem)categoryItems.get(0);

      // Before and empty
      sql.append(sqlPart1).append("N/A").append(sqlPart2);
      sql.append(" AND (").append(field).append(" < "+ last.IntervalStartValue).append(" OR ").append(field).append(" IS NULL )");

      // first value until last
      for (int i = 1; i < categoryItems.size(); i++)
      {
         test = (FieldCategoryItem)categoryItems.get(i);
         sql.append("\n UNION \n");
         sql.append(sqlPart1).append(clean(last.Category)).append(sqlPart2);
         sql.append(" AND ").append(field).append(" >= ").append(last.IntervalStartValue).append(" AND ").append(field).append(" < ").append("" + test.IntervalStartValue);
         last = test;
      }

      // last and above
      test = (FieldCategoryItem)categoryItems.get(categoryItems.size() -1);
      sql.append("\n UNION \n");
      sql.append(sqlPart1).append(clean(test.Category)).append(sqlPart2);
      sql.append(" AND ").append(field).append(" >= " + test.IntervalStartValue);

      // All into one
      return "SELECT * FROM (\n" + sql.toString() + "\n) AS AllData";
   }

    /**
     * Backslash-escapes single quotes so a category name can sit inside the quoted SQL literal;
     * null becomes "".
     */
    private String clean(String s)
    {
        if (s != null)
            return s.replace("'", "\\'");

        return "";
    }
}
