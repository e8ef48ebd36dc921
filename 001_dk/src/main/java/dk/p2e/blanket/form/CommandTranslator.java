/*
 * Maps between HTTP command names and integer command codes in both directions, building both
 * tables lazily by reflection on first use. Each field of Command whose name starts with COMMAND_
 * supplies the integer, and the same-named field of HttpNames supplies the string.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Systemout;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class CommandTranslator {

	public static int translateCommand(String value) {

		if (!commandTranslatorLoaded) {
			loadCommandTranslator();
		}

		try {
			// An unknown name returns null from the table, and unboxing that null throws; the
			// exception is caught, so the result is 0.
			return (Integer) commandTranslator.get(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String translateCommandId(int commandId) {
		if (!commandTranslatorLoaded) {
			loadCommandTranslator();
		}

		try {
			if (commandTranslatorReverse.containsKey(commandId)) {
				return (String) commandTranslatorReverse.get(commandId);
			} else {
				return "unkown";
			}
		} catch (Exception e) {
			return "unkown";
		}
	}

	private static boolean commandTranslatorLoaded = false;

	private static Hashtable commandTranslator = new Hashtable();
	private static Hashtable commandTranslatorReverse = new Hashtable();

	private static void loadCommandTranslator() {
		try {
			Class names = (new HttpNames()).getClass();
			Class c = new Command(1).getClass();

			Field[] f = c.getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				String name = f[i].getName();
				if (name.startsWith("COMMAND_")) {
					Systemout.printloading("Loading command: " + name);
					String httpName = (String) names.getDeclaredField(name).get(new String());
					commandTranslator.put(httpName, f[i].getInt(c));
					commandTranslatorReverse.put(f[i].getInt(c), httpName);
				}
			}

			// Set only after the whole loop succeeds. If a lookup throws, the flag stays false and
			// the next translate call reloads, putting again any entries already added.
			commandTranslatorLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
