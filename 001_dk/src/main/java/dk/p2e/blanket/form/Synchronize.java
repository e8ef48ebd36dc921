package dk.p2e.blanket.form;

import dk.p2e.blanket.form.server.ServerInterface;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;

public class Synchronize {

   /**
    * Live version flag. When true: Use 'deployToLive' - otherwise use 'buildTest'
    */
   public static StringBuilder deployToLiveOrBuildTest(Command c) {
      // In live mode only the live deploy runs; otherwise test is rebuilt from live with the
      // default line count.
      if(c.liveMode) return deployToLive(c);
      else return buildTest(c, Policy.buildTestLinesDefault);
   }
	
   /**
    * Deploys the form to live and then builds the test version, copying the default number of live lines.
    */
   public static StringBuilder deployToLiveAndBuildTest(int SagID) {
      StringBuilder result = new StringBuilder();
      // Live is deployed first so that the test copy is built from the structure that has just
      // been updated.
      result.append(deployToLive(SagID));
      result.append(buildTest(SagID, Policy.buildTestLinesDefault));
      return result;
   }
   
   /**
    * Makes the live-mode synchronization to master PROD version of form.
    */
   public static StringBuilder deployToLive(int SagID) {
      boolean isLive = true;
      Command c = new Command(SagID, 0, HttpNames.COMMAND_SYNC, isLive );
      // The Command owns a connection that is closed in finally, even when an error is turned into
      // a message.
      c.initialize();
      try {
         return deployToLive(c);
      }
      catch (Exception e) {
         // Failures are logged and returned as text, so callers get a message instead of an
         // exception.
         String message = "ERROR synchronizing to LIVE";
         EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, message, "SagID ="+SagID, e);
         return new StringBuilder(message); 
      }
      finally {
         c.closeConnection();
      }
   }

   private static StringBuilder deployToLive(Command c) {
      StringBuilder output = new StringBuilder();
      if(!Policy.disableDesignerTestEnvironment) {
         output.append( SynchronizeForm.synchronizeDefinition(c.SagID, c.getConnection()) );
         // A definition sync result without its completion line is taken as failure, and data
         // storage is then not touched.
         if(!output.toString().contains("Design-Live synchronization completed")) return new StringBuilder("ERROR: Data structure synchronization failed"); 
         // The deployed definition replaces the one held by the caches, the status actions and
         // the permissions of the users online, then the command's
         ServerInterface.environmentSynchronized();
         c.initialize();
      }
      output.append( SynchronizeForm.synchronizeDataStorage(c.SagID, c.tablename, c.getConnection(), c) );
      // Only the live result turns the list link into a primary button.
      output.append( "<br/><br/>"+ElementCommand.getListLink("Show list", c.SagID,"").replace("<a", "<a class='btn btn-primary'"));
      return output;
   }

   public static StringBuilder deployToTest(int SagID) {
      boolean isLive = false;
      Command c = new Command(SagID, 0, HttpNames.COMMAND_SYNC, isLive);
      c.initialize();
      try {
        return deployToTest(c);
      }
      catch (Exception e) {
        String message = "ERROR synchronizing to TEST";
        EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, message, "SagID ="+SagID, e);
        return new StringBuilder(message); 
      }
      finally {
        c.closeConnection();
      }
   }

   private static StringBuilder deployToTest(Command c) {
      StringBuilder output = new StringBuilder();
      output.append( SynchronizeForm.synchronizeDataStorage(c.SagID, c.tablename, c.getConnection(), c) );
      output.append( "<br/><br/>"+ElementCommand.getListLink("Show list", c.SagID,"") );
      return output;
   }
   
	/**
	 * Method synchronizes master to test: Copies live tables and data into test, then synchronizes the test data storage.
	 */
   public static StringBuilder buildTest(int SagID, int numberOfLinesToCopy) {
      boolean isLive = false;
      Command c = new Command(SagID, 0, HttpNames.COMMAND_SYNC, isLive);
      c.initialize();
      try {
         return buildTest(c, numberOfLinesToCopy);
      }
      catch (Exception e) {
         String message = "ERROR synchronizing to TEST";
         EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, message, "SagID ="+SagID, e);
         return new StringBuilder(message); 
      }
      finally {
         c.closeConnection();
      }
   }
   
   private static StringBuilder buildTest(Command c, int numberOfLinesToCopy) {
      StringBuilder output = new StringBuilder();
      // Live tables are copied before the test data storage is synchronized, so the sync runs
      // against the fresh copies.
      output.append( SynchronizeData.copyTables(c.SagID, numberOfLinesToCopy, true) ) ;
      output.append( SynchronizeForm.synchronizeDataStorage(c.SagID, c.tablename, c.getConnection(), c) );
      output.append( "<br/><br/>"+ElementCommand.getListLink("Show list", c.SagID,"") );
      return output;
   }

}
