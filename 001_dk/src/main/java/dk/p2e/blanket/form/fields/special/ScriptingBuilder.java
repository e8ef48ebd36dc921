/*
 * Runs a JavaScript snippet against named string values. The constructor prepares an engine and
 * its bindings, setValue stores the values, and evaulate runs the script with generated helper
 * functions. getValue then reads the values back, including any the script changed. The script
 * variable changes collects the names passed to the script's setValue calls.
 */
package dk.p2e.blanket.form.fields.special;

import java.util.Vector;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptingBuilder  {
	ScriptEngineManager manager;
	ScriptEngine engine;
	Bindings bindings;
	String scriptRaw;
	Vector<String> params = new Vector<String>();

	public ScriptingBuilder( String script ) {
		manager = new ScriptEngineManager();
		engine = manager.getEngineByName("js");
		bindings = engine.createBindings();
		scriptRaw = script;
		System.out.println( scriptRaw.replace(";", ";\n") );
	}

	/**
	 * Only this overload records the name, so values set through the three-argument overload stay
	 * out of the generated getValue and setValue functions.
	 */
	public void setValue(String name, String value) {
		setValue(name, value, value);
		// Navnet bruges til getValue/setValue funktionerne i scriptet
		params.add(name);
	}

	/**
	 * valueDecimal is ignored, and the text value is bound unparsed.
	 */
	public void setValue(String name, String valueText, String valueDecimal) {
		// Do not parse value
		bindings.put(name, valueText);
	}

	public String evaulate() throws Exception {
		// The helper functions come after the user script, but JavaScript hoists function
		// declarations, so the script can still call them. changes is declared first so that
		// setValue can append to it.
		String script = "var changes = ''; " + scriptRaw + getApiCode();
		try {
			Object result = engine.eval(script, bindings);
			if( result==null ) return null;
			return result.toString();
		} catch ( Exception e ) {
			System.out.println(e.getMessage());
			System.out.println("--------------------------");
			System.out.println(script);
			System.out.println("--------------------------");
			throw e;
		}
	}


	private String getApiCode() {
		StringBuilder getter = new StringBuilder("");
		StringBuilder setter = new StringBuilder("");
		for( int i=0; i<params.size(); i++ ) {
			String name = params.elementAt(i);
			// For the parameter amount, this adds: if( name == "amount" ) return amount;
			getter.append( "if( name == \""+name+"\" ) return "+name+";\n" );
			setter.append( "if( name == \""+name+"\" ) return "+name+"=value;\n" );
		}
		return new StringBuilder()
		.append( "function getValue(name) {\n")
		.append( getter.toString() )
		.append( "};\n" )
		.append( "function setValue(name,value) {\n" )
		.append( "changes = changes + name + ' ';" )
		.append( setter.toString() )
		.append( "};\n" )
		.toString();
	}


	/**
	 * The name must be bound, because a missing binding makes get return null and toString then
	 * fails.
	 */
	public String getValue(String name) {
		return bindings.get(name).toString();
	}
}
