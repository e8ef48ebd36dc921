/*
 * Base class for fields that store a key into another table (lookupTablename.lookupKeyName) and
 * display the text of lookupValueExpression. Subclasses set those names and implement
 * setLookupWhere; the option query is built from lookupWhereJoin, lookupWhere, a filter and
 * lookupOrder. Outside editing, retrieveKeyValues is false and list SQL joins the lookup table
 * under an alias to select the text; in edit the raw key is selected and translated per value. The
 * parallel keys/elements vectors are filled once by loadSelectValues and shared by getSelectBox
 * and getTranslation. Text input is turned back into a key by reverseLookup.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElementsValidatation;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class FieldLookup extends Field
{
    protected String lookupTablename;
    protected String lookupKeyName;
    protected String lookupValueExpression;
    /**
     * Must start with "WHERE": reverseLookup strips "WHERE " and getQuicksearch places it right
     * after the table name, so additions begin with " AND".
     */
    protected String lookupWhere = "WHERE 1=1";

    /**
     * Applied only to edit options through getLookupItemsSqlFiltered; search boxes and
     * reverseLookup ignore it.
     */
    protected String lookupWhereFilter = " AND IsActive=1";

    /**
     * Orders by the second selected column, the display text.
     */
    protected String lookupOrder = " ORDER BY 2";

    /**
     * When true, non-numeric input is resolved to a key by its text.
     */
    protected boolean allowReverseLookup = true;

    // Bestem om Dropboxen skal vises som radio-knapper, hvilket er mest hensigtsmæssigt i tilfælde, hvor der er meget få
    // valgmuligheder, fx ved Ja-Nej valg...
    protected boolean useRadioButtons = false;
    protected boolean useRadioVertical = false;

    public FieldLookup()
    {
        super();
        isTypeReference = true;
        isSearchable = true;
    }

    /**
     * Unlike the no-argument constructor, this one leaves isTypeReference and isSearchable unset.
     */
    public FieldLookup( String tablename, String keyname, String value)
    {
        super();
        lookupTablename = tablename;
        lookupKeyName = keyname;
        lookupValueExpression = value;
    }

    // FieldConfig3: Bestemmer selector-typen.
    // 0 er default og ingen værdi
    // =1 giver radio-buttons horisontalt
    // =2 giver radio-buttons vertikalt
    int selectorType = 0;

    public void initialize( Command c, Security s )
    {
        // 0 keeps the dropbox, 1 gives horizontal radios, 2 gives vertical ones; any other nonzero
        // value still turns on radios but matches no case in getSelectBox, which then returns "".
        selectorType = Parser.getInteger(FieldConfig3);
        if( selectorType!=SELECTOR_LIST_DROPBOX )
        {
            useRadioButtons = true;
            // Radio buttons have no change event, so validation runs on click.
            validator.EventHandler = Validator.EVENT_ONCLICK;

            // Hvis feltet skal vises vertikalt, så sættes dette flag
            if( selectorType==SELECTOR_RADIO_VERTICAL )
            {
                useRadioVertical=true;
            }
        }

        // Hvis der vises vandrette eller lodrette radio buttons, skal alm. input-feltet være et silent-input.
        if( useRadioButtons )
        {
            // The visible radios carry the choice, so the ordinary input is silent.
            isValueSilent = true;
        }
    }


    public boolean retrieveKeyValues()
    {
        // Raw keys are read only when an editable field is being edited, or for COMMAND_HEAT;
        // otherwise the joined text is selected.
        if( (!c.itemEdit || !editField) && c.COMMAND != Command.COMMAND_HEAT)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public String getFieldResumeValue()
    {
        if( c.itemEdit && editField )
        {
            // In edit mode FieldValue holds the key, so the text is looked up; otherwise it
            // already holds the joined text.
            String where = lookupKeyName +" = '"+ DbConnection.escapeSQL(FieldValue)+"'";
            return DbConnection.dLookup( lookupValueExpression, lookupTablename, where, c.getConnection() );
        }
        else
        {
            return FieldValue;
        }

    }

    final static String lookupTableAsNamePostfix = "_lookup";

    protected String getlookupTableAsName()
    {
        // With FieldName "Status" the alias is "Status_lookup", so two lookup fields on the same
        // table get distinct aliases in one query.
        return FieldName+lookupTableAsNamePostfix;
    }

    public String getJoinSQL( String tablename )
    {
        if( !retrieveKeyValues() )
        {
            String lookupTableAsName = getlookupTableAsName();
            // LEFT JOIN keeps rows whose key is empty or has no match; their text comes back as
            // null.
            return " LEFT JOIN "+
                lookupTablename+" as "+lookupTableAsName+ " ON "+
                lookupTableAsName+"."+lookupKeyName+" = "+
                tablename+"."+FieldName;
        }
        return "";
    }

    @Override
    public String getSelectSQL( String tablename) {
        if( !retrieveKeyValues() )
        {
            String lookupTableAsName = getlookupTableAsName();
            return lookupTableAsName+"."+lookupValueExpression+" AS "+FieldName;
        }
        else
        {
            return tablename+"."+FieldName+" AS "+FieldName;
        }
    }

    public String getSortingSQL()
    {
        // Uses the alias without checking retrieveKeyValues, so the query must contain the join
        // from getJoinSQL.
        return getlookupTableAsName()+"."+lookupValueExpression;
    }

    protected abstract void setLookupWhere( Security s );

    public QuickSearchList getQuicksearch( Security s, Connection conn, Language l, int SagID )
    {
        // Refreshes lookupWhere first; this query uses neither lookupWhereFilter nor
        // lookupWhereJoin.
        setLookupWhere(s);
        QuickSearchList qs = new QuickSearchList( this );
        qs.addItemsDefault(l);

        String sql = "SELECT "+lookupKeyName+","+lookupValueExpression+
                   " FROM "+lookupTablename+" "+lookupWhere+" ORDER BY 2";
        qs.addItemsQuery( sql, conn );
        return qs;
    }

    public String renderItemSearchField( int i )
    {
        // Search offers every row with no filter, as a dropbox.
        return getSelectBox( HttpNames.QUERY_VALUE_PREFIX+i, "", getLookupItemsSqlAll(), true );
    }

    public String renderItemEdit()
    {
        // getSelectBox is evaluated before the concatenation, so jsTranslationFunction already
        // reflects any translateElements call it made.
        return getSelectBox( getFieldName(), FieldValue,
                             getLookupItemsSqlFiltered(), true, selectorType ) + jsTranslationFunction; 
    }

    protected String getLookupItemsSqlAll()
    {
        return getLookupItemsSql( "" );
    }

    protected String getLookupItemsSqlFiltered()
    {
        return getLookupItemsSql( lookupWhereFilter );
    }

    protected String getLookupItemsSql( String filter )
    {
        // With where "WHERE 1=1" and the default filter this yields "SELECT t.k, t.v FROM t WHERE
        // 1=1 AND IsActive=1 ORDER BY 2".
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append(lookupTablename).append(".").append(lookupKeyName).append(", ");
        sql.append(lookupTablename).append(".").append(lookupValueExpression);
        sql.append(" FROM ").append(lookupTablename);
        sql.append(lookupWhereJoin);
        sql.append(" ").append(lookupWhere);
        sql.append(filter);
        sql.append(lookupOrder);

        return sql.toString();
    }

    public boolean hasBeenUpdated = false;

    public String renderItemShow()
    {
        boolean needsTranslation = false;
        // A numeric FieldValue during edit or after updateValue is a key and needs one lookup;
        // otherwise it is already text and only goes through getTranslation.
        if( (c.itemEdit || hasBeenUpdated) && Parser.isInteger(FieldValue) )
        {
            needsTranslation = true;
        }

        if( needsTranslation )
        {
            return DbConnection.dLookup( lookupValueExpression, lookupTablename,
                lookupKeyName+"="+DbConnection.escapeSQL(FieldValue), c.getConnection() );
        }
        else
        {
            return getTranslation( getFieldValue() );
        }

    }

    public boolean updateValue( String newValue )
    {
        hasBeenUpdated = true;

        if( Policy.lookupCheckKeysAllways )
        {
        }
        return super.updateValue( newValue );
    }

    public String translateDisplayValue( String newValue )
    {
        String where = lookupKeyName +" = '"+ DbConnection.escapeSQL(newValue)+"'";

        // The column is table-qualified so it stays unambiguous when lookupWhereJoin is used
        // elsewhere; no match returns "".
        newValue = DbConnection.dLookup( lookupTablename+"."+lookupValueExpression, lookupTablename, where, c.getConnection() );
        if( newValue==null )
        {
            newValue = "";
        }
        return newValue;
    }

    public String translateInputValue( String newValue )
    {
        if( newValue==null )
        {
            return "";
        }
        if( allowReverseLookup && !newValue.equals( "" ) )
        {
            try
            {
                // "42" stays as a key, while "Open" goes to reverseLookup; numbers outside long
                // range also go to reverse lookup.
                Long.parseLong( newValue );
            }
            catch( NumberFormatException ex )
            {
                newValue = reverseLookup( newValue );
            }
        }

        return newValue;
    }
    
	protected String lookupWhereJoin = "";
	
    /**
     * Indicates that the lookup data should be presented in a single-column
     * drop-box.
     */
    public static final int SELECTOR_LIST_DROPBOX = 0;
    /**
     * Indicates that the lookup data should be presented in a radio-button bar.
     */
    public static final int SELECTOR_RADIO_NORMAL = 1;
    /**
     * Indicates that the lookup data should be presented as a vertical radio-button selector.
     */
    public static final int SELECTOR_RADIO_VERTICAL = 2;


    public String reverseLookup( String newValue )
    {
        Systemout.printsql( "Performing reverse lookup on '"+newValue +"' needed");
        if( !newValue.equals( "" ) )
        {
            // Stripping "WHERE " leaves a bare condition: "WHERE FeltID = 7 AND Category = 'A'"
            // becomes "FeltID = 7 AND Category = 'A'".
            String where = lookupWhere +" AND "+lookupValueExpression +" = '"+ DbConnection.escapeSQL(newValue)+"'";
            where = where.replace( "WHERE ","" );
            newValue = DbConnection.dLookup( lookupTablename+"."+lookupKeyName, lookupTablename+lookupWhereJoin, where, c.getConnection() );
            if( newValue==null )
            {
                // On failure the policy either clears the value or keeps null with ErrorMessage
                // set, and validateValue then rejects the null.
                if( Policy.lookupIgnoreErrors )
                {
                    newValue = "";
                }
                else
                {
                    ErrorMessage = "Reverse lookup failed for: "+where;
                }
            }
        }
        return newValue;
    }

    protected boolean validateValue( String newValue )
    {
        if( newValue==null )
        {
            // A failed reverse lookup that left null is rejected here before the parent's checks.
            return false;
        }
        return super.validateValue( newValue );
    }


    /**
     * The list of keys for the selection box
     */
    public Vector keys = new Vector();

    /**
     * The list of values for the selection box
     */
    public Vector elements = new Vector();

    public String getSelectBox( String itemname, String itemvalue, String sql, boolean allowNull )
    {
        return getSelectBox( itemname, itemvalue, sql, allowNull, SELECTOR_LIST_DROPBOX );
    }

    public String getSelectBox( String itemname, String itemvalue, String sql, boolean allowNull, int selectorType )
    {
        // The vectors are loaded only once per instance, so later calls reuse them even if sql or
        // allowNull differ, including a load already done by getTranslation.
        if( keys.isEmpty() && elements.isEmpty() )
        {
            loadSelectValues( sql, allowNull,c.getConnection() );
			translateElements ();
        }

        // A stored key missing from the options, such as a row no longer matched by the filter, is
        // appended with " [!]" so the current value stays selectable.
        if( Parser.isInteger( itemvalue ) && !keys.contains( itemvalue ) )
        {
            // Record has been deleted but view not refreshed
            String oldValue = DbConnection.dLookup( lookupValueExpression, lookupTablename,
                                  lookupKeyName+"="+itemvalue, c.getConnection() );
            keys.add( itemvalue );
            elements.add( oldValue + " [!]");
        }

        // No options at all renders nothing.
        if( keys.size() > 0 ) {
            switch(selectorType) {
                case SELECTOR_LIST_DROPBOX: return ElementInput.renderSelectBox( itemname, itemvalue, elements, keys );
                case SELECTOR_RADIO_NORMAL: return ElementInput.renderRadioButtons( itemname, itemvalue, elements, keys, false );
                case SELECTOR_RADIO_VERTICAL: return ElementInput.renderRadioButtons( itemname, itemvalue, elements, keys, true  );
            }
        }
        return "";
    }

    /**
     * @param allowNull Whether a blank element is added before the loaded elements.
     */
    public void loadSelectValues( String sql, boolean allowNull, Connection conn )
    {
        int columns = 0;
        int row = 0;
        ResultSet rs = null;
        if( Policy.debugQuerySQL ) Systemout.printsql(sql);

        try
        {
            rs = conn.createStatement().executeQuery( sql );
            columns = rs.getMetaData().getColumnCount();

            // A blank first entry is added for nullable dropboxes or in list mode, but not for
            // radio buttons outside list mode.
            if( (allowNull && !useRadioButtons) || c.listMode )
            {
                keys.add( "" );
                elements.add( "" );
                row++;
            }

            while( rs.next() )
            {
                if( columns < 2 )
                {
                    // A one-column result fills only elements, so keys stays shorter than
                    // elements.
                    elements.add( rs.getString( 1 ) );
                }
                else
                {
                    String id = rs.getString( 1 );
                    keys.add( id );

                    String element = "";
                    for( int i=2; i<=columns; i++ )
                    {
                        // Columns two onward are joined by spaces: a row ("7", "Open", "Case")
                        // gives key "7" and element "Open Case".
                        element += rs.getString( i ) +" ";
                    }

                    elements.add( element.trim() );
                }
                row++;
            }
        }
        catch( SQLException ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            DbClose.close(rs);
        }
    }

    // JavaScript-funktion til at oversætte text elementerne i dropboxen.
    String jsTranslationFunction = "";
	public void translateElements() {
		
		if (c.useI18N) {
		
			// Function needs to be translated with dropbox elements in edit view.
			if(c.itemEdit) {
				// The script is built from the untranslated texts, before the loop below replaces
				// them.
				jsTranslationFunction = ScriptElementsValidatation.getTranslatorMethod(FieldName,keys,elements);
			}
			
			for (int i = 0; i < elements.size(); i++) {
				String text = (String) elements.get(i);
				int lookupId = Parser.getInteger(keys.get(i));
				// Entries whose key does not parse to a positive id, such as the blank entry, keep
				// their text.
				if (lookupId > 0) {
					String i18n = getTranslation (lookupId, text);
					elements.set(i, i18n);
				}
			}
		}

	}
	
	// Virtual method
	public String getTranslation( int LookupId, String name ) {
		// The base version returns the text unchanged; subclasses may return a translation for the
		// id.
		return name;
	}
	
    public String getTranslation ( String name ) {
    	
    	if (c.useI18N) {
    	
        	// Vektorerne er ikke fyldt op endnu.
        	if (this.keys.isEmpty() && this.elements.isEmpty()) {
        		// Loads every row with no blank entry; a later getSelectBox then reuses these
        		// vectors.
        		loadSelectValues( this.getLookupItemsSqlAll(), false, c.getConnection() );
        	}
        	
        	// Find elementet med denne værdi
    		for (int i = 0;i < this.elements.size(); i++) {
    			// The first element equal to the text supplies the key; with no match the text is
    			// returned as is.
    			if (this.elements.get(i).equals(name)) {
    				return getTranslation ( Parser.getInteger((this.keys.get(i))), name );
    			}
    		}
    	}
		return name;
    }

}
