package dk.p2e.blanket.codeunit;

import java.sql.Connection;

/** An example for a "Translator" codeunit. This class is used to return a value to a specific field as 
 * it is calculated depending on the parameters {@code config} and {@code value}. */
public class ExampleTranslator extends CodeunitTranslator {

	public ExampleTranslator(){
	}
	
	@Override
	public String execute(String config, String value, Connection conn) {
		// A null value is treated as empty; for example, value null and config "x" give "Hello
		// did you know that: x".
		if (value==null){
			value = "";
		}
		value = "Hello "+value+" did you know that: "+config;
		return value;
	}

}
