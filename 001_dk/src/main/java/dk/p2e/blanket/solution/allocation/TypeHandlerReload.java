/*
 * Page code that rebuilds the TypeHandler catalogue from the database and returns an HTML list of
 * the igroup names now loaded.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class TypeHandlerReload extends CodeunitPagecontent {

	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		TypeHandler.reloadTypes();
		
		StringBuilder s = new StringBuilder();
		s.append("Base policy definitions reloaded");
		s.append("<ol>");
		// Names are read after the reload, so the database groups follow the four defaults.
		String [] names = TypeHandler.getIGroupNameList();
		for (int i=0;i<names.length;i++) {
			s.append("<li>").append(names[i]).append("</li>");
		}
		s.append("</ol>");
		return s.toString();	}

}
