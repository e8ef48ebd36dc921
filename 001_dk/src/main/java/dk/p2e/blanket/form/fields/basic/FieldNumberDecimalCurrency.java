/*
 * Currency variant of the decimal field that formats display values and parses input through
 * FormatNumberCurrency, using the command's language. Both conversions read c.language, so a
 * command must be assigned first. main does this with a default command and prints a few sample
 * conversions.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.FormatNumberCurrency;

public class FieldNumberDecimalCurrency extends FieldNumberDecimal
{
	public FieldNumberDecimalCurrency()
    {
		 super();
         isGroupable = false;
    }

    @Override
    public String translateDisplayValue(String newValue)
    {
        return FormatNumberCurrency.formatCurrency(newValue,c.language);
    }

    @Override
    public String translateInputValue(String newValue)
    {
    	return FormatNumberCurrency.parseCurrency(newValue,c.language);
    }

    public static void main(String args[])
    {
    	// Sets a direct database connection without the pool, which the default command below is
    	// then created against.
    	Policy.connectionPoolActive = false;
    	DbConnection.setConnectionInformation(1,"localhost","sampledb","sampledbtest","DB_USER","DB_PASSWORD");
    	FieldNumberDecimalCurrency test = new FieldNumberDecimalCurrency();
    	// The command must be assigned before either conversion is called, since both read its
    	// language.
    	test.c = CommandFactory.getDefaultCommand(true);
    	System.out.println("I: "+test.translateInputValue("2.66 M"));
    	System.out.println("I: "+test.translateInputValue("2.661 t"));
    	System.out.println("I: "+test.translateInputValue("2,661 mio"));
    	System.out.println("O: "+test.translateDisplayValue("345"));
    	System.out.println("O: "+test.translateDisplayValue("12345"));
    	System.out.println("O: "+test.translateDisplayValue("1234567"));
    	System.out.println("O: "+test.translateDisplayValue("1234567890"));
    }
}
