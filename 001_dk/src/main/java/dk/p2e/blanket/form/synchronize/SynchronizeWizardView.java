/*
 * Renders, as HTML, a five-step administrator wizard that picks a remote source connection, a
 * source solution and a target solution, then shows a comparison report and runs synchronization.
 * Each call to execute rejects non-administrators, parses the three ids and the wanted step from
 * the request, and emits the menu, an empty header, the body for that step and the beta warning
 * footer. Each step's form carries the ids chosen so far as hidden fields, plus a command and the
 * next step number from wrapForm, so the following request submits them back. Positive ids are
 * also kept in static fields shared by every request and user, and these only preselect options in
 * the selectors.
 */
package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.FormBuilder;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.util.Parser;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is responsible for the HTML view and user interaction
 * when choosing the source, target and showing the results of executing
 * the synchronization.
 */
public class SynchronizeWizardView {
	
	/**
	 * Wizard steps in order; wrapForm writes these numbers into the step parameter and execute
	 * switches on them.
	 */
	private static final int CHOOSE_SOURCE_CONNECTION 	= 0;
	private static final int CHOOSE_SOURCE_SOLUTION 	= 1;
	private static final int CHOOSE_TARGET_SOLUTION 	= 2;
	private static final int DISPLAY_COMPARE_REPORT 	= 3;
	private static final int DISPLAY_SYNCHRONIZE 		= 4;
	
	/**
	 * Name of the request parameter carrying the wanted step, taken from HttpNames so it matches
	 * the hidden field wrapForm writes.
	 */
	private static final String HTTP_PARAM_STEP 		= HttpNames.STEP_WANTED;
	
	/**
	 * Parameter names for the chosen ids; later steps write them as hidden fields and execute
	 * reads them back on the next request.
	 */
	public static final String	HTTP_PARAM_REMOTE_CONNECTION			= "RemoteConnectionID";
	public static final String	HTTP_PARAM_SOURCE_SOLUTION 				= "sourceSagID";
	public static final String	HTTP_PARAM_TARGET_SOLUTION 				= "targetSagID";
	
	// saves last selected values (shared by all requests)
	private static int lastSourceConnectionID=0;
	/**
	 * Static, so a value chosen by one user becomes the preselected option for the next user.
	 * lastSourceSolutionID preselects the solution selector in step 2.
	 */
	private static int lastSourceSolutionID=0;
	private static int lastTargetSolutionID=0;
	
	/**
	 * Throws before any parameter is read when the caller is not an administrator; otherwise
	 * returns menu, header, step body and footer concatenated.
	 */
	public static StringBuilder execute (HttpServletRequest request, Command cmd, Security sec) throws Exception {
				
		// main user interaction flow
		if (!sec.isAdministrator()) throw new Exception("Operation only allowed for administrators");
		
		// parse selection parameters
		int sourceConnectionID = Parser.getInteger(request.getParameter(HTTP_PARAM_REMOTE_CONNECTION));
		int sourceSolutionID = Parser.getInteger(request.getParameter(HTTP_PARAM_SOURCE_SOLUTION));
		int targetSolutionID = Parser.getInteger(request.getParameter(HTTP_PARAM_TARGET_SOLUTION));
		
		// save internal state
		if (sourceConnectionID>0) {
			// Only positive ids overwrite the saved values, so a request that omits one keeps the
			// earlier choice: after a request with RemoteConnectionID=5, a later step 0 request
			// without it still preselects 5.
			lastSourceConnectionID = sourceConnectionID;
		}
		if (sourceSolutionID>0) {
			lastSourceSolutionID = sourceSolutionID;
		}
		if (targetSolutionID>0) {
			lastTargetSolutionID = targetSolutionID;
		}
		
		// decide current step
		int step = Parser.getInteger(request.getParameter(HTTP_PARAM_STEP));
		
		// if target solution empty (0), we want to synchronize no matter what
		if (targetSolutionID==0 && step == DISPLAY_COMPARE_REPORT) {
			// With target 0 and step 3, step 4 runs instead, so displaySynchronize is called with
			// target 0 and no comparison report is shown.
			step = DISPLAY_SYNCHRONIZE;
		}
		
		// show page
		StringBuilder out = new StringBuilder();
		// menu
		out.append(MenuBuilder.getSimpleMenu(cmd, sec));
		// header
		out.append(getHeader(step));
		// No default case, so a step number outside 0 to 4 gives a page with only the menu and the
		// footer.
		switch (step) {
			case CHOOSE_SOURCE_CONNECTION:
				// Step bodies get the ids from this request, not the saved static values.
				out.append(chooseSourceConnection());
				break;
			case CHOOSE_SOURCE_SOLUTION:
				out.append(chooseSourceSolution(sourceConnectionID));
				break;
			case CHOOSE_TARGET_SOLUTION:
				out.append(chooseTargetSolution(sourceConnectionID, sourceSolutionID));
				break;
			case DISPLAY_COMPARE_REPORT:
				out.append(displayCompareReport(sourceConnectionID, sourceSolutionID, targetSolutionID));
				break;
			case DISPLAY_SYNCHRONIZE:
				out.append(displaySynchronize(sourceConnectionID, sourceSolutionID, targetSolutionID));
				break;
		}
		// Every page ends with betaWarning, whatever the step.
		out.append(getFooter(step));	
		return out;
	}
	
