/*
 * Holds a mutable description of one grouping target: display title, qualified select expression,
 * raw field name, FROM text (initially the table, possibly replaced by a join), test type and data
 * type. StatisticsGroup applies the setters in sequence. Later join setters overwrite the select
 * name and FROM text set earlier.
 */
package dk.p2e.blanket.form.fields;

public class StatisticsGroupQuery
{
    public final static int TEST_AUTO = 0;
    public final static int TEST_CHI2 = 1;
    public final static int TEST_STUDENT = 2;

    int fieldID;
    private String fieldDisplay;
    private String fieldSystem;
    private String fieldSystemRaw;
    private String tablename;
    private int testType = TEST_AUTO;
   private int dataType = 0;

    public StatisticsGroupQuery(String tablename)
    {
        this.tablename = tablename;
    }

    /**
     * Qualifies the select name with the current tablename, so it must run before any setter that
     * replaces tablename with a join.
     */
    public void setFieldInformation(String displayTitle, String systemName, int testtype, int datatype)
    {
        fieldDisplay = displayTitle;
        fieldSystemRaw = systemName;
        fieldSystem = tablename + "." + systemName;
        testType = testtype;
        dataType = datatype;
    }

   /**
    * Same as the four-argument form but leaves dataType untouched.
    */
   public void setFieldInformation(String displayTitle, String systemName, int testtype)
   {
      fieldDisplay = displayTitle;
      fieldSystemRaw = systemName;
      fieldSystem = tablename + "." + systemName;
      testType = testtype;
   }

    /**
     * The expression is used verbatim as the select name, without table qualification.
     */
    public void setFieldExpression(String displayTitle, String systemName, int testtype)
    {
        fieldDisplay = displayTitle;
        fieldSystemRaw = systemName;
        fieldSystem = systemName;
        testType = testtype;
    }

    /**
     * Changes only the selected column; the FROM text must be set separately through setJoinFrom.
     */
    public void setJoinSelect(String table, String field)
    {
        fieldSystem = table + "." + field;
        fieldSystemRaw = field;
    }

    public void setJoinFrom(String s)
    {
        tablename = s;
    }

    public void setTestType(int i)
    {
        testType = i;
    }


    public void setDataType(int i)
    {
        dataType = i;
    }

    /**
     * For example ("Name", "T", "U", "Owner", "UserID") gives FROM "T LEFT JOIN U ON
     * U.UserID=T.Owner" and select name "U.Name".
     */
    public void setJoinSelectFrom(String fieldSelect, String mainTable, String joinTable, String fieldKeyMain, String fieldKeyJoin)
    {
        tablename = mainTable + " LEFT JOIN " + joinTable + " ON " +
                joinTable + "." + fieldKeyJoin + "=" +
                mainTable + "." + fieldKeyMain;

        fieldSystem = joinTable + "." + fieldSelect;
        fieldSystemRaw = fieldSelect;
    }

    public String getDisplayName()
    {
        return fieldDisplay;
    }

    public String getFieldSystemName()
    {
        return fieldSystemRaw;
    }

    public String getSelectName()
    {
        return fieldSystem;
    }

    public String getTablename()
    {
        return tablename;
    }

    public int getTestType()
    {
        return testType;
    }


    public int getDataType()
    {
        return dataType;
    }
}
