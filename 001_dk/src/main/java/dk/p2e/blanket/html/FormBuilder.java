package dk.p2e.blanket.html;

import java.util.ArrayList;

/**
 A basic form builder.
 A simple tool for building html forms which are mostly a table.
 */
public class FormBuilder {

	/**
	 * A label and value pair from one row; a label waits for a following value and a value waits
	 * for a following label, so either call order fills one row.
	 */
	boolean methodIsGet = false;
	StringBuilder hidden = new StringBuilder();
	ArrayList<String> lineLabel = new ArrayList<String>();
	ArrayList<String> lineValue = new ArrayList<String>();
	int lineCount = 0;
	
	boolean lastWasLabel = false;
	boolean lastWasValue = false;
	
	/**
	 Construct a new form builder object.
	 @param methodIsGet set to <code>true</code> if the
	 form should use method type "GET", otherwise "POST".
	 */
	public FormBuilder(boolean methodIsGet) {
		this.methodIsGet = methodIsGet;
	}
	
	/**
	 * Add a form section header to the table
	 * which spans the entire width of the table.
	 * @param s the content.
	 */
	public void addSection(String s) {
		lineCount++;
		lineLabel.add("<h3>"+s+"</h3>");
		// A null value marks a full-width row; toStringBuilder renders it with colspan 2.
		lineValue.add(null);
		lastWasLabel = false;
		lastWasValue = false;
	}
	
	/**
	 * Add a label in the "left" column.
	 * If the most recently added item was a value, the label
	 * is placed in that row, otherwise a new row is added.
	 * @param s the content.
	 */
	public void addLabel(String s) {
		//if the last added element was a value
		//then reuse
		if( lastWasValue) {
			// The value-only row added last gets its label filled in, completing that row instead
			// of starting a new one.
			lineLabel.set(lineCount-1,s);
			lastWasLabel = false;
			lastWasValue = false;
		} else {
			lineCount++;
			lineLabel.add(s);
			lineValue.add(null);	
			lastWasLabel = true;
			lastWasValue = false;
		}
	}
	
	/**
	 * Add a label.
	 * {@link #addLabel(String)}.
	 */	
	public void addLabel(StringBuilder s) {
		addLabel(s.toString());
	}
	
	public void addValue(String s) {
		//if the last added element was a label
		//then reuse
		if( lastWasLabel ) {
			// Example: addLabel("Name") then addValue("x") gives one row; a second addValue would
			// start a new row with an empty label.
			lineValue.set(lineCount-1,s);
			lastWasLabel = false;
			lastWasValue = false;
		} else {
			lineCount++;
			lineLabel.add(null);
			lineValue.add(s);
			lastWasLabel = false;
			lastWasValue = true;
		}
	}
	
	/**
	 * Add a value.
	 * {@link #addValue(String)}.
	 */	
	public void addValue(StringBuilder s) {
		addValue(s.toString());
	}
	
	public void addHidden(String name, int value) {
		hidden.append(ElementInput.htmlHidden(name,""+value));
	}
	
	@Override
	public String toString() {
		return toStringBuilder().toString();
	}
	
	/**
	 * The form has no action attribute, so it submits to the current page URL.
	 */
	public StringBuilder toStringBuilder() {
		StringBuilder form = new StringBuilder();
		String method = methodIsGet ? " method='get' " : " method='post' ";
		form.append("<form"+method+">");
	
			form.append("<table>");
			for(int i=0;i<lineLabel.size();i++) {
				String label = lineLabel.get(i);
				String value = lineValue.get(i);
				if( value != null ) {
					if( label == null ) label = "";
					form.append("<tr><th>"+label+"</th><td>"+value+"</td></tr>");
				} else {
					// A null label here (possible only from addValue's reuse path never happening)
					// would print "null"; rows from addLabel always have a label.
					form.append("<tr><th colspan='2'>"+label+"</th></tr>");
				}
			}
			form.append("</table>");
		
		// Hidden inputs are written after the table, whatever order they were added in.
		form.append(hidden);
		
		
		form.append("</form>");
		return form;
	}
	
}