	/**
	 * Public and not final, so any code can replace the footer text for all later pages.
	 */
	public static String betaWarning = "<br/><p style='color: #F99; border-top: 1px #F99; border-bottom: 1px #F99;'><small>THIS IS BETA FUNCTIONALITY - APPROVED FOR NON-PRODUCTION SYSTEMS ONLY - USE AT YOUR OWN RISC</small></p>";
	
	private static StringBuilder getHeader(int currentStep) {
		// currentStep not used
		return new StringBuilder(
			""		
		);
	}
	private static StringBuilder getFooter(int currentStep) {
		return new StringBuilder(
			 betaWarning
		);
	}
	
	/**
	 * Step 0 lists source connections with the last used one preselected; the button requests step
	 * 1.
	 */
	private static StringBuilder chooseSourceConnection()  {
		FormBuilder s = new FormBuilder(true);
		s.addSection("Step 1: Define remote database source");
		s.addLabel("Database");
		s.addValue(SynchronizeWizardInterface.getSourceConnectionSelector(lastSourceConnectionID));
		s.addValue(wrapForm(CHOOSE_SOURCE_SOLUTION, "Next, choose SOURCE solution"));
		return s.toStringBuilder();
	}
	
	/**
	 * Step 2 shows the connection name and lists that connection's solutions; the button requests
	 * step 3.
	 */
	private static StringBuilder chooseSourceSolution(int sourceConnectionID) {
		FormBuilder s = new FormBuilder(true);
		s.addSection("Step 2: Define remote solution to READ from");

		s.addLabel("Database");
		s.addValue(SynchronizeWizardInterface.getSourceConnectionName(sourceConnectionID));
		
		s.addLabel("Source");
		s.addValue(SynchronizeWizardInterface.getSourceSolutionSelector(sourceConnectionID, lastSourceSolutionID));
		
		s.addValue(wrapForm(CHOOSE_TARGET_SOLUTION, "Next, choose TARGET solution"));
			// The connection is shown only as text here, so without this hidden field step 3 would
			// receive no connection id.
			s.addHidden(HTTP_PARAM_REMOTE_CONNECTION, sourceConnectionID);
		return s.toStringBuilder();
	}
	
	/**
	 * Step 3 lists target solutions for the chosen source and carries both source ids forward as
	 * hidden fields.
	 */
	private static StringBuilder chooseTargetSolution(int sourceConnectionID, int sourceSolutionID) {
		FormBuilder s = new FormBuilder(true);
		s.addSection("Step 3: Define local solution to WRITE to");

		s.addLabel("Database");
		s.addValue(SynchronizeWizardInterface.getSourceConnectionName(sourceConnectionID));
		
		s.addLabel("Source");
		s.addValue(SynchronizeWizardInterface.getSourceSolutionName(sourceConnectionID, sourceSolutionID));
		
		s.addLabel("Target");
		s.addValue(SynchronizeWizardInterface.getTargetSolutionSelector(sourceConnectionID, sourceSolutionID));
		
		s.addValue(wrapForm(DISPLAY_COMPARE_REPORT, "Next, compare report (synchronize if new)"));
			s.addHidden(HTTP_PARAM_REMOTE_CONNECTION, sourceConnectionID);
			s.addHidden(HTTP_PARAM_SOURCE_SOLUTION, sourceSolutionID);
		return s.toStringBuilder();
	}
	
