/*
 * Answers REST-style calls: WADL and XSD descriptions, single-record XML, saves and inserts, and
 * XML lists. Values for saves and list queries come from request parameters plus matching request
 * attributes, gathered by this class's own buildQueryValues.
 */
package dk.p2e.blanket.controller;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.form.view.RestContentItemXML;
import dk.p2e.blanket.form.view.RestContentListXML;
import dk.p2e.blanket.form.view.RestServiceWADL;
import dk.p2e.blanket.form.view.RestServiceXSD;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.RequestHelper;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerRest {

	public static StringBuilder handleResponse(HttpServletRequest request,
			HttpServletResponse response, Command c, Security security)
			throws Exception {
		// definitions
		if (c.defsMode) {
			// WADL
			if (c.COMMAND == Command.COMMAND_WADL) {
				return new RestServiceWADL().showForm(c, security);
			}
			// XSD
			else if (c.COMMAND == Command.COMMAND_XSD) {
				return new RestServiceXSD().showForm(c, security);
			}
		}
		// item
		else if (c.itemMode) {
			// save data to database
			if (c.itemSave) {
				// The save or insert result is turned into text with "" +, so its string form is
				// the whole response body.
				return new StringBuilder("" + new FormViewSingleDatasave().updateData(c, security, buildQueryValues(request, c)));
			} else if (c.itemCreate) {
				return new StringBuilder("" + new FormViewSingleDatasave().insertData(c, security, buildQueryValues(request, c)));
			} else {
				return new RestContentItemXML().showForm(c, security);
			}
		}
		// list
		else if (c.listMode) {
			return new RestContentListXML(c, security)
					.showList(buildQueryValues(request, c));
		}
		// Reached when no mode applies, or when defsMode holds a command other than WADL or XSD.
		return new StringBuilder("Error");
	}

	/**
	 * Starts from request parameters with QUERY_PREFIX, then adds request attributes: QUERY_PREFIX
	 * ones in list mode and DATA_PREFIX ones in item mode. An attribute overwrites a parameter
	 * entry of the same name. Each matching attribute value is cast to String, so a non-String
	 * value throws ClassCastException.
	 */
	@SuppressWarnings("rawtypes")
	protected static Hashtable buildQueryValues(HttpServletRequest request,
			Command c) {
		Hashtable result = RequestHelper.buildHashtableFromRequest(request,
				HttpNames.QUERY_PREFIX);
		// LIST
		if (c.listMode) {
			// save all params to hashtable
			String name, value;
			for (Enumeration e = request.getAttributeNames(); e
					.hasMoreElements();) {
				name = (String) e.nextElement();
				// check to see if we have a query parameter
				if (name.startsWith(HttpNames.QUERY_PREFIX)) {
					value = (String) request.getAttribute(name);
					result.put(name, value);
				}
			}
		}
		// ITEM
		if (c.itemMode) {
			// save all params to hashtable
			String name, value;
			for (Enumeration e = request.getAttributeNames(); e
					.hasMoreElements();) {
				name = (String) e.nextElement();
				// check to see if we have a data parameter
				if (name.startsWith(HttpNames.DATA_PREFIX)) {
					value = (String) request.getAttribute(name);
					result.put(name, value);
				}
			}
		}
		return result;
	}
}
