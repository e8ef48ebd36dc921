/*
 * Read-only virtual field whose value comes from an SQL subquery held in FieldConfig1. In
 * listings, getSelectSQL embeds the subquery in the main SELECT as a column aliased to FieldName.
 * For a new record, the default comes from running the same query once, with the value of the
 * field named by FieldDefault put in. FieldConfig2 chooses which views show the field, and no
 * search input is offered.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;

public class FieldSubselect extends Field{
    
    public FieldSubselect()
    { 
        
        isValueSelect = true;
        isValueVirtual = true;
        isSearchable = true;
    }
    
    @Override
    public void initialize(Command c, Security s)
    {
        // editField is set only after super, so the base initialization cannot turn editing back
        // on.
        super.initialize(c, s);
        
        editField = false;
        // Exports skip the display-mode check and keep the field's visibility.
        if ( c.flagExport ) return;
        
        // Mode 0, or any value outside 1 to 3, leaves visibility as the base class set it.
        int displayMode = Parser.getInteger(FieldConfig2);
        
        switch ( displayMode )
        {
            case 1: if ( ! c.listMode) showField = false; break; //kun i listevisning
            case 2: if ( ! ( c.itemEdit || c.itemMode )) showField = false; break; //kun editering og oprettelse
            case 3: if ( ! c.flagInclude ) showField = false; break; //kun i filtreret-liste
        }    
    }

    @Override
    public void setFieldValueToDefault(Security security)
    {
            FieldValue = getFieldDefaultValue();
    }
    
    @Override
    public String getFieldDefaultValue()
    {
        // No source field configured, or no field by that name, gives an empty default.
        if ( Parser.isEmpty(FieldDefault) ) return "";
        Field f = c.fields.getElementByFieldName(FieldDefault); 
        if ( f == null ) return "";
        String value = f.getFieldValue();
        return getNewRecordLookupValue(value);
    }
    
    /**
     * Runs the configured query with the criterion inlined as a string literal and returns the
     * first column of the first row, or null when no row matches or the query throws.
     */
    private String getNewRecordLookupValue(String criterionValue)
    {
         String sqlRaw = FieldConfig1;
 
          // Insert search criterion from the current record, escaped as an SQL string literal
          String quotedValue = "'" + (criterionValue == null ? null : criterionValue.replace("\\", "\\\\").replace("'", "''")) + "'";
          // Both the :name placeholder and a table-qualified column reference are replaced; e.g.
          // with FieldDefault Kode, both ":Kode" and "mytable.Kode" become the quoted value. A
          // null criterion is concatenated as the text null.
          sqlRaw = sqlRaw.replace( ":"+FieldDefault, quotedValue);
          sqlRaw = sqlRaw.replace( c.tablename+"."+FieldDefault, quotedValue);
          Connection conn = c.getConnection();
          ResultSet rs = null;
          try 
          {
              rs = conn.createStatement().executeQuery(sqlRaw);
              if ( rs.next() )
              {   
                  // Return result
                  return rs.getString(1);
              }
              else
              {   // zero rows selected
                  return null;
              }
          } 
          catch (Exception e) 
          {  
              // A failure is printed and treated the same as no match.
              e.printStackTrace();
              return null;
          }
          finally
          {
        	  DbClose.close(rs);
          }
    }
    
    @Override
    public String getSelectSQL(String tablename)
    {
        String subselect = FieldConfig1;
        // With no query, the column becomes an empty string literal, so the SELECT still yields
        // the alias.
        if ( Parser.isEmpty(subselect) ) return "'' as "+FieldName;
        // Only placeholders preceded by a space become tablename.column, which ties the subquery
        // to the outer row; e.g. "WHERE x = :Kode" becomes "WHERE x = mytable.Kode".
        subselect = subselect.replace(" :", " "+tablename+".");
        // LIMIT 1 keeps the subquery to one row; the check is case-sensitive and matches LIMIT
        // anywhere in the text.
        if ( ! subselect.contains("LIMIT") )
        {
          subselect += " LIMIT 1";  
        }
        return "("+subselect+") as "+FieldName;
    }
    
    @Override
    public String getSortingSQL()
    {
        // Sorting uses the alias produced by getSelectSQL.
        return "("+FieldName+")";
    }

    @Override
    public String renderItemShow()
    {
        // A null value renders as an empty string.
        return FieldValue==null?"":FieldValue;
    }

    @Override
    public String renderItemSearchField(int i)
    {
        // Returns an empty string, so no search input is rendered for this field.
        return "";
    }

    @Override
    public String renderItemSearchOperator(int i)
    {
        // Returns an empty string, so no search operator is rendered either.
        return "";
    }
    
    
}