	/**
	 * Step 4 runs doIntegrityReport while building the page, then offers synchronization with all
	 * three ids carried forward.
	 */
	private static StringBuilder displayCompareReport(int sourceConnectionID, int sourceSolutionID, int targetSolutionID) {
		FormBuilder s = new FormBuilder(true);
		s.addSection("Step 4: Check source/target comparison");
		
		s.addLabel("Database");
		s.addValue(SynchronizeWizardInterface.getSourceConnectionName(sourceConnectionID));
		
		s.addLabel("Source");
		s.addValue(SynchronizeWizardInterface.getSourceSolutionName(sourceConnectionID, sourceSolutionID));
		
		s.addLabel("Target");
		s.addValue(SynchronizeWizardInterface.getTargetSolutionName(targetSolutionID));
		
		s.addValue(SynchronizeWizardInterface.doIntegrityReport(sourceConnectionID, sourceSolutionID, targetSolutionID));
		
		s.addValue(wrapForm(DISPLAY_SYNCHRONIZE, "Next, synchronize solutions"));
			s.addHidden(HTTP_PARAM_REMOTE_CONNECTION, sourceConnectionID);
			s.addHidden(HTTP_PARAM_SOURCE_SOLUTION, sourceSolutionID);
			s.addHidden(HTTP_PARAM_TARGET_SOLUTION, targetSolutionID);

		return s.toStringBuilder();
	}
	
	/**
	 * Step 5 runs doSynchronize while building the page, so each request for step 4 starts a new
	 * synchronization.
	 */
	private static StringBuilder displaySynchronize(int sourceConnectionID, int sourceSolutionID, int targetSolutionID) {
		FormBuilder s = new FormBuilder(true);
		s.addSection("Step 5: Check synchronization results");
		
		s.addLabel("Database");
		s.addValue(SynchronizeWizardInterface.getSourceConnectionName(sourceConnectionID));
		
		s.addLabel("Source");
		s.addValue(SynchronizeWizardInterface.getSourceSolutionName(sourceConnectionID, sourceSolutionID));
		
		s.addLabel("Target");
		s.addValue(SynchronizeWizardInterface.getTargetSolutionName(targetSolutionID));
		
		s.addValue(SynchronizeWizardInterface.doSynchronize(sourceConnectionID, sourceSolutionID, targetSolutionID));
		
		// Returns to step 1, keeping the connection so only a new source solution has to be
		// picked.
		s.addValue(wrapForm(CHOOSE_SOURCE_SOLUTION, "Ok, let me synchronize another solution"));
			s.addHidden(HTTP_PARAM_REMOTE_CONNECTION, sourceConnectionID);
			s.addHidden(HTTP_PARAM_SOURCE_SOLUTION, sourceSolutionID);
			s.addHidden(HTTP_PARAM_TARGET_SOLUTION, targetSolutionID);
		return s.toStringBuilder();
	}
	
	/**
	 * Builds the fragment each step adds: the sync command and the next step as hidden inputs,
	 * then a submit button labelled buttonName with class wizardClass.
	 */
	private static StringBuilder wrapForm(int step, String buttonName) {
		StringBuilder s = new StringBuilder();
		s.append(ElementInput.htmlHidden(HttpNames.COMMAND, HttpNames.COMMAND_SYNC));
		s.append(ElementInput.htmlHidden(HTTP_PARAM_STEP, ""+step));
		s.append(ElementInput.htmlSubmitButton(buttonName, "wizardClass"));
		return s;
	}

}
