/*
 * Gathers the markup and script that several parts of a rendered view contribute: hidden inputs,
 * extra buttons, onChange and onLoad script, script functions, header messages and header content.
 * Each section is a StringBuilder that stays null until its first add, so the has methods tell
 * whether anything was added and clear returns sections to that empty state. Getters pass the
 * collected text through the html and script helpers for output.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Parser;

/**
 * Collects content shared across a view: hidden values, buttons, scripts and header content.
 */
public class SharedContent {
	
	
   /**
    * Resets every section to null for the next view; the header message survives when
    * setStickyMessage has been called, so a message can outlive a clear.
    */
   public void clear() {
	   hiddenValue = null;
	   extraButtons = null; 
	   scriptOnChange = null;
	   scriptOnLoad = null;
	   scriptFunctions = null; 
	   headerContent = null;
	   if(!stickyMessageheader) headerMessage = null; 
   }
 
   
   /**
    * Set by setStickyMessage; nothing in this class sets it back to false.
    */
   boolean stickyMessageheader = false;
   public void setStickyMessage() {
      stickyMessageheader = true;  
   }
   
   
   /**
    * Hidden values section, stored from presentation.
    */
   StringBuilder hiddenValue = null;
   public boolean hasHiddenFields() {
      return hiddenValue!=null;
   }
   /**
    * Each call appends one hidden input and a newline; a repeated name is appended again, not
    * replaced.
    */
   public void addHiddenValue(String name, String value) {
      if(!hasHiddenFields()) hiddenValue = new StringBuilder("");
      String html = ElementInput.htmlHidden(name, value);
      hiddenValue.append(html)
         .append("\n");
   }
   /**
    * Call only after at least one addHiddenValue, since the builder is null until then.
    */
   public String getHiddenValue() {
      return "\n<!-- hidden values -->\n"+hiddenValue.toString();
   }
   
   
   /**
    * Buttons area
    */
   StringBuilder extraButtons = null; 
   public boolean hasButtons() {
      return extraButtons!=null;
   }
   /**
    * Button code is joined with single spaces; getButtonCode returns an empty string when nothing
    * was added.
    */
   public void addButtonCode(String code) {
      if(!hasButtons()) extraButtons = new StringBuilder(""); 
      extraButtons.append(code).append(" ");
   }
   public String getButtonCode() {
      return (hasButtons()) ? ElementContent.wrapCodeunitButtonMenu(extraButtons.toString()) : "";
   }
   
   
   /**
    * Javascript onChange.
    */
   StringBuilder scriptOnChange = null; 
   public boolean hasOnChange() {
      return scriptOnChange!=null;
   }
   /**
    * Empty code is skipped and so never creates the section; each fragment is wrapped by
    * wrapTryCatch on its own before being joined with newlines.
    */
   public void addOnChangeCode(String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasOnChange()) scriptOnChange = new StringBuilder(""); 
      scriptOnChange.append("\n")
         .append(ScriptElements.wrapTryCatch(code));
   }
   /**
    * The builder may still be null here and is handed to getOnChangeCode as it is.
    */
   public String getOnChange() {
      return ScriptElements.getOnChangeCode(scriptOnChange);
   }
   
   /**
    * Javascript onLoad.
    */
   StringBuilder scriptOnLoad = null;
   public boolean hasOnLoad() {
      return scriptOnLoad!=null;
   }
   public void addOnLoadCode(String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasOnLoad()) scriptOnLoad = new StringBuilder(""); 
      scriptOnLoad.append("\n")
         .append(ScriptElements.wrapTryCatch(code));
   }
   public String getOnLoad() {
      return ScriptElements.getSharedOnLoad(scriptOnLoad); 
   }
   
   
   /**
    * Javascript functions.
    */
   StringBuilder scriptFunctions = null;
   public boolean hasFunction() {
      return scriptFunctions!=null;
   }
   /**
    * Plain and action functions share one section and appear in call order.
    */
   public void addFunctionCode(String name, String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasFunction()) scriptFunctions = new StringBuilder("");
      scriptFunctions.append("\n")
         .append(ScriptElements.wrapTryCatchFunction(name, code));
   }
   public void addFunctionActionCode(String name, String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasFunction()) scriptFunctions = new StringBuilder("");
      scriptFunctions.append("\n")
         .append(ScriptElements.wrapTryCatchActionFunction(name, code));
   }
   /**
    * Call only after a function was added, since the builder is null until then.
    */
   public String getFunction() {
      return ScriptElements.javaScriptInline(scriptFunctions.toString());
   }
   
   
   /**
    * Header message. 
    */
   StringBuilder headerMessage = null;
   public boolean hasHeaderMessage() {
      return headerMessage!=null;
   }
   /**
    * Append adds at the end and insert at the front, so the most recent insert shows first; each
    * piece is wrapped as a form instruction.
    */
   public void appendHeaderMessageCode(String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasHeaderMessage()) headerMessage = new StringBuilder("");
      headerMessage.append(ElementContent.wrapFormInstruction(code));
   }
   public void insertHeaderMessageCode(String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasHeaderMessage()) headerMessage = new StringBuilder("");
      headerMessage.insert(0, ElementContent.wrapFormInstruction(code));
   }
   
   /** Get messages as combined list. Summary is responsibility of developer. */   
   public String getHeaderMessage() {
      // Returns an empty string when no message was added.
      return (headerMessage!=null) ? ElementContent.wrapSharedHeaderMessageList(headerMessage.toString()) : "";
   }
   
   
   /**
    * Header Content. 
    */
   StringBuilder headerContent = null;
   public boolean hasHeaderContent() {
      return headerContent!=null;
   }
   /**
    * Header content pieces are joined without separators and wrapped once when read.
    */
   public void appendHeaderContent(String code) {
      if(Parser.isEmpty(code)) return;
      if(!hasHeaderContent()) headerContent = new StringBuilder("");
      headerContent.append(code);
   }
   
   public String getHeaderContent() {
      return (headerContent!=null) ? ElementContent.wrapSharedHeaderContent(headerContent.toString()) : "";
   }
   
   
}
