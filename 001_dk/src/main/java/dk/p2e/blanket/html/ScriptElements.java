/*
 * Builds the HTML script tags and JavaScript snippets, as strings, that rendered form pages
 * include. The central jsImports reads the requireScript and flag fields of a Command, together
 * with static Policy switches, and joins the matching library includes and inline setup blocks in
 * a fixed order. It also raises some Command flags itself, and builders such as buildMeasureTime
 * and requireAjaxWindow do the same, so those calls must come before jsImports to take effect.
 * Most other methods wrap code through javaScriptSrc, javaScriptInline or a ready handler, and
 * choose between a Prototype/Scriptaculous path and a jQuery path according to
 * Policy.useScriptulous.
 */
package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.Style;
import dk.p2e.blanket.form.view.FormViewSingle;

/**
 * Holds only static members, and its public string fields are filled once, when the class is
 * initialised, from ScriptElementsImport paths and the Policy values current at that moment.
 */
public class ScriptElements {
	
	/**
	 * Import script libraries according to the commands configuration.
	 * 
	 * @param c Command object
	 */
	public static String jsImports(Command c) {
		// The order of the appends below is the order of the script tags on the page, and later
		// checks read flags that earlier steps set, so statements cannot be reordered freely.
		StringBuilder allScripts = new StringBuilder();
		// jQuery-based includes are added when policy forces jQuery or when the Scriptaculous path
		// is off, since the jQuery path then depends on them.
		if( Policy.doIncludeJQuery || !Policy.useScriptulous ) {
				
		   // Include the core jQuery unless running in ajax mode
		   if( !c.flagAjaxMode ) {
		      // The method form, not the field, is used so the full jQuery plus UI bundle is
		      // chosen when Scriptaculous is off, and core jQuery in no-conflict mode otherwise.
		      allScripts.append(jsJQueryLib());
		   }
	
		   if( Policy.guiSmartKeystrokes ) {
		   	allScripts.append(javaScriptSrc(ScriptElementsImport.SMARTKEYS));
		   }
		   // Touch enhancement is skipped whenever Bootstrap is in use, even if the policy enables
		   // it.
		   if( Policy.guiTouchEnhancement && !c.flagUseBootstrap ) {
		   	allScripts.append(javaScriptSrc(ScriptElementsImport.TOUCHENHANCE));
		   }
	
			if( c.itemEdit ) {
				if( Policy.guiPreventDoubleClick ) allScripts.append(jqueryPreventDoubleClick);
				if( Policy.guiSetFormFocus ) allScripts.append(jquerySetFormFocus);
		   }
		}
		// Copy/paste support sits outside the jQuery block, so it is added on the Scriptaculous
		// path as well.
		if( c.itemEdit ) {
			if( Policy.doItemMenuCopyPaste ) allScripts.append(javaScriptSrc(ScriptElementsImport.COPYPASTE));
		}
		if( c.requireScriptWindowHelper ) {
			allScripts.append(ElementWindow.windowInsertionCode);
		}
		// On the Scriptaculous path quick search needs Prototype and Scriptaculous, so it raises
		// requireScriptAjaxLookup; this only works because the ajax lookup check further down runs
		// later in the same call.
		if( c.requireScriptQuickSearch ) {
			if( Policy.useScriptulous ) {
				allScripts.append(jsQuickSearch);
				c.requireScriptAjaxLookup = true;
			} else {
				allScripts.append(jsQuickSearch2);
			}
		}
		// Large buttons force validation on before the validation check. Example: large buttons
		// true and validation false still emits jsValidator, then jsLargeButtons.
		if( c.requireScriptLargeButtons ) {
		   c.requireScriptValidation = true;
		}
		if( c.requireScriptValidation ) {
		   allScripts.append(jsValidator(c));
		}
		// The upload helper variables come first. With client scaling the order is UPLOAD1,
		// RESIZE1, RESIZE2, UPLOAD2, UPLOAD3, RESIZE3, RESIZE4; without it only UPLOAD1, UPLOAD2
		// and UPLOAD3 follow.
		if( c.requireScriptUploadHelp ) {
		   allScripts.append(jsUploadHelper(c));		
		   if( Policy.doUploadViaJquery ) {
		   	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOAD1));
		      if( Policy.uploadClientScaling ) {
		      	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOADRESIZE1));
		      	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOADRESIZE2));
		      }
		   	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOAD2));
		   	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOAD3));
		      if( Policy.uploadClientScaling ) {
		      	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOADRESIZE3));
		      	allScripts.append(javaScriptSrc(ScriptElementsImport.UPLOADRESIZE4));
		      }
		   }
		}
		// The window helper contributes two separate pieces: the insertion code appended earlier
		// and, here, the window script with its default size settings.
		if( c.requireScriptWindowHelper ) {
			allScripts.append(jsWindowHelper(c));
		}
		if( c.requireScriptLargeButtons ) {
		   allScripts.append(jsLargeButtons);
		}
		// The Prototype/Scriptaculous pair is emitted only on that path, even if the flag was
		// raised elsewhere.
		if( c.requireScriptAjaxLookup && Policy.useScriptulous ) {
	   	allScripts.append(jsAjaxLookup);
		}
		if( c.requireScriptPageSelect ) {
		   allScripts.append(jsPageSelector);
		}
		if( c.requireScriptRichEditor ) {
		   allScripts.append(jsRtfEditor);
		}
		if( c.requireScriptTableHandler ) {
		   allScripts.append(jsTableHandler);
		}
		// Drag support and the position script are only added when advanced dialogs are off.
		if( !Policy.guiDialogAdvanced ) {
	      if( c.requireScriptDragableItem ) {
	         allScripts.append(jsDraggable);
	      }
	      if( c.requireScriptDragableItem ) {
	         allScripts.append(javaScriptSrc(ScriptElementsImport.POSITION));
	      }
		}
		// The calendar is only loaded on the Scriptaculous path, using the file named by the
		// Command's language.
		if( c.requireScriptDatePicker && Policy.useScriptulous ) {
		   allScripts.append(calendarBuilder(c.language.CalendarFileLocation));
		}
		if( c.requireScriptTimePicker ) {
		   allScripts.append(jsTimePicker);
		}
		if( c.flagUseBootstrap ) {		  
			allScripts.append(jsBootstrap);
		}		
		// Clickable lists need links to be allowed and either edit or list mode.
		if( Policy.guiClickableList ) {
			if( !c.flagNoLinks && (c.itemEdit || c.listMode) )	allScripts.append(jsListClick); 
		}
		return allScripts.toString();
	}	
   /**
    * Declares page-global JavaScript variables for the current user. Boolean getters print as true
    * or false; the two group lists are inserted verbatim, so the caller must pass a valid
    * JavaScript expression such as an array literal.
    */
   public static String getUserInformation(Security s, String groupList, String groupListExclusive) {
		StringBuilder js = new StringBuilder();
		js.append("var tsUserSystemID = ").append(s.getUserID()).append(";\n");
      js.append("var tsUserIsAdministrator = ").append(s.isAdministrator()).append(";\n");
      js.append("var tsUserIsAnonoumous = ").append(s.isImpersonation()).append(";\n");
      js.append("var tsUserIsAnalyst = ").append(s.isAnalyst()).append(";\n");
      js.append("var tsUserIsDataHandler = ").append(s.isDataHandler()).append(";\n");
      js.append("var tsUserGroupsNormal = ").append(groupList).append(";\n");
      js.append("var tsUserGroupsExclusive = ").append(groupListExclusive).append(";\n");
      return  javaScriptInline(js.toString());
	}
   
	/**
	 * Only sets flags on the Command; the scripts themselves appear only if jsImports is called
	 * afterwards.
	 */
	public static void requireAjaxWindow(Command c) {
		c.requireScriptDragableItem = true;
		c.requireScriptWindowHelper = true;
		c.requireScriptAjaxLookup = true;
	}
	
	//
	// START ELEMENTS
	//

	public static String jsLargeButtons = javaScriptInline( 
			"function EnlargeMenu() { " +
			"var menu = document.getElementById('menuList'); " +
			"if( menu ) { " +
			"var imgs = menu.getElementsByTagName('img'); " +
			"if( imgs ) { " +
			"for(i in imgs) { " +
			"imgs[i].width = 2 * imgs[i].width; " +
			"} " +
			"} " +
			"} " +
			"} " +
			wrapOnLoad("EnlargeMenu")
		);
		
	/**
	 * Prototype is emitted before Scriptaculous because Scriptaculous is built on Prototype.
	 */
	public static String jsAjaxLookup = javaScriptSrc(ScriptElementsImport.PROTOTYPE) +
	                                    javaScriptSrc(ScriptElementsImport.SCRIPTACULOUS);
	
	// Load the core jQuery in no-conflict mode
	public static String jsJQueryLib = 	
		javaScriptSrc(ScriptElementsImport.JQUERY) +		
		javaScriptInline( "jQuery.noConflict();" );
	
	/**
	 * No noConflict call on this path, so $ stays bound to jQuery for the jQuery UI based
	 * snippets.
	 */
	public static String jsJQueryAll = 	
			javaScriptSrc(ScriptElementsImport.JQUERY) +
			javaScriptSrc(ScriptElementsImport.JQUERY2) +
			javaScriptSrc(ScriptElementsImport.JQUERYUI);
			
	/**
	 * Shares its name with the jsJQueryLib field, which holds only the no-conflict core; this
	 * method picks between that field and jsJQueryAll.
	 */
	public static String jsJQueryLib() {
		if( Policy.useScriptulous ) { 
			return jsJQueryLib; 
		} else { 
			return jsJQueryAll; 
		}
	}
		
	public static String jsRtfEditor = javaScriptSrc(ScriptElementsImport.RTFEDITOR);
	public static String jsPageSelector = javaScriptSrc(ScriptElementsImport.PAGESELECTOR);
	public static String jsTableHandler = javaScriptSrc(ScriptElementsImport.TABLEHELPER);
	public static String jsDraggable = javaScriptSrc(ScriptElementsImport.DRAGGABLE);
	public static String jsQuickSearch = javaScriptSrc(ScriptElementsImport.QUICKSEARCH); // javascriptulous
	public static String jsQuickSearch2 = javaScriptSrc(ScriptElementsImport.QUICKSEARCH2); // jquery UI
	public static String jsListClick = javaScriptSrc(ScriptElementsImport.LISTCLICK);
	public static String jsTimePicker = javaScriptSrc(ScriptElementsImport.TIMEPICKER);
	public static String jsBootstrap = javaScriptSrc(ScriptElementsImport.BOOTSTRAP);
	public static String jsAdminButtons = javaScriptSrc(ScriptElementsImport.ADMINBUTTONS);
	
	/**
	 * The first click on a guarded button or submit binds a second handler that returns false, so
	 * every later click is cancelled. The namespaced events keep these handlers apart from others.
	 */
	public static String jqueryPreventDoubleClick = jqueryScriptOnReady(
		"$(\"a.codeunitButton\").on(\"click.doubleClickGuard\", " +
		"  function() { $(this).on(\"click.doubleClickEvent\", function() { return false; }); });\n" +
	   "$(\"input.updateSubmit\").on(\"click.doubleClickGuard\", function() { $(this).on(\"click.doubleClickEvent\", function() { return false; }); });\n");
	
	/**
	 * Focuses the first non-hidden input of the first form inside the element with id
	 * LanlaRexPage.
	 */
	public static String jquerySetFormFocus = jqueryScriptOnReady(
		"$('form:first *:input[type!=hidden]:first','#LanlaRexPage').focus();");
	
	/**
	 * Picks the window script by guiDialogAdvanced and sets the global default window height and
	 * width from Policy.
	 */
	private static String jsWindowHelper(Command c) {
	   String script = Policy.guiDialogAdvanced ? ScriptElementsImport.WINDOWS2 : ScriptElementsImport.WINDOWS;
	   return javaScriptSrc(script) + 
		   javaScriptInline("tsOpenWindowHeight=" + Policy.windowDefaultHeight + "; " +
			              	    "tsOpenWindowWidth=" + Policy.windowDefaultWidth + ";");
	}
	
	/**
	 * Language texts go into double-quoted JavaScript literals as they are; only the style
	 * progress string has its single quotes removed, for example a'b becomes ab.
	 */
	private static String jsUploadHelper(Command c) {
		Language l = c.language;
		return javaScriptInline(
				"var uploadStart = \"" + l.FileUploadStart + "\";" +
		      "var uploadProgress = \"" + l.FileUploadProgress + "\";" +
		      "var uploadComplete = \"" + l.FileUploadComplete + "\";" +
		      "var uploadSteps = \"" + c.style.FieldFileUploadProgress.replace("'","") + "\";") +
		      javaScriptSrc(ScriptElementsImport.UPLOADER) +
		      "\n";
	}

	/**
	 * The inline variables must precede the VALIDATE include, which runs with them already
	 * defined. Message texts pass through clean, so a double quote in a translation cannot end its
	 * literal; the icon values from Style are inserted unchanged.
	 */
	private static String jsValidator(Command c) {
		Style s = c.style;
		Language l = c.language;
		return javaScriptInline(
			"var validationIconTrue =     \"" + s.ValidateTrue + "\";" +
			"var validationIconFalse =    \"" + s.ValidateFalse + "\";" +
			"var validationEmpty =        \"" + clean(l.ValidateMessageEmpty) + "\";" +
			"var validationFailed =       \"" + clean(l.ValidateMessageFailed) + "\";" +
			"var validationTxtViolate =   \"" + clean(l.ValidateMessageTxtViolate) + "\";" +
			"var validationMinViolate =   \"" + clean(l.ValidateMessageMinViolate) + "\";" +
			"var validationMaxViolate =   \"" + clean(l.ValidateMessageMaxViolate) + "\";" +
			"var validationDate =         \"" + clean(l.ValidateMessageDate) + "\";" +
			"var validationText =         \"" + clean(l.ValidateMessageText) + "\";" +
			"var validationNums =         \"" + clean(l.ValidateMessageNums) + "\";" +
			"var validationDeprecate =    \"" + clean(l.ValidateWaitingForUpdate) + "\";" +
			"var validationError =        \"" + clean(l.ValidateErrorInValues) + "\";" +
			"var validationWarning =      \"" + clean(l.ValidateErrorWarning) + "\";" +
			"var validationIgnoreChange = \"" + clean(l.ValidateIgnoreChanges) + "\";" + 
			"var validationAutosaveIn =   \"" + clean(l.ValidateAutosaveIn) + "\";" +
			"var validationSeconds =      \"" + clean(l.TimeSeconds) + "\";" +
		   ""
			) + 
			"\n" +
			javaScriptSrc(ScriptElementsImport.VALIDATE) +
			 "\n";
	}

	//
	// HELPER ELEMENTS
	//

	public static String javaScriptSrc(String scriptUrl) {
		// Uses a single-quoted src attribute, so scriptUrl must not contain a single quote.
		return "\n<script type='text/javascript' src='" + scriptUrl + "'></script>\n";
	}

	/**
	 * Adds surrounding newlines, so repeated calls can be joined without separators.
	 */
	public static String javaScriptInline(String jsCode) {
		return "\n<script type='text/javascript'>\n" + jsCode + "\n</script>\n";
	}
	
	/**
	 * Wraps the code in an anonymous function that swallows errors and passes it to wrapOnLoad, so
	 * it runs at ready or onload time depending on Policy.doIncludeJQuery.
	 */
	public static String javaScriptInlineOnReady(String jsCode) {
		return "\n<script type='text/javascript'>\n" + 
		       wrapOnLoad("function() {\n try {\n" + jsCode + "\n} catch(err){}\n }\n") + 
		       "\n</script>\n";
	}
	
	/**
	 * This binds through jQuery and maps $ to jQuery inside the snippet, so it works whatever $ refers to on the page.
	 */
	public static String jqueryScriptOnReady(String inlineScript) {
		// Always binds through jQuery, whatever the Policy says, so jQuery must be loaded earlier
		// on the page.
		return javaScriptInline( "jQuery(document).bind('ready', function() {\n var $ = jQuery;\n try {\n" +  inlineScript + "\n} catch(err){}\n} );");
	}

	/**
	 * Removes every double quote; a null argument throws NullPointerException.
	 */
	private static String clean(String s) {
		return s.replaceAll("\"", "");
	}

	//
	// START STATIC BUILDERS
	//

	public static String codePageLoaded() {
		return javaScriptInlineOnReady( "pageReady();" );
	}

	/**
	 * The minutes are printed as a number, for example 5 gives tsAutosaveMinutes=5; tsAutosave();
	 * inside the ready wrapper.
	 */
	public static String buildAutosave(int min) {
		return javaScriptInlineOnReady( "tsAutosaveMinutes=" + min + "; tsAutosave();" );
	}
	
	/**
	 * funcName may be a function name or a whole function expression. Example: EnlargeMenu with
	 * jQuery gives jQuery(document).bind('ready', EnlargeMenu); and otherwise
	 * SafeAddOnload(EnlargeMenu);.
	 */
	public static String wrapOnLoad(String funcName) {
		if( Policy.doIncludeJQuery ) {
			return "jQuery(document).bind('ready', " + funcName + ");";
		} else {
			return "SafeAddOnload(" + funcName + ");";
		}
	}
	
	/**
	 * Returns an empty string when neither time measuring nor concurrency warnings apply.
	 * Otherwise it raises requireScriptAjaxLookup, which only matters if jsImports runs
	 * afterwards.
	 */
	public static String buildMeasureTime(Command command, long UserID) {
		boolean doMeasure = command.getDefinition(command.SagID).DOMEASURETIME;
		boolean doConcurency = Policy.concurrencyWarnings;
		if( !doMeasure && !doConcurency ) return "";		
		command.requireScriptAjaxLookup = true;		
		String scriptParameters = HttpNames.SERVLET_TIMESPENT + 
			ElementCommand.getMeasureTimeParameter(command.SagID, command.DataID, UserID);
		StringBuilder h = new StringBuilder();
		// The measure-log indicator markup is added only when measuring is on, not for concurrency
		// warnings alone.
		if( doMeasure ) h.append(command.language.MeasurelogIndicator);
		if( Policy.useScriptulous ) { 
			h.append(javaScriptSrc(ScriptElementsImport.CONCURRENCY));
		} else {
			if( command.flagAjaxMode ) {
				h.append(javaScriptSrc(ScriptElementsImport.CONCURRENCY2_AJAX));
			} else {
				h.append(javaScriptSrc(ScriptElementsImport.CONCURRENCY2));
			} 
		}		
		// The servlet parameters go inside a single-quoted literal, while doMeasure and liveMode
		// print as bare JavaScript values.
		h.append(ScriptElements.javaScriptInlineOnReady("timedInitialize('" + scriptParameters + "'," + doMeasure + "," + command.liveMode + ");"));
		return h.toString();
	}
	
	public static String setBrowserTitle(String title) {
		// Newlines become spaces and single quotes are dropped so the title stays inside its
		// literal; for example Tom's then a newline then form gives Toms form.
		return ScriptElements.javaScriptInline( "try{ document.title='" + title.replace("\n", " ").replace("'", "") + "'; } catch(err) {}" );
	}

	/**
	 * On the Scriptaculous path it emits a result div plus an Ajax.Autocompleter sending type and
	 * subtype to autocomplete, with autoSelect added when requested. The jQuery UI path ignores
	 * autoSelect and always sets autoFocus.
	 */
	public static String buildAjaxConnector(String itemName, String type, int subtype, boolean autoSelect) {
		String autoSelectParam = autoSelect ? ",autoSelect:true" : "";
		if( Policy.useScriptulous ) {
			return 
					"<div id='" + itemName + "_ajaxlookup' class='autocomplete'></div>" +
					"<script type='text/javascript' charset='utf-8'>" +
					"var AJAX_" + itemName + " = " +
					"new Ajax.Autocompleter('" + itemName + "','" + itemName + "_ajaxlookup','autocomplete',{parameters:'type=" + type + "&subtype=" + subtype + "'" + autoSelectParam + "});" +
					"</script>";
		} else {
			return "<script type='text/javascript' charset='utf-8'>$(function() {" +
					"$(\"#" + itemName + "\").autocomplete({" +
					    "source: \"autocomplete?type=" + type + "&subtype=" + subtype + "\"," +
					    "min_length: 2, delay: 300, autoFocus: true" +
					"});" +
					"});" +
					"</script>";			
		}		
	}
	
	/**
	 * Shared by the time and date pickers; dateFormat uses jQuery UI datepicker letters.
	 */
	static final String timeFormat = "HH:mm";
	static final String dateFormat = "d/m/yy";

	/**
	 * Produces comma-separated object-literal entries without braces, and the callers supply them;
	 * language texts are inserted as they are inside single quotes.
	 */
	private static String getTimeProperties(Language l) {
		StringBuilder s = new StringBuilder();
	   s.append("timeOnlyTitle: '").append(l.TimeHours).append("/").append(l.TimeMinutes).append("', ").
	     append("timeText: '',").
	     append("hourText: '").append(l.TimeHours).append("', ").
	     append("minuteText: '").append(l.TimeMinutes).append("', ").
	     append("currentText: '").append(l.QuicksearchInDay).append("', ").
	     append("closeText: '").append(l.menuWindowClose).append("', ").
	     append("prevText: '").append(l.SubmitPrevQuestion).append("', ").
	     append("nextText: '").append(l.SubmitNextQuestion).append("', ").
	     append("timeFormat: '").append(timeFormat).append("' ");
		return s.toString();
	}
	
	public static String buildTimePicker(String itemName, Language l) {
		return "<script type=\"text/javascript\">$(function() {" +
		"$(\"#" + itemName + "\").timepicker( { "+
		                     getTimeProperties(l) + " } );" +
		"});" +
		"</script>";
	}
	
	/**
	 * dateFormat comes first and ends with a comma, so getTimeProperties can follow directly.
	 */
	public static String buildDatePickerUIandTimePicker(String itemName, Language l) {
		return "<script type=\"text/javascript\">$(function() {" +
		"$(\"#" + itemName + "\").datetimepicker( { dateFormat: '" + dateFormat + "', " +
		                     getTimeProperties(l) + "} );" +
		"});" +
		"</script>";
	}

	public static String buildDatePickerUI(String itemName, Language l) {
		// Resets the datepicker defaults to the regional entry under the empty key before creating
		// this picker.
		return "<script type=\"text/javascript\">$(function() {" +
		"$.datepicker.setDefaults( $.datepicker.regional[\"\"] );" +
		"$(\"#" + itemName + "\").datepicker( {changeYear: true, changeMonth: true, dateFormat: '" + dateFormat + "'} );" +
		"});" +
		"</script>";
	}
		
	//
	// FIELD ELEMENTS
	//
	public static String onClickShow(String elementName) {
	  // The leading space lets the result be appended straight inside an opening tag.
	  return " onclick=\"javascript:$('#" + elementName + "').show();\"";
	}
	
	public static String onClickButtonAtPosition(String elementName) {
		// Both variants place the element at the clicked control plus the Policy offsets and
		// return false to cancel the default click action; the advanced variant opens it as a
		// jQuery UI dialog, the other sets absolute CSS position from findPosX and findPosY.
		return Policy.guiDialogAdvanced ?
			 " onclick=\"javascript:var item = $('#" + elementName + "'); item.show(); " +
    	      "item.dialog({ position: [$(this).position().left+" + Policy.guiFieldHelpOffsetLeft + ", $(this).position().top+" + Policy.guiFieldHelpOffsetTop + "] }); return false;\""
          :  " onclick=\"javascript:var item = document.getElementById('" + elementName + "').style; " +
                                          "item.display='inline'; " +
                                          "item.position='absolute'; " +
                                          "item.top=(findPosY(this)+" + Policy.guiFieldHelpOffsetTop + ")+'px'; " +
                                          "item.left=(findPosX(this)+" + Policy.guiFieldHelpOffsetLeft + ")+'px'; return false;\"";
	}
	
	public static String onMouseHideShow(String elementName) {
	  // Shows the element while the pointer is over the control and hides it when the pointer
	  // leaves.
	  return " onMouseOver=\"javascript:$('#" + elementName + "').show();\"" + 
	         " onMouseOut =\"javascript:$('#" + elementName + "').hide();\"";
	}
	
	public static String tooltipBuilder(String filename) {
	   // The tooltip library is emitted before the given file.
	   String script = Policy.guiDialogAdvanced ? ScriptElementsImport.TOOLTIPS2 : ScriptElementsImport.TOOLTIPS;
		return javaScriptSrc(script) + 
		       javaScriptSrc(filename);
	}
		   
	public static String calendarBuilder(String filename) {
		// The datepicker script is emitted before the language calendar file.
		return  javaScriptSrc(ScriptElementsImport.DATEPICKER) + 
	           javaScriptSrc(filename);
	}
	
	public static String closeWindow() {
		return "<script>window.close();</script>";
	}
	
	public static String closeAndUpdateParent() {
		// If the opener page has a form inside LanlaRexPage, the update action is set to the
		// subform refresh value when the opener URL contains the subform session name past
		// position 0, else to the edit value. The current step is then copied into the wanted
		// step, valuesChanged is cleared and the form is submitted; without a form the opener
		// reloads. The popup then closes itself.
		String submitForm = 
			"\n" +
			"var parentForm = opener.document.getElementById('LanlaRexPage').getElementsByTagName('form')[0];\n" +
			"if( parentForm ) {\n" +
			"var option = opener.document.getElementById('" + HttpNames.UPDATE_ACTION + "');\n" +
			"if( option ) {\n" +
			"if( opener.document.location.href.indexOf('" + HttpNames.SUBFORM_SESSION + "',0) > 0 ) {\n"
			  + "option.value=" + FormViewSingle.updateSubRefresh + ";\n"
			  + "} else { \n"
			  + "option.value=" + FormViewSingle.updateActionEdit + ";\n"
			  + "}\n" +
			"}\n" +
			"var step = opener.document.getElementById('" + HttpNames.STEP_WANTED + "');\n" +
			"if( step ) {\n" +
			"step.value = opener.document.getElementById('" + HttpNames.STEP_CURRENT + "').value;\n" +
			"}\n" +
			"opener.valuesChanged=false;\n" +
			"parentForm.submit();\n" +
			"} else {\n" +
			"opener.document.location.href = opener.document.location.href;\n" +
			"}\n" +
			"window.open('', '_self', '');" +
			"window.close();" +
			"";
		return javaScriptInline(submitForm);
	}
	
	/**
	 * Builds checkIfKeysAreUnique, which reads each unique-key field by an element id equal to its
	 * field name. Example: SagID 7, DataID 12 and key field code give a URL ending
	 * ?SagID=7&DataID=12&code= plus the field's value. With no unique keys only SagID and DataID
	 * are sent.
	 */
	public static String checkUniqueKey(FieldCollection fc, int SagID, int DataID) {
		boolean marker = Policy.useScriptulous;
	   StringBuilder parts = new StringBuilder();
		for(int i=0;i < fc.size(); i++) {
			Field f = (Field) fc.get(i);
			if( f.isUniqueKey ) {
				parts.append("\t url = url + '&" + f.getFieldName() + "=' + document.getElementById('" + f.getFieldName() + "').value;\n");	
			}
		}
		// Either variant alerts when the response text contains the letter D anywhere.
		if( Policy.useScriptulous ) {
			return javaScriptInline(
			"function checkIfKeysAreUnique() {\n" +
			"\t var url = '" + HttpNames.SERVLET_UNIQUEKEY + "?SagID=" + SagID + "&DataID=" + DataID + "';\n" +
			parts.toString() +
			"\t new Ajax.Request( url, " +
			                   "{ onSuccess: " +
			                     "function(transport) { " +
			                        "if( transport.responseText.indexOf('D') > -1 ) alert('This record is a DUPLICATE'); " +
			                     "} " +
			                   "} " +
			                 ");" +
			"\n}\n"
			);
		} else {
			return javaScriptInline(
					"function checkIfKeysAreUnique() {\n" +
					"\t var url = '" + HttpNames.SERVLET_UNIQUEKEY + "?SagID=" + SagID + "&DataID=" + DataID + "';\n" +
					parts.toString() +
					"\t $.get( " +	"url, " +
					                "function(responseText){ if( responseText.indexOf('D') > -1 ) alert('This record is a DUPLICATE'); }, " +
					                "\"html\"" +
							        ");" +
					"\n}\n"
					);			
		}
	}
	
	public static String wrapTryCatch(String s) {
		// The trailing semicolon lets the result be followed directly by more statements.
		return "try {\n" + s + "\n} catch (err) {};";
	}
	
	public static String wrapTryCatchFunction(String name, String code) {
		// With debugScriptFunctions on, errors inside the function are not caught and reach the
		// browser.
		if( Policy.debugScriptFunctions ) {   // error handling disabled for debuging purposes
		   return "function " + name + "(){\n" + code + "\n}";
		} else {
		   return "function " + name + "(){ try {\n"  + code +   "\n} catch (err) {} \n}";
		}
	}	

	public static String wrapTryCatchActionFunction(String name, String code) {
		// Same as wrapTryCatchFunction, but the generated function takes the parameters DataID and
		// caller.
		if( Policy.debugScriptFunctions ) {   // error handling disabled for debuging purposes
		   return "function " + name + "(DataID,caller){\n" + code + "\n}";
		} else {
         return "function " + name + "(DataID,caller){ try {\n" + code + "\n} catch (err) {} \n}";
		}
	}
	
	public static String getOnChangeCode(StringBuilder scripts) {
		// The collected code becomes the body of genericOnChange; the builder is only read, not
		// changed.
		return javaScriptInline("function genericOnChange() {" + scripts.toString() + "}\n");
	}
	
	public static String getSharedOnLoad(StringBuilder s) {
		// Emits the collected shared code inline, with no ready or onload wrapping.
		return javaScriptInline(s.toString());
	}
	
	
}
