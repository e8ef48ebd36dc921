/*
 * Copies a command's section and solution definitions into its shared content:
 * appendSolutionHeaders adds header content and onLoad script, appendSolutionEditItem adds
 * instructions to the header messages.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Section;

/**
 * Adds section and solution headers, scripts and instructions to the shared content of a command.
 */
public class SharedContentBuilder {
	
   
   
   public static void appendSolutionHeaders(Command c) {
      SharedContent shared = c.getSharedContent();
      Definition solution = c.getDefinition();
      // The section's header and script are added before the solution's own, so they come first in
      // the header content and onLoad code.
      Section section = c.cache.getSection(solution.SectionID, c.getConnection());
      
      if(section.SectionHeader!=null) {
         shared.appendHeaderContent(section.SectionHeader);
      }
      if(section.SectionScript!=null) {
         shared.addOnLoadCode(section.SectionScript);
      }
      if(solution.HEADER!=null) {
         shared.appendHeaderContent(solution.HEADER);
      }
      if(solution.SCRIPT!=null) {
         shared.addOnLoadCode(solution.SCRIPT);
      }
   }
   
   
   public static void appendSolutionEditItem(Command c) {
      SharedContent shared = c.getSharedContent();
      // Both are inserted at the front, so the definition instructions end up above the status
      // instructions, and both above earlier messages.
      shared.insertHeaderMessageCode(c.getStatusInstructions());
      shared.insertHeaderMessageCode(c.getDefinition().INSTRUCTIONS);
   }
	
	
}
