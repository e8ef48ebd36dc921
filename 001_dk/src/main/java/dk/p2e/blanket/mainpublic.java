package dk.p2e.blanket;

import dk.p2e.blanket.codeunit.CodeunitPagecontentPublicHandler;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SessionNames;
import dk.p2e.util.RequestHelper;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Handles public requests that run public codeunits */
public class mainpublic extends main {

	/** 
	 * Handles public codeunit request
	 */
	protected StringBuilder getResult(HttpServletRequest request, HttpServletResponse response, Command command, Security security) throws Exception{
		// When public codeunits are disabled the message is returned as a normal page instead of
		// failing.
		if(Policy.securityAllowPublicCodeunits==false){
			return new StringBuilder("Public codeunit execution is disabled");
		}
		
		//Run codeunit with parameter list from request
		String codeunitName = command.codeunitName;	
		Systemout.printcodeunit("Executing codeunit:" + codeunitName);

		// Every request parameter goes to the codeunit with no prefix.
		Hashtable parameters = RequestHelper.buildHashtableFromRequest(request, "");				
		
		//Get output from codeunit
		StringBuilder output = new StringBuilder();

		String content = CodeunitPagecontentPublicHandler.doExecuteCodeUnit(codeunitName, command, security, parameters);
		output.append(content);			
		
		return output;
	}

	//We ignore special pages
	protected void handleSpecialPages(Command c, Security security, boolean isLive){
	}
	
	
	/** If user if logged in the security object is retrieved from session object, otherwise an anonymous user is used */
	protected Security buildSecurity(HttpServletRequest request, HttpServletResponse response){ 
	
		HttpSession session = request.getSession(true);
		Security userSecurity = (Security)session.getAttribute(SessionNames.SESSION_SECURITY); 
		if(userSecurity==null){
			//We allow anonymous access
			userSecurity = SecurityFactory.getAnonoumousUser();
		}
		
		return userSecurity;
	}		
}// END class mainpublic
