/*
 * Renders a stored record as a step-by-step questionnaire in which each step shows only the fields
 * whose QuestionOrder equals the current step. showForm stores the submitted step and the wanted
 * step, then hands control to the parent form view. Pre-processing computes steps around the
 * wanted step, saves only the submitted step's fields, then recomputes the step to show.
 * parseQuestionOrderREST hides every field not on that step and builds the progress and page-list
 * HTML that renderFormHeader inserts. Step 0 shows a welcome text, and STEPNRCOMPLETE shows the
 * closing message and sets the completed status; each navigation button writes its target step
 * into a hidden input before submitting.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.Validator;
import dk.p2e.blanket.form.handler.PopulateTemplateText;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementI18N;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class FormViewSingleQuestionaire extends FormViewSingle {
	/**
	 * updateStepNumber is the step whose answers this request saves, and wantedStepNumber is the
	 * step the user asked for; showForm sets both, and a failed save resets the wanted step to the
	 * submitted one.
	 */
	int updateStepNumber = 0;
	int wantedStepNumber = 0;

	/**
	 * Steps used for rendering and for the hidden inputs; the two Unanswered steps are targets of
	 * the jump-to-missing buttons, where 0 means no button.
	 */
	int stepThis = 0;
	int stepPrev = 0;
	int stepPrevUnanswered = 0;
	int stepNext = 0;
	int stepNextUnanswered = 0;
	
	/**
	 * Filled as side effects of the step searches and used as button tooltips, so each holds the
	 * title from the last search that found a match.
	 */
	String prevTitle = "";
	String nextTitle = "";
	String prevUnansweredTitle = "";
	String nextUnansweredTitle = "";
	
	/**
	 * Highest positive question order among visible fields, raised only through Math.max in
	 * parseQuestionOrderREST; renderFormHeader points the next button at completion when the
	 * current step equals it.
	 */
	int stepLast = 0;
		
	/**
	 * True when the wanted step is below the submitted one, meaning the user is moving backwards.
	 */
	boolean reverse = false;
	boolean finalInteraction = false;
	boolean debug = true;
	
	/**
	 * Cleared on the welcome and completion pages, so renderFormFields deletes every field and
	 * renderFormHeader skips the progress block.
	 */
	boolean renderFields = true;
	
	/**
	 * Rebuilt on each call to parseQuestionOrderREST and left null until then, which
	 * renderFormHeader checks.
	 */
	StringBuilder questionaireProgress;
	
    /**See parent*/
	public StringBuilder showForm(   
	        Command command, 
	        Security security, 
	        Hashtable parameters, 
	        int prevStepNumber,
	        int thisStepNumber,
	        int nextStepNumber) {
		
		// The debug flag comes from Policy on every call, so the field initialiser only matters
		// before showForm runs.
		this.debug = Policy.debugQuestionaire;
				
		this.stepPrev = prevStepNumber;
		this.stepThis = thisStepNumber;
		this.stepNext = nextStepNumber;
		// The submitted step is the one saved, and the requested next step becomes the navigation
		// target; both drive the before- and after-update passes.
		this.updateStepNumber = thisStepNumber;
		this.wantedStepNumber = nextStepNumber;

		// The questionnaire supplies its own navigation, so the parent's menus and page tabs are
		// suppressed.
		command.flagNoMenus = true;
		command.flagNoPages = true;
		
		return super.showForm(command, security, parameters);
	}
	
    /**See parent*/
	protected boolean doPageSelector(){
		return false;
	}
	
    /**See parent*/
	public void parseFeltDefinition() {
		// The forward and backward step scans below return the first match by index, so they yield
		// the nearest step only when fields are ordered by QuestionOrder.
		this.fields.parseFeltDefinitionQuestionOrdered(security, command, 0);
	}
	
    /**See parent*/
	protected void handleUpdateStatus(int s){
		super.handleUpdateStatus(s);
	}
	
    /**See parent*/
	protected void handleDataPreProcessing(
	        Hashtable parameters) throws Exception{
		// Must run first: it computes the reverse flag and the next valid step before the save,
		// which the after-update pass compares against.
		parseQuestionOrderBeforeUpdate();
		boolean failedInPage = false;
		if(command.itemResponse) {
			// Cleared so the save is handled once per request.
			command.itemResponse = false;
			// Step 0 is the welcome page and carries no answers to save.
			if(stepThis>0){
				try{
					for(int i=0; i<fields.size(); i++) {					
						Field f = (Field)fields.get(i);
						// Edit flags are saved by field name and restored after the save. Every
						// non-calculated field outside the submitted step is made read-only, so
						// only that step's values are taken. Example: saving step 3 locks fields
						// at steps 2 and 4 but not a calculated field.
						oldEditField.put(f.FieldName, f.editField);
						if( f.QuestionOrder!=updateStepNumber &&	!f.isTypeCalculated) {
							f.editField = false;
						}
					}
					updateFormValues(parameters);
				} catch (Exception e) {				
					//THE UPDATE FAILED
					// -> Check if this particular page failed  
					for(int i=0; i<this.failedFields.size(); i++) {	
						String failedFieldName = failedFields.elementAt(i);
						Field f = fields.getElementByFieldName(failedFieldName);
						if(f.QuestionOrder==updateStepNumber){
							//failedFields the active update
							failedInPage = true;
						}
					}
				}
				
				if(failedInPage==false){
					if(formCodeunitActive) {
						formCodeunit.beforeUpdateItem();
					}
					update(parameters);		
				}
				else{
					//Skip the update -> redraw the page with its errors
					stepThis = updateStepNumber;
					if(wantedStepNumber>updateStepNumber) stepNext = wantedStepNumber;
					else  stepPrev = wantedStepNumber;
					wantedStepNumber = updateStepNumber;
				}	

				// Edit flags are restored whether or not the save succeeded.
				for(int i=0; i<fields.size(); i++) {					
					Field f = (Field)fields.get(i);
					f.editField = oldEditField.get(f.FieldName);
				}			
			}
		}
		
		// Skipped after a failed save because the before-update pass already ran
		// parseQuestionOrderREST with stepThis equal to the submitted step, which redraws that
		// step.
		if(!failedInPage) 
			parseQuestionOrderAfterUpdate();
	}
	
	/**
	 * Keyed by FieldName, so two fields with the same name share one saved flag.
	 */
	Hashtable<String,Boolean> oldEditField = new Hashtable<String,Boolean>();
	StringBuilder pageActive = new StringBuilder("");
	
	public void debug(){
		
		if(debug) {
			Systemout.println("Updating step " + updateStepNumber);
			Systemout.println("Requests step " + wantedStepNumber);
			Systemout.println("\tthis="+stepThis
					+"\tlast="+stepLast
					+"\tnext="+stepNext
					+"\tprevStepNumber="+stepPrev
					);
		}
	}
	
	/**
	 * A field counts as displayed when it has a positive order, is shown and is not hidden. After
	 * parseQuestionOrderREST runs, every field off the current step is hidden too, until
	 * deactivateFieldsWithMissingDependencies clears that.
	 */
	protected boolean isFieldDisplayed(Field f){
		boolean isOrder = f.QuestionOrder >0;
		return isOrder
			&& f.showField
			&& !f.hideField
		;			
	}
	
	/**
	 * Required means displayed, validated, not a system or calculated field, and not allowing
	 * null.
	 */
	protected boolean isFieldRequired(Field f){
		if(isFieldDisplayed(f)){
			if(f.getValidator().anyValidate){
				return !f.isSystem
					&& !f.isTypeCalculated
					&& !f.getValidator().validateAllowNull
				;			
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * A field with a dependency field always counts as answered, whatever its value.
	 */
	protected boolean isValueEmpty(Field f){
		if(f.getValidator().dependencyField!=null){
			//Dependencies are always accepted -> Field
			return false;
		}else{
			return !f.hasFieldValue();
		}
	}

	/**
	 * isComplete becomes true only if isCompletePrev is already true, so the previous-unanswered
	 * search must run before the next-unanswered search, as it does in
	 * parseQuestionOrderAfterUpdate.
	 */
	boolean isCompletePrev = false;
	boolean isComplete = false;
	
	/**
	 * Scans from the last field backwards and returns the order of the latest required empty field
	 * at or before prevStepNumber. Example: prev 4 with empty required fields at 2 and 3 returns
	 * 3. It returns 0 and sets isCompletePrev when none is found.
	 */
	protected int findPrevUnansweredQuestion(int prevStepNumber){
		isCompletePrev = false;
		for(int i = fields.size()-1; i>=0; i--) {	
			Field f = (Field)fields.get(i);
			if(f.QuestionOrder <=prevStepNumber){
				//We search backwards from step prev			
				if(isFieldRequired(f)){
					if(isValueEmpty(f)){
						prevUnansweredTitle = f.getDisplayName();
						return f.QuestionOrder;
					}else{					
						//Already answered - keep searching
					}
				}else{
					//Does not require an entry - keep searching
				}
			}else{
				//Not relevant to our search - keep searching
			}
		}	
		this.isCompletePrev = true;
		return 0;
	}
	
	/**
	 * Returns 0 at once if the current or next step still has a required empty field, since the
	 * user reaches it anyway. Otherwise it returns the first such field beyond the next step.
	 * Example: this 3, next 4, empty at 6 gives 6.
	 */
	protected int findNextUnansweredQuestion(int thisStepNumber, int nextStepNumber){
		this.isComplete = false;
		
		//First notify if this or next step has missing values
		for(int i=0; i<fields.size(); i++) {	
			Field f = (Field)fields.get(i);
			if(
					(f.QuestionOrder==nextStepNumber
					|| f.QuestionOrder==thisStepNumber)
					&& isFieldRequired(f)
					&& isValueEmpty(f)
					){				
				return 0;
			}
		}
		//Then notify any record that has missing values
		for(int i=0; i<fields.size(); i++) {	
			Field f = (Field)fields.get(i);
			if(f.QuestionOrder >nextStepNumber){
				//THIS IS MORE RELEVANT THAN A PREVIOUS QUESTION
				if(isFieldRequired(f)
						&& isValueEmpty(f)
						){
					nextUnansweredTitle = f.getDisplayName();
					return f.QuestionOrder;
				}
			}
		}
		
		// Completion also needs the earlier steps to be answered, which the previous search
		// recorded.
		if(this.isCompletePrev){			
			this.isComplete=true;
		}
		return 0;
	}
	
	/**
	 * Clears hideField on every field, which also undoes the per-step hiding from
	 * parseQuestionOrderREST. It then hides fields whose dependency test fails. This must run
	 * before any step search so the searches see only dependency hiding.
	 */
	protected void deactivateFieldsWithMissingDependencies(){
		for(int i=0; i<fields.size(); i++) {					
			Field f = (Field)fields.get(i);
			f.hideField = false;

			Validator fv = f.getValidator();
			if(fv.dependencyField !=null){
				// A dependency on the same or a later step cannot be tested yet, so the field
				// stays visible.
				if(fv.dependencyField.QuestionOrder < f.QuestionOrder){
					//Dependent field existed BEFORE this field
					if(!f.getValidator().dependencyTestValue(true,false)){
						//its value wasnt correct -> Hide this
						f.hideField = true;
						
						if(debug) 
							Systemout.println("... hidden item at " + f.QuestionOrder);
					}
				}else{
					//Cant do dependencies UNLESS its in right order
					//Assume field is active
				}
			}else{
				//Not dependent -> Dont care
			}
		}
	}

	/**
	 * Returns the first displayed step above activeStepNumber, or STEPNRCOMPLETE when none exists,
	 * which leads to the completion page.
	 */
	protected int getValidStepNext(int activeStepNumber){
		for(int i=0; i<fields.size(); i++) {					
			Field f = (Field)fields.get(i);
			if(f.QuestionOrder > activeStepNumber
					&& isFieldDisplayed(f)
					){
				nextTitle = f.getDisplayName();
				return f.QuestionOrder;
			}
		}	
		return STEPNRCOMPLETE;		 	
	}	

	/**
	 * Returns the last displayed step below activeStepNumber, or 0 when none exists; 0 suppresses
	 * the previous button.
	 */
	protected int getValidStepPrev(int activeStepNumber){
		for(int i=fields.size()-1; i>=0; i--) {					
			Field f = (Field)fields.get(i);
			if(f.QuestionOrder < activeStepNumber
					&& isFieldDisplayed(f)
					){
				prevTitle = f.getDisplayName();
				return f.QuestionOrder;
			}
		}			 	
		return 0;
	}	
	
	/**
	 * When true, a changed next step after a save jumps to the first unanswered question instead;
	 * nextValidStepBeforeUpdate records the next step before the save for that comparison.
	 */
	boolean skipToNextUnanswered = false;
	int nextValidStepBeforeUpdate = 0;
	
	protected void parseQuestionOrderBeforeUpdate() {			
		if(debug) Systemout.println("\nParsing question orders BEFORE UPDATE");
		debug();
				
		//Direction that is being requested
		this.reverse = updateStepNumber>wantedStepNumber;

		//This must be done BEFORE nextStep can be calculated
		deactivateFieldsWithMissingDependencies();
		// Next and previous are first taken around the wanted step; the after-update pass
		// recomputes them around the final step.
		this.stepNext = getValidStepNext(wantedStepNumber);
		this.stepPrev = getValidStepPrev(wantedStepNumber);
		
		if(!reverse ) {
			// Remembered so the after-update pass can tell whether the save revealed or hid a
			// dependent question.
			nextValidStepBeforeUpdate = getValidStepNext(updateStepNumber);
			int nextUnansweredBeforeUpdate = findNextUnansweredQuestion(updateStepNumber,nextValidStepBeforeUpdate);
			if(wantedStepNumber == nextUnansweredBeforeUpdate){
				this.skipToNextUnanswered = false;
			}				
		}

		// Runs with stepThis still equal to the submitted step, which is what a failed save
		// redraws.
		parseQuestionOrderREST();
	}
	
	//After this update the user may want to skip all the way to the first invalid
	//or it could be that a newly attached field was active to be between prev-step
	protected void parseQuestionOrderAfterUpdate(){
		if(debug) Systemout.println("\nParsing question orders AFTER UPDATE");
		debug();
		
		deactivateFieldsWithMissingDependencies();
		if(reverse){ 
			// The previous step of the wanted step's successor lands on the wanted step if it is
			// displayed, or else on the nearest displayed step below it. Example: with 4 hidden
			// and 3 and 5 visible, next(4)=5 and prev(5)=3.
			this.stepThis =getValidStepPrev(getValidStepNext(wantedStepNumber));
		}else{
			// Mirrors the reverse case: next(prev(4)) gives 4 if displayed, or else 5.
			this.stepThis =getValidStepNext(getValidStepPrev(wantedStepNumber));
			int nextValidStep = getValidStepNext(updateStepNumber);
			// If the answer changed which step follows the submitted one, go there. Example:
			// saving 3 when 5 was next, and the answer reveals 4, shows 4.
			if(nextValidStep!=nextValidStepBeforeUpdate){
				if(skipToNextUnanswered){
					this.stepThis = findNextUnansweredQuestion(updateStepNumber,nextValidStep);
				}else{
					this.stepThis = nextValidStep;
				}
			}
		}

		this.stepNext = getValidStepNext(stepThis);
		this.stepPrev = getValidStepPrev(stepThis);
		// The previous search runs before the next search so that isComplete reflects both.
		this.stepPrevUnanswered = findPrevUnansweredQuestion(stepPrev);
		this.stepNextUnanswered = findNextUnansweredQuestion(stepThis,stepNext);
		
		parseQuestionOrderREST();
	}	
		
	/**
	 * Hides every visible field not on stepThis and collects page names before, at and after it.
	 * It counts distinct steps on each side by detecting changes of order, so it relies on fields
	 * of one step being adjacent.
	 */
	protected void parseQuestionOrderREST(){
		int countPast =0;
		int countNext =0;
		HashSet<String> pageList = new HashSet<String>();
		HashSet<String> pageListBefore = new HashSet<String>();
		HashSet<String> pageListAfter = new HashSet<String>();
		PageSelector ps = command.cache.getPageSelector(SagID, conn);
		boolean doPages = ps.length()>0;
		boolean doPageListAll = Policy.questionairePageIndex;
		int lastNumber = 0;
		for(int i=0; i<fields.size(); i++) {			
			Field f = (Field)fields.get(i);
			int fNumber = f.QuestionOrder;
			if(f.showField	&& !f.hideField){
				if(fNumber!=stepThis) {
					f.hideField = true;
					if(doPages && doPageListAll){
						if(fNumber<stepThis){
							pageListBefore.add(ps.getPageName(f.PageID, command));
						}else{
							pageListAfter.add(ps.getPageName(f.PageID, command));
						}
					}
				}else{
					f.hideField = false;
					if(doPages){
						String pageName = ps.getPageName(f.PageID, command);
						if(!pageList.contains(pageName)){
							pageList.add(pageName);	
						}
					}
				}
	
				if(fNumber!=lastNumber && fNumber>0){
					if(fNumber<stepThis) countPast++;
					if(fNumber>stepThis) countNext++;
					
					lastNumber = fNumber;
					stepLast = Math.max(stepLast, fNumber);
				}							
			}			
		}
		
		// The current step is counted as one. Example: 2 past and 3 ahead give total 6 and 100*2/6
		// = 33.3, rounded to 33; the divisor is at least 1.
		int totalQuestions = 1+countPast + countNext;
		double completionRate = 100.0 * countPast / (totalQuestions);
		long rateRounded = Math.round(completionRate);
		
		questionaireProgress = new StringBuilder("");
					
		if(Policy.questionaireProgress){
			questionaireProgress.append("<span class='progressTitle'>")
				.append(command.language.QuestionaireProgress)
				.append("</span> ");
			
			if(Policy.questionaireProgressIcons){
				questionaireProgress.append("<span class='progressIcons'>");
				// The first countPast icons mark passed steps; the rest, including the current
				// step, are marked next-up.
				for(int i=0;i<totalQuestions;i++){
						if(i<countPast){
							questionaireProgress.append(command.style.QuestionairePassed);
						}else{
							questionaireProgress.append(command.style.QuestionaireNextUp);
						}
				}
				questionaireProgress.append("</span> ");
			}

			if(Policy.questionaireProgressSteps){
				questionaireProgress.append("<span class='progressSteps'>");
				// With AddOne the current step's position is shown, so 2 past steps display as 3.
				int number = (Policy.questionaireProgressAddOne) ? countPast+1 : countPast;
				questionaireProgress.append(number + command.language.PagerStringOf + totalQuestions + " ");
				questionaireProgress.append("</span> ");
				}
	
			if(Policy.questionaireProgressPercent){
				questionaireProgress.append("<span class='progressPercent'>");
				questionaireProgress.append("(" + rateRounded + "%)");
				questionaireProgress.append("</span> ");
			}
					
			pageActive = new StringBuilder("");
		
			// Pages that hold the current step are removed from the before and after sets so each
			// appears once, as active; HashSet iteration order is unspecified.
			if(doPageListAll){
				for (String pageName : pageList) {
					pageListBefore.remove(pageName);
					pageListAfter.remove(pageName);
				}
	
				pageActive.append("<div class='pageList pageListAdvanced'>");
				pageActive.append( getPageListingAdvanced(pageListBefore, "pageBefore"));
				pageActive.append( getPageListingAdvanced(pageList, "pageActive"));
				pageActive.append( getPageListingAdvanced(pageListAfter, "pageAfter"));
				pageActive.append("</div>");
			}else{
				pageActive.append("<div class='pageList pageListSimple'>");
				pageActive.append( getPageListingSimple(pageList, "pageActive"));
				pageActive.append("</div>");
			}
		}
			
		debug();		
	}
	
	public StringBuilder getPageListingSimple(HashSet<String> pageList,String blockClass){
		StringBuilder s = new StringBuilder("");

		// An empty set gives an empty result, so no paragraph or prefix is written.
		if(pageList.isEmpty()) return s;
		
		s.append("<p class='pageName " + blockClass+"'>")
		.append("<span class='pageNamePrefix'>")
		.append(command.language.QuestionairePageArea +" </span>");

		Iterator pi = pageList.iterator();
		while(pi.hasNext()) {
			String pageName = (String)pi.next();
			s.append("<span class='pageNameTitle'>")
			.append(pageName)
			.append("</span>");
			
			// The iterator's hasNext puts a separator only between names, never after the last
			// one.
			if(pi.hasNext()){
				s.append("<span class='pageNameSeperator'>")
					.append(Policy.questionairePageSeperator)
					.append("</span>");				
			}
		}
		s.append("</p>\n");
		
		return s;
	}
	
	public StringBuilder getPageListingAdvanced(HashSet<String> pageList,String blockClass){
		StringBuilder s = new StringBuilder("");

		if(pageList.isEmpty()) return s;
		
		for (String pageName : pageList) {
			// Empty page names are dropped here but not in the simple listing.
			if(!Parser.isEmpty(pageName)){
				s.append("<p class='pageName ")
				.append(blockClass)
				.append("'><span class='pageNameTitle'>")
				.append(pageName)
				.append("</span></p>\n");
			}
		}
		
		return s;
	}

	public String getLanguageButton(int languageID, Language language){		
		if(language!=null){
			String icon = "<img src='"+language.LocaleIcon+"'>";
				String name = language.LanguageName;
				// The returned false cancels the link's empty href, so only changeLanguage runs; a
				// null language gives an empty string.
				String code = "javascript:changeLanguage("+languageID+");return false;";
				
				String link = "<a href='' onclick='"+code+"' class='languageButton' ><span>" + icon + " " + name + "</span></a>";
				
			return link;				
		}else{
			return "";
		}
	}
	
	protected void renderForm(){
		String message=null;
		
		// The welcome page is shown when the wanted step is 0; its text is translated or taken
		// from form properties and prefixed by a language selector when translation is on.
		if(wantedStepNumber==0){
			//HANDLE THE WELCOME MESSAGE
			String welcome = (this.command.useI18N) 
					? Translator.getQuestionairePreample(command.SagID,command.getLanguageID())
					: formProperties.QUESTIONAIREPREAMPLE; 
	
			String language =  (formProperties.DOTRANSLATION)
				? ElementI18N.getLanguageSelector(command)	
				: "";
	
			if(welcome==null) welcome="";
			// A failure while filling tokens is logged, and the unfilled text is still shown.
			try {
				if(PopulateTemplateText.hasTokens(welcome)){
					welcome = PopulateTemplateText.populateWithFieldCollection(fields,welcome);										
				}
			} catch (Exception e) {
				EventHandler.addEventERROR(
						2,
						"Error populating questionaire welcome",
						null,
						e);
			}
			
			message = language
				+ wrapMessages(welcome);
					
			// Both the welcome and completion pages clear renderFields before the parent renders,
			// so no questions appear.
			renderFields = false;
		}
		
		if(wantedStepNumber==STEPNRCOMPLETE){
			message = getCompleteMessage();						
			try {
				if(PopulateTemplateText.hasTokens(message)){
					message = PopulateTemplateText.populateWithFieldCollection(fields,message);					
				}
			} catch (Exception e) {
				EventHandler.addEventERROR(
						2,
						"Error populating questionaire final",
						null,
						e);
			}			

			renderFields = false;
			// Reaching the completion step ends editing and sets the completed status.
			command.itemEdit = false;
			changeStatusToCompleted();
		}		

		super.renderForm();
			
		// The message is parsed into the progression slot after the parent has rendered.
		if(message!=null){
			output.parseValue("progression",
				command.style.QuestionaireLineStart 
				+ message
				+ command.style.QuestionaireLineEnd);			
		}		
	}

	private void changeStatusToCompleted() {
		int CompletedStatusID = command.getDefinition().QUESTIONAIRECOMPLETESTATUSID;
		// The status changes only when a positive completed status id is configured; otherwise an
		// error naming SagID and DataID is logged.
		if(CompletedStatusID>0){
			FormViewSingleDatasave.updateDataStatus(
					command,
					security,
					CompletedStatusID);
		}else{
			EventHandler.addEventERROR(
					2,
					"No valid status defined [" +SagID+","+command.DataID+"]",
					null,
					null);
		}
	}
	
	private String wrapMessages(String str){
		return "<div class='"+StyleNames.QUESTIONAIRE_MESSAGES+"'>"
		+str
		+"</div>";
	}
	
	protected void handlePageWrapping(){
		output.doPageWrapping = false;
	}
	
	protected boolean endImpersonationSession(int saveOption){
		return false;
	}

	/**
	 * Placeholder in the missing-data text that is replaced by the list of unanswered links;
	 * without it the list is appended.
	 */
	static String missingToken = "{MISSING}";
	/**
	 * Sentinel step for the completion page, returned by getValidStepNext when no later step is
	 * displayed.
	 */
	private static final int STEPNRCOMPLETE = 999999;
	
	protected String getCompleteMessage(){
		
		String message="";

		// The missing-data text is used only when the questionnaire is incomplete and the policy
		// asks for it; otherwise the normal response text is used.
		if(isComplete==false
				&& Policy.questionaireLastResume){			
			message = (this.command.useI18N) 
				? Translator.getQuestionaireMissing(command.SagID,command.getLanguageID())
				: formProperties.QUESTIONAIREMISSING;
				
			if(message==null) message = "<p class='error'>" + command.language.QuestionaireMissingData + "</p>\n";

			String missing = findUnansweredQuestionNames();

			if(message.contains(missingToken)){
				message = message.replace(missingToken, missing);
			}else{
				message = message + missing;
			}
		}else{
			message = (this.command.useI18N) 
				? Translator.getQuestionaireResponse(command.SagID,command.getLanguageID())
				: formProperties.QUESTIONAIRERESPONSE;
			
			if(message==null) message = "";
		}
		
		
		String redirect = formProperties.QUESTIONAIREREDIRECT;
		
		String link = null;
		if(redirect==null){			
			link = ElementCommand.getDataShowLinkStyle(
					command.language.QuestionaireContinue,
					command.SagID,
	        		command.DataID,
	        		StyleNames.QUESTIONAIRE_CONTINUE);
		}else{
			// DataID is appended with an ampersand, as a further query parameter of the configured
			// redirect.
			redirect += "&DataID="+command.DataID;
			link = ElementCommand.wrapLinkStyle(
					command.language.QuestionaireContinue,
					redirect,
					StyleNames.QUESTIONAIRE_CONTINUE);
		}							
		
		if(message!=null){
			return 
				wrapMessages(message)
				+ command.style.QuestionaireLineMiddle
				+ link
				;
		}else{
			return link;
		}
	}
	
	/**
	 * Reruns the dependency pass so fields hidden only by step filtering count again. Each
	 * required empty field on any step then becomes a list item linking to its step.
	 */
	protected String findUnansweredQuestionNames(){
		StringBuilder s = new StringBuilder("");
		
		deactivateFieldsWithMissingDependencies();
		for(int i=0; i<fields.size(); i++) {					
			Field f = (Field)fields.get(i);
			if(this.isFieldRequired(f)&& isValueEmpty(f)){
				String link = ElementCommand.getDataEditQuestionaireLink(
						f.getDisplayName(),
						command.SagID,
		        		command.DataID,
		        		f.QuestionOrder
		        		);
				s.append("<li>" + link);
			}
		}
		
		return s.toString();
	}
	
	/**See parent*/
	protected void renderFormHeader(){	
		// On the last step, next points at completion; on the welcome page, next is the first
		// displayed step and the other two are 0.
		if(stepThis==this.stepLast){
			stepNext = STEPNRCOMPLETE;
		}
		if(wantedStepNumber==0){
			stepNext = this.getValidStepNext(0);
			stepPrev = 0;
			stepThis = 0;
		}
		
		
		// The three steps go out as hidden inputs; every button rewrites STEP_WANTED before it
		// submits.
		String hiddenNext = ElementInput.htmlHidden(HttpNames.STEP_WANTED,""+stepNext);
		output.parseValue(HttpNames.STEP_WANTED,hiddenNext);
		
		String hiddenThis = ElementInput.htmlHidden(HttpNames.STEP_CURRENT,""+stepThis);
		output.parseValue(HttpNames.STEP_CURRENT,hiddenThis);
	
		String hiddenPrev = ElementInput.htmlHidden(HttpNames.STEP_PREVIOUS,""+stepPrev);
		output.parseValue(HttpNames.STEP_PREVIOUS,hiddenPrev);		

		if(renderFields){
			String pageIndex  = (pageActive.length()>0)
				? "<br/>" + pageActive
				: "";
	
			StringBuilder content = new StringBuilder();
			content.append(command.style.QuestionaireLineStart);
			content.append("<div class='"+StyleNames.QUESTIONAIRE_PROGRESS+"'>");
			if(questionaireProgress!=null) 
				content.append("<p>")
					.append(questionaireProgress.toString())
					.append("</p>")
					;
			if(pageActive.length()>0) 
				content.append("<p>")
					.append(pageIndex)
					.append("</p>")
					;
			content.append("</div>");
			content.append(command.style.QuestionaireLineEnd);
			
			output.parseValue("progression",content.toString() );			
		}
		
		// The browser title is set from getResume except while a record is being created.
		if(Policy.doItemBrowserTitle
				&& !command.itemCreate){
			output.parseValue("titleUpdate", ScriptElements.setBrowserTitle(getResume()));
		}

		super.renderFormHeader();
	}

	
	/**See parent*/
	protected void renderFormFields() {	
		for(int i=0; i<fields.size(); i++) {
			Field field = (Field)fields.elementAt(i);
			try {
				// Fields not rendered have their template placeholders deleted; an error on one
				// field is logged and the loop continues.
				if(field.showField && !field.hideField && renderFields) {
					field.parseTemplateForItem(security,output);
				} else {
					output.deleteField(field.FieldName);
				}
			} catch (Exception e) {
				EventHandler.addEventSolutionFieldError(
						command,
						field,
						e,
						security.getUserID()
						);
			}
		}		
	}
	
	/**See parent*/
	protected StringBuilder getSubmitButton() {
		StringBuilder result = new StringBuilder(512);
		
		// Buttons appear in a fixed order: previous missing, previous, next, next missing,
		// complete.
		result.append(getPrevUnansweredButton());				
		result.append(getPreviousButton());			
		result.append(getNextButton());				
		result.append(getNextUnansweredButton());								
		result.append(getCompleteButton());								
		
		if(debug){
			result.append("<br>Buttons:" +stepPrev + " &lt; " + stepThis + " &gt; " +stepNext);		
			result.append("<br>Missing:" +stepPrevUnanswered + " - " + stepNextUnanswered + " - " +stepLast);
		}
		
		return result;		
	}
	
	private String getNextButton(){
		return getSubmitButton(
				stepNext,
				command.language.SubmitNextQuestion,
				nextTitle,
				StyleNames.UPDATE_SURVEY_NEXT);		
	}
	
	private String getPreviousButton(){
		// The welcome page has no previous button. With autostart, a script on unload replaces the
		// first '=0' in the URL with the next step, unless STEP_WANTED already holds the
		// completion sentinel.
		if(stepThis==0){
			String checkForLast = 
					(Policy.questionaireAutostart) 
					? 	"if( document.getElementById('"+HttpNames.STEP_WANTED+"').value != "
							+STEPNRCOMPLETE+
						") "
					:	""
					;			
			return (Policy.questionaireAutostart) 
				?	"<script>"
					+ "function startQuestionaire() { "
					+ checkForLast
					+ " document.location.href = document.location.href.replace('=0','="+stepNext+"'); "
					+ "};"					
					+ " window.onunload = startQuestionaire;"
					+"</script>"
				:	""
				;
				
		}
		
		if(stepPrev>0){				
			return getSubmitButton(
					stepPrev,
					command.language.SubmitPrevQuestion,
					prevTitle,
					StyleNames.UPDATE_SURVEY_PREV);
		}else{
			return "";
		}
		
	}

	private String getCompleteButton(){
		// Shown only when every required question is answered and the policy enables it.
		return (this.isComplete 
				&& Policy.questionaireLastButton)
			?  getSubmitButton(
					STEPNRCOMPLETE,
					command.language.SubmitLastQuestion,
					"",
					StyleNames.UPDATE_SURVEY_LAST)
			:  ""
			;		
	}
	
	private String getPrevUnansweredButton(){
		if(stepPrevUnanswered>0){				
			return getSubmitButton(
					stepPrevUnanswered,
					command.language.SubmitPrevMissingQuestion,
					prevUnansweredTitle,
					StyleNames.UPDATE_SURVEY_PREV_EMPTY);
		}else{
			return "";
		}			
	}

	private String getNextUnansweredButton(){
		if(stepNextUnanswered>0){				
			return getSubmitButton(
					stepNextUnanswered,
					command.language.SubmitNextMissingQuestion,
					nextUnansweredTitle,
					StyleNames.UPDATE_SURVEY_PREV_EMPTY);
		}else{
			return "";
		}			
	}
	
    private String getSubmitButton(
            int stepToSet,
            String title,
            String helptext,
            String className) {
        // The onclick sets STEP_WANTED to the target step and then calls prepareSubmitForm with
        // the encoded validation error text.
        String error = ElementInput.encodeValue(command.language.ValidateErrorInValues);
        String js = "document.getElementById('"+HttpNames.STEP_WANTED+ "').value="+stepToSet+";"
			+ " prepareSubmitForm('"+error+"');";
        return "&nbsp;<input type=\"submit\" onclick=\""+js+"\" value=\""+title+"\""
    	    +" title=\""+helptext+"\""
        	+" class=\""+className+"\">";
    }	
}
