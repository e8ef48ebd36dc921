/*
 * Holds the ordered list of schema and data changes for the application's MySQL database, as one
 * static array of DbChange objects. Each object is built from one statement string. Most strings
 * are plain DDL or DML, and some table names carry an @BOTH. or @LIVE. prefix. Names with a %
 * wildcard are paired with a setPattern call using the same text, such as data_%_file. A few
 * strings are an @ followed by a fully qualified class name instead of SQL. Many entries read
 * tables or columns that earlier entries create, so the order of the array is part of its meaning.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;

/**
 * Has no instance state; its only member is the static array. Policy.accountSystemUserID,
 * DbNames.FORMSECTION and DbNames.SHAREID are joined into their statements when the array is built
 * during class initialisation. Those three statements therefore keep the values those fields had
 * at that moment. Inside the strings, a Java backslash pair becomes one backslash in the SQL text.
 * For example, '\\\\' in the guilanguage icon updates reaches MySQL as '\\', which MySQL stores as
 * a single backslash. The escaped quotes in the olap MDX become \' in the SQL, so they stay inside
 * the string literal.
 */
public class DbChangeScripts {

/**
 * Order matters between entries. The SysSwap steps copy Configuration1 into SysSwap, then
 * Configuration2 into Configuration1, then SysSwap into Configuration2; any other order loses one
 * value. The rating updates reset existing type 84 before type 83 becomes 84, and turn 85 into 84
 * before 86 becomes 85, so no row is converted twice. PasswordChange first takes LastLogin, and
 * only rows still null get NOW(). The TimeID updates compute YEAR*10000+MONTH*100+DAY, so month 3,
 * day 2 contributes 302. The field is public and not final, so any code can replace it or change
 * its elements.
 */
public static DbChange updates[] = {
	new DbChange("SHOW TABLES").stopOnErrors(),

	// Extend tables with IsNew STATE
	new DbChange("ALTER TABLE @BOTH.formstatus ADD COLUMN IsNewstate tinyint(1) NOT NULL default '0' AFTER IsGeneral"),

	// Map codeunit configurations
	new DbChange("ALTER TABLE @LIVE.integrationfieldmap ADD COLUMN CodeunitConfig varchar(255) NULL AFTER CodeunitName"),

	// Convert primarykeys in relations before loop
	new DbChange("UPDATE formfield SET Configuration1 = (SELECT form.SagSystemNavn FROM form WHERE formfield.Configuration1=form.SagID OR formfield.Configuration1=form.SagSystemNavn )  WHERE FeltTypeID IN (200,201)"),

	new DbChange("ALTER TABLE @BOTH.formfieldcategory ADD COLUMN `CategoryColor` varchar(255) NULL"),
	new DbChange("ALTER TABLE @BOTH.formfieldcategory ADD COLUMN `CategoryImage` varchar(255) NULL"),

	// Heatmap flag on fields
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsHeatmap tinyint(1) NOT NULL default '0' AFTER IsStandard"),

	// On change script handler
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN ScriptOnChange text NULL"),

	// Add reference for dependfield
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN DependReference varchar(255) NULL AFTER DependFeltID"),
	new DbChange("UPDATE @BOTH.formfield AS a1, @BOTH.formfield AS a2 SET a1.DependReference = a2.FeltSystemNavn WHERE a1.DependFeltID = a2.FeltID"),

	// Extend VersionNo on files
	new DbChange("ALTER TABLE @BOTH.data_%_file ADD COLUMN FileVersion int(11) NOT NULL default '1'").setPattern("data_%_file"),

    // Provide event2user relation
    new DbChange("ALTER TABLE @BOTH.event ADD COLUMN ActiveUserID int(11) NOT NULL default '0'"),

    new DbChange("ALTER TABLE user ADD COLUMN IsUserEditor tinyint(1) NOT NULL default '0' AFTER IsAnalyst"),

    // Map codeunit configurations
    new DbChange("ALTER TABLE integrationfieldmap ADD COLUMN CodeunitConfig varchar(255) NULL AFTER CodeunitName"),

    new DbChange("ALTER TABLE @BOTH.formfieldlookup ADD COLUMN ValueAlias varchar(255) NULL"),

    new DbChange("CREATE TABLE `section` (" +
		 			"`ID` int(11) unsigned NOT NULL auto_increment, " + 
		 			"`Section` varchar(255) NOT NULL, " + 
		 			"`SortOrder` int(11) NOT NULL default '1', " + 
		 			"PRIMARY KEY  (`ID`) " + 
		 		") ENGINE=InnoDB DEFAULT CHARSET=latin1"),

    new DbChange("INSERT INTO `section` VALUES ('1', 'Undefined', '999')"),

    // Categorize forms
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN `SectionID` int(11) unsigned NOT NULL default '1'"),

    // Turn form to questionaire
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN Questionaire tinyint(1) NOT NULL default '0'"),
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionairePreample text NULL"),  
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireResponse text NULL"),  
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireRedirect text NULL"),  
    
    // Add view templates to fields
    new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN QuestionOrder int(11) NOT NULL default '1'"),  
    new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN HelptextExtension text NULL AFTER Helptext"),

    // Allow explicit references to selected fields
    new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN HelptextReference text NULL AFTER Helptext"),
    
    // Combobox choices, questionaire and used when copying for better synchronization
    new DbChange("CREATE TABLE @BOTH.formfieldchoice ( " +
    			"`ChoiceID` int(11) NOT NULL auto_increment, " + 
    			"`SagID` int(11) unsigned NOT NULL, " + 
    			"`FeltID` int(11) unsigned NOT NULL, " + 
    			"`Choice` varchar(255) NOT NULL, " + 
    			"`Response` varchar(255) default NULL, " + 
    			"`StyleColor` varchar(255) default NULL, " + 
    			"`StyleImage` varchar(255) default NULL, " + 
    			"`ScoreValue` decimal(10,0) NOT NULL default '0', " + 
    			"`SortOrder` int(11) NOT NULL default '0', " + 
    			"`IsActive` tinyint(1) NOT NULL default '1', " + 
    			"PRIMARY KEY  (`ChoiceID`), " + 
    			"KEY `formfieldchoice.SagID` (`SagID`), " + 
    			"KEY `formfieldchoice.FeltID` (`FeltID`), " + 
    			"CONSTRAINT `formfieldchoice.FeltID` FOREIGN KEY (`FeltID`) REFERENCES `formfield` (`FeltID`) ON DELETE CASCADE ON UPDATE CASCADE, " + 
    			"CONSTRAINT `formfieldchoice.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE " + 
    			") ENGINE=InnoDB"),

	// Align section-table into standard format
	new DbChange("ALTER TABLE section CHANGE COLUMN ID SectionID int(11) unsigned NOT NULL auto_increment;"),

	// Fix mishandlines on this field in user table
	new DbChange("ALTER TABLE user CHANGE COLUMN IsAdministrator IsAdministrator int(11) NOT NULL default '0';"),
	
	// Allow for binary templates to serve in building usecase documents etc
    new DbChange("ALTER TABLE @BOTH.formtemplate ADD COLUMN FileContent blob NULL;"),
    new DbChange("ALTER TABLE @BOTH.formtemplate CHANGE COLUMN Content TextContent longtext NULL;"),

    // Add two filters on solutions to allow easy sync parents/childs
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN FilterInheritChild  varchar(80) NULL;"),
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN FilterInheritParent varchar(80) NULL;"),
	
	// Set primarykey on comment
	new DbChange("ALTER TABLE @BOTH.data_%_comment ADD COLUMN FeltID int(11) NOT NULL default '0'").setPattern("data_%_comment"),
	new DbChange("UPDATE @BOTH.data_%_comment SET FeltID = (SELECT FeltID FROM @BOTH.formfield WHERE @BOTH.formfield.SagID = @BOTH.data_%_comment.SagID AND @BOTH.formfield.FeltTypeID = 140 LIMIT 1)").setPattern("data_%_comment"),

	// Duplicate IsStandard to dynamic list of headers
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsSubforms tinyint(1) NOT NULL default '0' AFTER IsStandard"),
	new DbChange("UPDATE @BOTH.formfield SET IsSubforms = IsStandard"),

	// Add flag to interfaces to auto provisioning for questionaires (responses)
	new DbChange("ALTER TABLE @BOTH.forminterface ADD COLUMN Questionaire tinyint(1) NOT NULL default '0'"),
	
	// Add counter to login attempts    
    new DbChange("ALTER TABLE @LIVE.user ADD COLUMN LoginCountFailed tinyint(1) NOT NULL default '0'"),
     
    // Larger template files     
    new DbChange("ALTER TABLE @BOTH.formtemplate CHANGE COLUMN FileContent FileContent longblob NULL;"),  

    // Allow persistent impersonated users
    new DbChange("ALTER TABLE @BOTH.forminterface ADD COLUMN ImpersonatePersistent tinyint(1) NOT NULL default '0' AFTER ImpersonateUserID"),	

    // Add internal mail queue
    new DbChange("CREATE TABLE `queuemail` (" +
    			" `ID` int(11) NOT NULL auto_increment," + 
    			" `mail` varchar(255) NOT NULL," +
    			" `subj` varchar(255) NOT NULL," +
    			" `body` mediumtext NOT NULL," +
    			" `time` datetime NOT NULL," + // When record created
    			" `sent` datetime default NULL," + // NULL-pending, Now()-sent
    			" `fail` int(11) NOT NULL default '0'," + // Number of tries to send this
    			" PRIMARY KEY  (`ID`)," + 
    			" KEY `queuemail.sent` (`sent`) " + 
    			")"),
    new DbChange("INSERT INTO @LIVE.service (JobName,JobHelp,ClassName,MinutesInterval) VALUES ('Flush mail queue','Sends emails i queue from via SMTP server','dk.p2e.blanket.services.ExecuteEmailQueue',5)"),

    // Convert rating fields into choicefilds for better information
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=84, Configuration1='0' WHERE FeltTypeID=84").stopOnErrors(),
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=84, Configuration1='1' WHERE FeltTypeID=83").stopOnErrors(),
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=84, Configuration1='3' WHERE FeltTypeID=85").stopOnErrors(),
    
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=85, Configuration1='0' WHERE FeltTypeID=86").stopOnErrors(),
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=85, Configuration1='1' WHERE FeltTypeID=87").stopOnErrors(),
    new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=85, Configuration1='2' WHERE FeltTypeID=88").stopOnErrors(),
    
	// Add doUniqueTest integrity for solution so we can use this from some analyzing engines
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DoUniqueTest tinyint(1) NOT NULL default '0' AFTER DoQuickSearch"),
	
	// Add IsUniquepart for integrity for solution so we can use this from some analyzing engines
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsUniquePart tinyint(1) NOT NULL default '0' AFTER IsResume"),
	new DbChange("UPDATE @BOTH.formfield SET IsUniquePart=IsResume"),
	
	// Add glyphtable to global style manager
	new DbChange("CREATE TABLE guiglyph ( GlyphID int(11) NOT NULL auto_increment, Glyph varchar(255) default NULL, GlyphColor varchar(255) default NULL, GlyphImage varchar(255) default NULL, PRIMARY KEY  (GlyphID) )").stopOnErrors(),
	new DbChange("INSERT INTO guiglyph VALUES ('1', 'Happy', '#0000FF', 'theme/emote/medium.happy.png')"),
    new DbChange("INSERT INTO guiglyph VALUES ('2', 'Positive', '#99CC00', 'theme/emote/medium.positive.png')"),
    new DbChange("INSERT INTO guiglyph VALUES ('3', 'Neutral', '#FFFF00', 'theme/emote/medium.neutral.png')"),
    new DbChange("INSERT INTO guiglyph VALUES ('4', 'Negative', '#FF0000', 'theme/emote/medium.negative.png')"),
    new DbChange("INSERT INTO guiglyph VALUES ('5', 'Grey/empty', '#808080', null)"),

    // The statistics module should use glyphs in some labels -> lets fix what we have done before      
    new DbChange("ALTER TABLE @BOTH.formfieldcategory CHANGE COLUMN Category Category varchar(255) NULL;").stopOnErrors(),

	// For styling / merging / templating purposes
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsStyling tinyint(1) NOT NULL default '0'"),	
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN StylingLabel varchar(255) NULL"),	
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN StylingValue varchar(255) NULL"),	
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN MergeType int(11) NOT NULL default '0'"),	
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN MergeField varchar(255) NULL"),	

	// Shared media objects for releasing of static assets
    new DbChange("CREATE TABLE `sharemedia` ( " + 
	                "`MediaID` int(11) unsigned NOT NULL auto_increment, " + 
	                "`MediaTypeID` int(11) default NULL, " + 
	                "`Title` varchar(255) default NULL, " + 
	                "`FileName` varchar(255) default NULL, " + 
	                "`FileContent` longblob, " + 
	                "`IsActive` tinyint(1) NOT NULL default '1', " + 
	                "PRIMARY KEY  (`MediaID`) " + 
                ")"),	

    // Messages / interactions between users
    new DbChange("CREATE TABLE message (" +
    				"MessageID int(11) NOT NULL auto_increment, " + 
    				"MessageTypeID int(11) NOT NULL, " + // Message/Comment/Status
    				"SagID int(11) NOT NULL, " + 		 // Story
    				"Message text NOT NULL, " + 
    				"Complete tinyint(1) NOT NULL default '0', " + 
    				"CreatedBy int(11) NOT NULL, " + 
    				"CreatedAt timestamp NOT NULL default CURRENT_TIMESTAMP, " + 
    				"PRIMARY KEY  (MessageID) " + 
    				")"),	

	// Resize dropdown field for other purposes
	new DbChange("ALTER TABLE @BOTH.formfieldchoice CHANGE COLUMN Response Response text NULL;"),

	// Add flat PNG icon to the language table
	new DbChange("ALTER TABLE guilanguage ADD COLUMN LocaleIcon varchar(255) AFTER LocaleName;"),
	new DbChange("UPDATE guilanguage SET LocaleIcon = 'icons\\\\language\\\\dk.png' WHERE LocaleName = 'da_DK';"),
	new DbChange("UPDATE guilanguage SET LocaleIcon = 'icons\\\\language\\\\gb.png' WHERE LocaleName = 'en_UK';"),
	
	// Allow form to be translatable using cookie selection of language
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DoTranslation tinyint(1) default '0' AFTER DoHistoryLog"),	

	// Add translated values for i18n GUI's
	new DbChange("ALTER TABLE @BOTH.formfield          ADD COLUMN FeltNavnI18N text NULL AFTER FeltNavn"),
	new DbChange("ALTER TABLE @BOTH.formfield          ADD COLUMN HelpTextI18N text NULL AFTER HelpText"),
	new DbChange("ALTER TABLE @BOTH.formfieldlookup    ADD COLUMN ValueI18N text NULL AFTER Value"),
	new DbChange("ALTER TABLE       sharelookupvalues  ADD COLUMN ValueI18N text NULL AFTER Value"),
	new DbChange("ALTER TABLE @BOTH.formpage           ADD COLUMN PageTitleI18N text NULL AFTER PageTitle"),
	new DbChange("ALTER TABLE @BOTH.formstatus         ADD COLUMN StatusI18N text NULL AFTER Status"),
	
	// Mark specific users as administrator & support   
	new DbChange("ALTER TABLE user ADD COLUMN IsSupport tinyint(1) NOT NULL default '0' AFTER IsUserEditor"),
	new DbChange("UPDATE user SET IsSupport = IsAdministrator WHERE InfoMobile IS NOT NULL"),

	// Additional services
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Cleanup mail queue',   'Delete old entrys in mailqueue. Age defined i Policy (default 1 year).'    ,'dk.p2e.blanket.services.CleanupEmailQueue',       '0','1440');"),
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Cleanup event log',    'Delete old events. Age defined i Policy (default 1 year).'                 ,'dk.p2e.blanket.services.CleanupEvents',           '0','1440');"),
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('User deactivation',    'Disable users without recent activity. Age defined in Policy (3 months)'   ,'dk.p2e.blanket.services.UserDeactivateAccount',   '0','1440');"),
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Admin status email',   'Send status of recent activity to administors email'                       ,'dk.p2e.blanket.services.AdminStatusEmail',        '0','1440');"),

	// Allow all main tables to maintain TimeStamps 
	new DbChange("ALTER TABLE @BOTH.formconfig          ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formfield           ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formfieldblock      ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formfieldcategory   ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formfieldchoice     ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formfieldlookup     ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formindicator       ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.forminterface       ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formpage            ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formpermission      ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formstatus          ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction    ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formstatusdepend    ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formstatusflow      ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formtemplate        ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formvariant         ADD COLUMN `Timestamp` timestamp"),
	new DbChange("ALTER TABLE @BOTH.formvariantfield    ADD COLUMN `Timestamp` timestamp"),

	// Add hosting monitor service
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Website monitor',   'Monitor website URL for certain goodword - warn by SMS if failed'    ,'dk.p2e.blanket.services.WebsiteMonitor',       '0','1440');"),

	// Translate solutions related fields
	new DbChange("ALTER TABLE @BOTH.form               ADD COLUMN SagNavnI18N text NULL AFTER SagNavn"),
	new DbChange("ALTER TABLE @BOTH.form               ADD COLUMN DescriptionI18N text NULL AFTER Description"),
	new DbChange("ALTER TABLE @BOTH.form               ADD COLUMN QuestionairePreampleI18N text NULL AFTER QuestionairePreample"),
	new DbChange("ALTER TABLE @BOTH.form               ADD COLUMN QuestionaireResponseI18N text NULL AFTER QuestionaireResponse"),
	new DbChange("ALTER TABLE @BOTH.form               ADD COLUMN QuestionaireRedirectI18N text NULL AFTER QuestionaireRedirect"),

	// Build OLAP cubes on analytical data warehouse
   new DbChange("CREATE TABLE olap ( " +
		 "OlapID  int(10) UNSIGNED NOT NULL AUTO_INCREMENT , " +
         "`NameSystem`  varchar(80) NULL DEFAULT NULL, " +  	// Indexed uniquename
         "NameDisplay  varchar(255) NULL DEFAULT NULL, " + 	// Promoted name
         "Description  text NULL, " + 						// Help text
         "CreateScriptSQL  text NULL, " + 					// SQL for creating tables / factstore
         "CubeSchemaXML  text NULL, " + 					// XML for mondrian
         "CubeQueryMDX  text NULL, " + 						// MDX for sample query
         "BuilderCodeunit  text NULL, " + 					// Codeunit building the facts
         "IsActive  tinyint(4) NULL DEFAULT 1, " + 			// Set to move from storage to analyze
		 "PRIMARY KEY (`OlapID`) " + 
         ");"),  

     // Add Olap views
   new DbChange("INSERT INTO `olap` " +
	  		"VALUES (1, 'sharemonitoractivity', 'Activity', 'Tempus Serva Analyser: Activity history', 'CREATE TABLE `sharemonitoractivity` (\r\n  `ID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `StatusID` int(11) unsigned DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `StatusMasterID` int(11) unsigned DEFAULT NULL,\r\n  `Lost` int(11) DEFAULT NULL,\r\n  `Gained` int(11) DEFAULT NULL,\r\n  `TotalNumber` int(11) DEFAULT NULL,\r\n  `AvgDaysSinceUpdate` decimal(10,2) DEFAULT NULL,\r\n  `AvgLifetimeBeforeUpdate` decimal(10,2) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`),\r\n  KEY `sharemonitoractivity.SagID` (`SagID`),\r\n  CONSTRAINT `sharemonitoractivity_ibfk_2` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE\r\n) ENGINE=InnoDB AUTO_INCREMENT=1460 DEFAULT CHARSET=latin1;', '<Cube name=\"Activity\">\r\n   <Table name=\"sharemonitoractivity\"/>\r\n\r\n   <DimensionUsage name=\"Period\" source=\"Period\" foreignKey=\"TimeID\"/>\r\n   <DimensionUsage name=\"Workflow\" source=\"Workflow\" foreignKey=\"StatusID\"/>\r\n\r\n   <Measure name=\"Items\" column=\"TotalNumber\" aggregator=\"avg\" formatString=\"Standard\"/>   \r\n   <Measure name=\"Age update\" column=\"AvgDaysSinceUpdate\" aggregator=\"avg\"  formatString=\"#,###.00\"/>\r\n   <Measure name=\"Age lifetime\" column=\"AvgLifetimeBeforeUpdate\" aggregator=\"avg\" formatString=\"#,###.00\"/>   \r\n</Cube> ', 'select\r\n  NON EMPTY {[Measures].[Items], [Measures].[Age update], [Measures].[Age lifetime]} on columns,\r\n NON EMPTY {([Workflow], [Period])} ON rows\r\nfrom Activity', 'dk.p2e.blanket.services.BuildOlapActivity', 1);"),
   new DbChange("INSERT INTO `olap` " +
            "VALUES (2, 'sharemonitorflowsteps', 'Flowsteps', 'Tempus Serva Analyser: Flowtime history', 'CREATE TABLE `sharemonitorflowsteps` (\r\n  `ID` bigint(20) unsigned NOT NULL AUTO_INCREMENT,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `StatusID` int(11) unsigned DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `CountAll` int(11) DEFAULT NULL,\r\n  `BelowGoal` int(11) DEFAULT NULL,\r\n  `AboveTolerance` int(11) DEFAULT NULL,\r\n  `SumWaiting` int(11) DEFAULT NULL,\r\n  `MaxWaiting` int(11) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`)\r\n) ENGINE=InnoDB AUTO_INCREMENT=164 DEFAULT CHARSET=latin1;', '<Cube name=\"Flowsteps\">\r\n   <Table name=\"sharemonitorflowsteps\"/>\r\n\r\n   <DimensionUsage name=\"Period\" source=\"Period\" foreignKey=\"TimeID\"/>   \r\n   <DimensionUsage name=\"Workflow\" source=\"Workflow\" foreignKey=\"StatusID\"/>\r\n\r\n   <Measure name=\"CountAll\" column=\"CountAll\" aggregator=\"sum\" formatString=\"#,###\"/>\r\n   <Measure name=\"BelowGoal\" column=\"BelowGoal\" aggregator=\"sum\" formatString=\"#,###\"/>      \r\n   <Measure name=\"AboveTolerance\" column=\"AboveTolerance\" aggregator=\"sum\" formatString=\"#,###\"/>   \r\n   <Measure name=\"SumWaiting\" column=\"SumWaiting\" aggregator=\"sum\"  formatString=\"#,###.00\"/>\r\n   <Measure name=\"MaxWaiting\" column=\"MaxWaiting\" aggregator=\"sum\" formatString=\"#,###.00\"/>   \r\n</Cube>', 'WITH \r\nMEMBER [Measures].[AvgWaiting] AS \\'[Measures].[SumWaiting]/[Measures].[CountAll]\\', FORMAT_STRING = \\'#,###\\'\r\nMEMBER [Measures].[AboveGoal] AS \\'[Measures].[CountAll]-[Measures].[BelowGoal]-[Measures].[AboveTolerance]\\', FORMAT_STRING = \\'#,###\\'\r\nselect\r\n  NON EMPTY {[Measures].[CountAll], [Measures].[BelowGoal], [Measures].[AboveGoal], [Measures].[AboveTolerance], [Measures].[AvgWaiting]} on columns,\r\n NON EMPTY {([Workflow], [Period])} ON rows\r\nfrom Flowsteps', 'dk.p2e.blanket.services.BuildOlapFlowsteps', 1);"),
   new DbChange("INSERT INTO `olap` " +
            "VALUES (3, 'sharemonitorflowtotal', 'Flowtotal', 'Tempus Serva Analyser: Flowtime history', 'CREATE TABLE `sharemonitorflowtotal` (\r\n  `ID` bigint(20) unsigned NOT NULL AUTO_INCREMENT,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `CountAll` int(11) DEFAULT NULL,\r\n  `BelowGoal` int(11) DEFAULT NULL,\r\n  `AboveTolerance` int(11) DEFAULT NULL,\r\n  `SumWaiting` int(11) DEFAULT NULL,\r\n  `MaxWaiting` int(11) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`)\r\n) ENGINE=InnoDB AUTO_INCREMENT=43 DEFAULT CHARSET=latin1;', '<Cube name=\"Flowtotal\">\r\n   <Table name=\"sharemonitorflowtotal\"/>\r\n\r\n   <DimensionUsage name=\"Period\" source=\"Period\" foreignKey=\"TimeID\"/>   \r\n   <DimensionUsage name=\"Solution\" source=\"Solution\" foreignKey=\"SagID\"/>\r\n\r\n   <Measure name=\"CountAll\" column=\"CountAll\" aggregator=\"sum\" formatString=\"#,###\"/>\r\n   <Measure name=\"BelowGoal\" column=\"BelowGoal\" aggregator=\"sum\" formatString=\"#,###\"/>      \r\n   <Measure name=\"AboveTolerance\" column=\"AboveTolerance\" aggregator=\"sum\" formatString=\"#,###\"/>   \r\n   <Measure name=\"SumWaiting\" column=\"SumWaiting\" aggregator=\"sum\"  formatString=\"#,###.00\"/>\r\n   <Measure name=\"MaxWaiting\" column=\"MaxWaiting\" aggregator=\"sum\" formatString=\"#,###.00\"/>   \r\n</Cube>', 'WITH \r\nMEMBER [Measures].[AvgWaiting] AS \\'[Measures].[SumWaiting]/[Measures].[CountAll]\\', FORMAT_STRING = \\'#,###\\'\r\nMEMBER [Measures].[AboveGoal] AS \\'[Measures].[CountAll]-[Measures].[BelowGoal]-[Measures].[AboveTolerance]\\', FORMAT_STRING = \\'#,###\\'\r\nselect\r\n NON EMPTY {[Measures].[CountAll], [Measures].[BelowGoal], [Measures].[AboveGoal], [Measures].[AboveTolerance], [Measures].[AvgWaiting]} on columns,\r\n NON EMPTY {([Solution], [Period])} ON rows\r\nfrom Flowtotal', 'dk.p2e.blanket.services.BuildOlapFlowtotal', 1);"), 

   // Extend system config to allow global header and modified definitions for projects
   new DbChange("INSERT INTO `systemconfig` VALUES (30, 'Olap.QueryHeader', '<%@ page session=\"true\" contentType=\"text/html; charset=ISO-8859-1\" %>\r\n<%@ taglib uri=\"http://www.tonbeller.com/jpivot\" prefix=\"jp\" %>\r\n<%@ taglib prefix=\"c\" uri=\"http://java.sun.com/jstl/core\" %>\r\n\r\n<% mondrian.rolap.cache.CachePool.instance().flush(); %>', 1);"),

   // Extend system config to allow global header and modified definitions for projects
   new DbChange("INSERT INTO `systemconfig` VALUES (31, 'Olap.SharedDimensions', '<!-- Shared dimensions -->\r\n\r\n<Dimension name=\"Solution\">\r\n\t<Hierarchy hasAll=\"true\" primaryKey=\"SagID\">\r\n\t\t<Table name=\"form\"/>\r\n\t\t<Level name=\"Workflow\" column=\"SagNavn\" uniqueMembers=\"true\"/>\r\n\t</Hierarchy>\r\n</Dimension>\r\n\r\n<Dimension name=\"Workflow\">\r\n\t<Hierarchy hasAll=\"true\" primaryKey=\"StatusID\" primaryKeyTable=\"formstatus\">\r\n\t\t<Join leftKey=\"SagID\" rightKey=\"SagID\">\r\n\t\t\t<Table name=\"formstatus\"/>\r\n\t\t\t<Table name=\"form\"/>\r\n\t\t</Join>      \r\n\t\t<Level name=\"SagNavn\" table=\"form\" column=\"SagNavn\" uniqueMembers=\"false\"/>\r\n\t\t<Level name=\"Status\" table=\"formstatus\" column=\"Status\" uniqueMembers=\"false\"/>\r\n\t</Hierarchy>\r\n</Dimension>\r\n\r\n<Dimension name=\"Period\" type=\"TimeDimension\">\r\n\t<Hierarchy hasAll=\"true\" primaryKey=\"TimeID\">\r\n\t\t<Table name=\"olapdate\"/>\r\n\t\t<Level name=\"Year\" column=\"Year\" type=\"Numeric\" uniqueMembers=\"true\" levelType=\"TimeYears\"/>\r\n\t\t<Level name=\"Month\" column=\"Month\" uniqueMembers=\"false\" type=\"Numeric\" levelType=\"TimeMonths\"/>\r\n\t\t<Level name=\"Day\" column=\"Day\" uniqueMembers=\"false\" type=\"Numeric\" levelType=\"TimeDays\"/>          \r\n\t</Hierarchy>\r\n</Dimension>\r\n', 1);"),   

   // Add a sort handle to force ordering of form collection
    new DbChange("ALTER TABLE @BOTH.form ADD COLUMN SortOrder int(11) NOT NULL default '1' AFTER SagSystemNavn"),	

    // Allow decimals on choice score values
    new DbChange("ALTER TABLE @BOTH.formfieldchoice CHANGE COLUMN ScoreValue ScoreValue decimal(10,2) NOT NULL DEFAULT '0.00'"),

    // Replace notification icon in styles
    new DbChange("UPDATE @BOTH.guistyle SET MenuNotification = REPLACE(MenuNotification,'icons/field/email_link.png','icons/menu/bell.png')"),

    // Extend status actions with advanced move criteria
    new DbChange("ALTER TABLE @BOTH.formstatusaction ADD COLUMN shiftActive tinyint NOT NULL DEFAULT 0 AFTER exportLocation"),
    new DbChange("ALTER TABLE @BOTH.formstatusaction ADD COLUMN shiftStatusID int NULL AFTER shiftActive"),

    // Extend mailsystem with solution tracing and rollback 
    new DbChange("ALTER TABLE queuemail ADD COLUMN sourceSagID int NULL"),
    new DbChange("ALTER TABLE queuemail ADD COLUMN sourceDataID int NULL"),
    new DbChange("ALTER TABLE queuemail ADD COLUMN failedStatusID int NULL"),

    // Add status to move to when sending an email fails
    new DbChange("ALTER TABLE @BOTH.formstatusaction ADD COLUMN sendFailedStatusID int NULL AFTER sendMessageBody"),

    // Add statusaction on web service call that moves email handler to account catched by token
    new DbChange("ALTER TABLE @BOTH.formstatusaction ADD COLUMN sendTokenInterface varchar(80) NULL AFTER sendMessageBody"),

    // Make captcha flag a non-null boolean
    new DbChange("ALTER TABLE @BOTH.forminterface MODIFY Captcha tinyint(1) NOT NULL DEFAULT 0"),
    
    // Extend olap tables with builder scripts
    new DbChange("ALTER TABLE olap ADD COLUMN BuildInsertScriptSQL text NULL"),
    new DbChange("ALTER TABLE olap ADD COLUMN BuildDeleteScriptSQL text NULL"),
    new DbChange("ALTER TABLE olap ADD COLUMN BuildLastRuntime datetime NULL"),
    new DbChange("CREATE TABLE olapdate ( " +
    		"TimeID int(11) unsigned NOT NULL AUTO_INCREMENT, "+
    		"Date date NOT NULL, "+
    		"Year int(11) DEFAULT NULL, "+
    		"Quarter int(11) DEFAULT NULL, "+
    		"Month int(11) DEFAULT NULL, "+
    		"Day int(11) DEFAULT NULL, "+
    		"Week int(11) DEFAULT NULL, "+
    		"WeekDay int(11) DEFAULT NULL, "+
    		"PRIMARY KEY (TimeID) "+
            ");"),
	new DbChange("INSERT INTO service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Olap fact builder',   'Build ongoing snapshots for OLAP analysis'    ,'dk.p2e.blanket.services.BuildOlapGeneric',       '0','1440');"),

	// Fixes for the sharemonitor sources to generate more MDX friendly structures 
	new DbChange("UPDATE sharemonitoractivity  SET TimeID = YEAR(MeasureDate)*10000 + MONTH(MeasureDate)*100 + DAY(MeasureDate)"),
	new DbChange("UPDATE sharemonitorflowsteps SET TimeID = YEAR(MeasureDate)*10000 + MONTH(MeasureDate)*100 + DAY(MeasureDate)"),
	new DbChange("UPDATE sharemonitorflowtotal SET TimeID = YEAR(MeasureDate)*10000 + MONTH(MeasureDate)*100 + DAY(MeasureDate)"),

	// Allow some fields to be optional on statusactions
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN sendEmail varchar(80) NULL"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN sendFieldEmail varchar(80) NULL"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN sendUserID int(11) NULL"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN sendGruppeID int(11) NULL"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN shiftStatusID int(11) NULL"),
	new DbChange("ALTER TABLE @BOTH.formstatusaction MODIFY COLUMN taskActive tinyint(1) NOT NULL DEFAULT 0"),

	// Use title placeholder in the dot chart configuration
	new DbChange("UPDATE systemconfig SET Value = REPLACE(Value,'Adgange','---TITLE---') WHERE Name = 'ChartXml.Dot'"),

	// Swap configuration 1 and 2 on choice fields
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN SysSwap text NULL"),
	new DbChange("UPDATE @BOTH.formfield SET SysSwap = Configuration1        WHERE FeltTypeID IN (561,571)"),
	new DbChange("UPDATE @BOTH.formfield SET Configuration1 = Configuration2 WHERE FeltTypeID IN (561,571)"),
	new DbChange("UPDATE @BOTH.formfield SET Configuration2 = SysSwap        WHERE FeltTypeID IN (561,571)"),
	new DbChange("UPDATE @BOTH.formfield SET SysSwap = 'Swapped C1,C2'       WHERE FeltTypeID IN (561,571)"),
	new DbChange("UPDATE @BOTH.formfield SET Configuration3 = '0' WHERE FeltTypeID = 561"),
	
	// Add statusDate/By on every single record
	new DbChange("ALTER TABLE @BOTH.data_% ADD COLUMN StatusSetBy int(11) NULL AFTER ModifiedBy").setPattern("data_%").setNoSubtables().stopOnErrors(),
	new DbChange("ALTER TABLE @BOTH.data_% ADD COLUMN StatusSetAt datetime NULL AFTER ModifiedBy").setPattern("data_%").setNoSubtables().stopOnErrors(),

	// Correct relation configuration on fields
	new DbChange("UPDATE @BOTH.formfield SET Configuration1 = (SELECT SagSystemNavn FROM @BOTH.form WHERE SagID=Configuration1) WHERE (Configuration1 = CONCAT('',0+Configuration1)) AND (FeltTypeID IN (200,222))").stopOnErrors(),
	new DbChange("UPDATE @BOTH.formfield SET Configuration1 = CONCAT(Configuration1,'.',Configuration2), Configuration2='' WHERE FeltTypeID IN (200,222)").stopOnErrors(),
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN Configuration1I18N text NULL AFTER Configuration1").stopOnErrors(),
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN Configuration2I18N text NULL AFTER Configuration2").stopOnErrors(),
		
	// Split admin rights into separate right to data handling
	new DbChange("ALTER TABLE @BOTH.user ADD COLUMN IsDataHandler tinyint(1) NOT NULL default '0' AFTER IsUserEditor"),	
	new DbChange("UPDATE @BOTH.user SET IsDataHandler = IsAdministrator"),

	// Add questionaire response in i18n version
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireResponse text NULL AFTER QuestionairePreampleI18N").ignoreErrors(),
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireResponseI18N text NULL AFTER QuestionaireResponse").ignoreErrors(),
	
	// Allow statuses to skip validation
	new DbChange("ALTER TABLE @BOTH.formstatus ADD COLUMN IsSkipValidate tinyint(1) NOT NULL default '0' AFTER IsEndstate"),	

	// Add deactivation on actions
	new DbChange("ALTER TABLE @BOTH.formstatusaction ADD COLUMN IsActive tinyint(1) NOT NULL default '1' AFTER Title"),
	
	// Run upgrade code for action logs
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeActionLogs"),  

	// Add group assignment on statuses
	new DbChange("ALTER TABLE @BOTH.formstatus ADD COLUMN AssignGroupID int(11) NOT NULL default '0' AFTER IsHidden"),

	// -- Enable REST service on solutions
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DoRestService tinyint(1) NOT NULL default '0' AFTER DoTemplateList"),

	// -- Allow log display of all entries
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DoLogDisplayAll tinyint(1) NOT NULL default '0' AFTER DoRestService"),

	// Add missing response to questionaires
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireMissingI18N text NULL AFTER QuestionaireResponseI18N"),
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireMissing     text NULL AFTER QuestionaireResponseI18N"),
	
	// Account security extentions with need for updating passwords
	new DbChange("ALTER TABLE user ADD COLUMN PasswordChange datetime NULL AFTER LastLogout"),
	new DbChange("UPDATE user SET PasswordChange = LastLogin WHERE PasswordChange IS null"),
	new DbChange("UPDATE user SET PasswordChange = NOW() WHERE PasswordChange IS null"),
	new DbChange("ALTER TABLE user ADD COLUMN PasswordStrong tinyint(1)  NOT NULL default '1' AFTER PasswordChange"),

	// Override menuListbutton to use a generic quickfilter instead of drilldown
	new DbChange("UPDATE guistyle SET QuickfilterButton='<img src=\\'icons/list/bullet_toggle_plus.png\\' alt=\\'\\'/>'"),

	// Use the menu for filter profiles as well
	new DbChange("UPDATE guistylesheet SET CSS = REPLACE(CSS,'.menuList','.menuList, .menuFilter')"),

	// Add recursive delete to forms, maintained by solution
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DoDeleteRecursive tinyint(1) NOT NULL default '0' AFTER DoMeasureTime"),

	// Allow solution to keep deleted records, and select specific workflow for this purpose
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DeletedStatusID int(11) NOT NULL default '0' AFTER InitialStatusID"),

	// Allow user groups to have subgroups
	new DbChange("CREATE TABLE `usergroupsubgroup` ("+
		"  `ID` int(10) unsigned NOT NULL AUTO_INCREMENT,"+
		"  `GroupID` int(10) unsigned NOT NULL,"+
		"  `SubGroupID` int(11) unsigned NOT NULL,"+
		"  PRIMARY KEY (`ID`),"+
		"  KEY `usergroupsubgroup.GroupID` (`GroupID`),"+
		"  KEY `usergroupsubgroup.SubGroupID` (`SubGroupID`),"+
		"  CONSTRAINT `usergroupsubgroup.SubGroupID` FOREIGN KEY (`SubGroupID`) REFERENCES `usergroup` (`GroupID`) ON DELETE CASCADE ON UPDATE CASCADE,"+
		"  CONSTRAINT `usergroupsubgroup.GroupID` FOREIGN KEY (`GroupID`) REFERENCES `usergroup` (`GroupID`) ON DELETE CASCADE ON UPDATE CASCADE"+
		") ENGINE=InnoDB DEFAULT CHARSET=latin1;").stopOnErrors(),

	
	// Import original single group membership to the new part based membership
	new DbChange("INSERT INTO usergroupmember (UserID,GroupID,CreatedBy,CreatedAt) SELECT UserID, ExclusiveGroup, "+Policy.accountSystemUserID+", NOW() "+"FROM user WHERE ExclusiveGroup > 0 ").stopOnErrors(),
	
	// Add news distribution mechanism to workflow
	new DbChange(
		"CREATE TABLE `sharenews` (  "+
			"`NewsID` int(10) unsigned NOT NULL AUTO_INCREMENT,  "+
			"`HeaderLogo` varchar(256) DEFAULT NULL,  "+
			"`HeaderText` varchar(80) NOT NULL,  "+
			"`ContentBody` text NOT NULL,  "+
			"`ContentLink` varchar(256) DEFAULT NULL,  "+
			"`DisplayStart` date DEFAULT NULL,  "+
			"`DisplayEnd` date DEFAULT NULL,  "+
			"`DisplayGroupID` int(10) unsigned DEFAULT NULL,  "+
			"`CreatedAt` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,  "+
			"`CreatedBy` int(10) unsigned NOT NULL,  "+
			"`ConfirmRead` tinyint(1) NOT NULL DEFAULT '0',  "+
			"`SendPerEmail` tinyint(1) NOT NULL DEFAULT '0',  "+
			"PRIMARY KEY (`NewsID`)"+
		") ENGINE=InnoDB DEFAULT CHARSET=latin1;"
	).stopOnErrors(),

	// Set the name of language 1 to danish
	new DbChange("UPDATE guilanguage SET LanguageName = 'dansk' WHERE LanguageID=1"),

	// Reset default language on solutions using language 1
	new DbChange("UPDATE @BOTH.form SET DefaultLanguageID = 0 WHERE DefaultLanguageID=1"),
	
	// Update database content structure to also maintain slave records
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeAlterLanguage").stopOnErrors(),
	
	// Update label content by reloading skeleton based on default language
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeLoadLanguage").stopOnErrors(),
	
	// Update meaningful settings that for some reason got defaulted from english and was not translated into danish in master 
	new DbChange("UPDATE guilanguage SET menuStatistics=\t\t'Fordeling af poster' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticsHtm=\t\t'Fordeling i tabel' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticsCsv=\t\t'Export af fordeling' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticsPie=\t\t'Fordeling i cirkel diagram' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticsBar=\t\t'Fordeling i barre diagram' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticsDot=\t\t'Fordeling i linje diagram' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAllItems=\t\t\t'Vis delt liste med alle elementer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuRecentItems=\t\t'Seneste viste elementer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAnalyserActivity=          'Generel aktvitet (OLAP)' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAnalyserFlowtotal=         'Generisk ventetids analyse (OLAP)' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAnalyserFlowsteps=         'Specialiseret ventetids analyse (OLAP)' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuDesigner=\t\t\t'Solution designer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuServices=\t\t\t'Service funktioner' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuUserCloning=\t\t'Opret en ny bruger' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuMainMenu=\t\t\t'Tilbage til hovedmenu' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuShowList=\t\t\t'Vis sager' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuHeatmap=\t\t\t'Farvet resume af data (heatmap)' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuCreateItem=\t\t'Opret et nyt element' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuWindowSearch=\t\t'Simple s\u00f8geparametre' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuWindowSearchAdvanced=\t'Alle s\u00f8geparametre, valg af felter og statistik' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuWindowViews=\t\t'Liste af standard, delte og personlige s\u00f8gninger' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuToggleHiddenMode=          'Visning af arkiverede emner til/fra' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemShow=\t\t\t'Vis dette element' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemEdit=\t\t\t'Rediger dette element' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemFill=\t\t\t'Udfyld sp\u00f8rgeskema' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuTaskList=\t\t\t'Vis tilh\u00f8rende tasks' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuFileList=\t\t\t'Vis tilh\u00f8rende filer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuNameList=\t\t\t'Vis tilh\u00f8rende kontakter' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuMailList=\t\t\t'Vis tilh\u00f8rende emails' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportPrint=\t\t'Print visning' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportWord=\t\t'Eksporter som Word dokument' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportWordOO=\t\t'' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportXL=\t\t\t'Exporter som XL regneark' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportXLOO=\t\t'' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportXML=\t\t\t'Eksporter som formatteret XML' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuExportXMLRAW=\t\t'Eksporter som standard XML' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuImportCSV=\t\t\t'Importer CSV data: Opret eller opdater)' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemCopy=\t\t\t'Kopier v\u00e6rdier' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemPaste=\t\t\t'Inds\u00e6t v\u00e6rdier' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatisticTest=\t\t'Statistik: Chi og t-tests' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuCrossTabulate=\t\t'Krydstabulering af data' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuRunCharts=                 'Vis performance diagrammer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuFlowDiagram=\t\t'Vis flowdiagram for denne process' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAccessLog=\t\t\t'Vis adgangs loggen' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuMeasureLog=\t\t'Vis registreret tidsforbrug' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuStatusLog=\t\t\t'Vis statusforl\u00f8b for sagen' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuRevisionLog=\t\t'Vis tidligere versioner' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuTimelineLog=\t\t'Alle handliger vist kronologisk' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaProfile=\t\t'Rediger din personlige profil' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaNotifications=         'Vis din personlige beskeder' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaNotepad=\t\t'Personlig notesblok' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaFlags=\t\t\t'Flag og noter p\u00e5 emner' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaAddNotification=\t'Tilf\u00f8j note' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaAddFlag=\t\t'Opret denne sag p\u00e5 huske' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaMessageList=           'Support' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuAreaMessageItem=           'Bed om support' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuLogout=\t\t\t'Log af Tempus Serva' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuItemCreateSubitem=         'Opret under-element' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuWindowClose=\t\t'Luk vinduet' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuFileDownload=\t\t'Hent denne fil til din computer' WHERE LocaleName='da_DK' "),
	new DbChange("UPDATE guilanguage SET menuFilePicture=\t\t'Vis billede i original st\u00f8rrelse' WHERE LocaleName='da_DK' "),


	// -- Explicit expiry on interfacetokens, instead of using system policy
	new DbChange("ALTER TABLE @BOTH.forminterface ADD COLUMN TokenExpiryDays int(11) NOT NULL default '0'"),
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='securityTokenExpiry'").ignoreErrors(),
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='securityTokenExpirySeconds'").ignoreErrors(),

	// -- Logging all successful user-logins, use to display in accesslog 
	new DbChange(
		"CREATE TABLE `userlogin` ( "+
		"`ID` int(10) unsigned NOT NULL AUTO_INCREMENT,"+
		"`UserID` int(10) unsigned NOT NULL,"+
		"`Timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"+
		"PRIMARY KEY (`ID`),"+
		"KEY `userlogin.UserID` (`UserID`),"+
		"CONSTRAINT `userlogin.UserID` FOREIGN KEY (`UserID`) REFERENCES `user` (`UserID`) ON DELETE CASCADE ON UPDATE CASCADE"+
	")"),

	// -- Convert field type 202 into 611
	new DbChange("UPDATE @BOTH.formfield SET FeltTypeID=611 WHERE FeltTypeID=202"),

	// -- Cleanup old settings
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='dbNameLive'"),
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='dbNameTest'"),
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='restStrongTypes'"),

	// -- Flag passwords that are newly set so the user can be asked to change them
	new DbChange("ALTER TABLE user ADD COLUMN PasswordIsNew tinyint(1) NOT NULL default '0' AFTER PasswordStrong"),

	// -- Convert table engines
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeAlterEngine"),

	// -- Add short resume to user notifications
	new DbChange("ALTER TABLE usernotification ADD COLUMN ItemResume varchar(255) NOT NULL default '' AFTER UserID"),	
	new DbChange("UPDATE usernotification SET ItemResume = MessageBody"),
	
	// Track acceptance of terms per user
	new DbChange("ALTER TABLE @LIVE.user ADD COLUMN AcceptedTerms tinyint(1) NOT NULL default '0' AFTER PasswordIsNew"),	

	// Allow large scripting in projects
	new DbChange("ALTER TABLE @BOTH.formfield MODIFY Configuration1 mediumtext NULL"),	
	new DbChange("ALTER TABLE @BOTH.formfield MODIFY Configuration1I18N mediumtext NULL"),	

	// Allow personal style on subsections
	new DbChange("ALTER TABLE @BOTH.section ADD COLUMN SectionHeader mediumtext NULL"),	
	new DbChange("ALTER TABLE @BOTH.section ADD COLUMN SectionScript mediumtext NULL"),	

	// Add nice scripts to form
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN SolutionHeader mediumtext NULL"),	
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN SolutionScript mediumtext NULL"),	

	// Allow users to have read-only data access
	new DbChange("ALTER TABLE @LIVE.user ADD COLUMN IsDataReadOnly tinyint(1) NOT NULL default '0' AFTER IsActive"),	

	// Add service for licens reporting 
	new DbChange("INSERT INTO @LIVE.service (`ServiceID`, `JobName`, `JobHelp`, `ClassName`, `IsActive`, `IsSuspended`, `MinutesInterval`, `LastRuntime`) VALUES (20, 'License reporting', 'Send usage information to license server and administrator', 'dk.p2e.blanket.services.LicenseReporting', 0, 0, 10080, NULL);"),

	// Add routing table structure that allow automated workflow handling 
	new DbChange("CREATE TABLE IF NOT EXISTS @BOTH.formstatusrouting ("+
			"`SagStatusRoutingID` int(11) unsigned NOT NULL AUTO_INCREMENT,"+
			"`SagID` int(11) unsigned NOT NULL,"+
			"`StatusID` int(11) unsigned NOT NULL,"+
			"`DependFeltID` int(10) unsigned NOT NULL DEFAULT '0',"+
			"`DependOperator` tinyint(4) NOT NULL DEFAULT '1',"+
			"`DependExpression` varchar(255) DEFAULT NULL,"+
			"`PositiveStatusID` int(11) unsigned DEFAULT NULL,"+
			"`NegativeStatusID` int(11) unsigned DEFAULT NULL,"+
			"`Timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
			"PRIMARY KEY (`SagStatusRoutingID`),"+
			"KEY `formstatusrouting.StatusID` (`StatusID`),"+
			"KEY `formstatusrouting.PositiveStatusID` (`PositiveStatusID`),"+
			"KEY `formstatusrouting.NegativeStatusID` (`NegativeStatusID`),"+
			"KEY `formstatusrouting.SagID` (`SagID`),"+
			"CONSTRAINT `formstatusrouting.StatusID` FOREIGN KEY (`StatusID`) REFERENCES `formstatus` (`StatusID`) ON DELETE CASCADE ON UPDATE CASCADE"+
		");").stopOnErrors(),	
				
	// Extend questionaire info with status handler 
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN QuestionaireSetStatusID int NULL"),

	// Source translated category labes into wrapper table for integrity
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeCategoryRelation").stopOnErrors(),

	// Set configuration 2 on file fields
	new DbChange("UPDATE @BOTH.formfield SET Configuration2 = '1' WHERE FeltTypeID=10"),
	
	// Repair statusSetAt on records
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeStatusSetRepair"),

	// Use longtext ++ on all languages header and footnotes
	new DbChange("ALTER TABLE @LIVE.guilanguage MODIFY PageHeader mediumtext NULL"),	
	new DbChange("ALTER TABLE @LIVE.guilanguage MODIFY PageFooter mediumtext NULL"),	
	new DbChange("ALTER TABLE @LIVE.guilanguage MODIFY LoginHeader mediumtext NULL"),	
	new DbChange("ALTER TABLE @LIVE.guilanguage MODIFY LoginFooter mediumtext NULL"),	

	// Allow future setup of instances based on a trial period with single login
	new DbChange("ALTER TABLE @LIVE.persistence ADD COLUMN IsQuickInstall tinyint(1) NOT NULL default '0'"),	
	new DbChange(
			"CREATE TABLE `quickuser` (\n"+
				"  `QuickUserID` int(11) NOT NULL AUTO_INCREMENT,\n"+
				"  `Name` varchar(256) NOT NULL,\n"+
				"  `EMAIL` varchar(256) NOT NULL,\n"+
				"  `IsFailed` tinyint(1) NOT NULL DEFAULT '0',\n"+
				"  PRIMARY KEY (`QuickUserID`)\n"+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1;"			
			),

	// Mondrian do not like null values joining form
	new DbChange("ALTER TABLE @BOTH.form CHANGE `DefaultStylesheetID` `DefaultStylesheetID` int NOT NULL DEFAULT 0"),
	new DbChange("ALTER TABLE @BOTH.form CHANGE `DefaultLanguageID`   `DefaultLanguageID`   int NOT NULL DEFAULT 0"),
	new DbChange("ALTER TABLE @BOTH.form CHANGE `DefaultStyleID`      `DefaultStyleID`      int NOT NULL DEFAULT 0"),	
	
	// Allow solutions to be tranported through satelites without user interface
	new DbChange("ALTER TABLE @BOTH.form       ADD COLUMN DoSatelite     tinyint(1) DEFAULT 0 AFTER DoRestService"),
	new DbChange("ALTER TABLE @BOTH.formstatus ADD COLUMN SateliteModeID int    DEFAULT 0"),

	// Convert all numeric relations to namekey for stability over query exports
	new DbChange("UPDATE formfield LEFT JOIN usergroup ON usergroup.GroupID = formfield.Configuration3 SET Configuration3=usergroup.Groupname WHERE FeltTypeID IN (710,720,730,740,741,742,750,760)"),
	new DbChange("UPDATE formfield LEFT JOIN usergroup ON usergroup.GroupID = formfield.Configuration1 SET Configuration1=usergroup.Groupname WHERE FeltTypeID IN (63)"),
	new DbChange("UPDATE formfield LEFT JOIN sharelookupvalues ON sharelookupvalues.LookupID = formfield.DefaultValue SET DefaultValue=sharelookupvalues.Value WHERE FeltTypeID IN (60,70)"),
	new DbChange("UPDATE formfield LEFT JOIN formfieldlookup ON formfieldlookup.LookupID = formfield.DefaultValue SET DefaultValue=formfieldlookup.Value WHERE FeltTypeID IN (61,71,73)"),
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeAddUniqueID"),	
	
	// Rename columns on remote databases
	new DbChange("ALTER TABLE remotedatabase CHANGE `DbUser`     `DbUsername` varchar(80)"),
	new DbChange("ALTER TABLE remotedatabase CHANGE `DbPassword` `DbPassword` varchar(80)"),
	new DbChange("ALTER TABLE remotedatabase CHANGE `DbMachine`  `DbHostname` varchar(255) NOT NULL"),
	
	// Add satelite synchronize service
	new DbChange("INSERT INTO @LIVE.service (JobName,JobHelp,ClassName,IsActive,MinutesInterval) VALUES ('Satelite synchronize','Updates data model and records based on status','dk.p2e.blanket.services.SateliteSynchronize','0',60)"),

	// Extend solution with stable timestamps
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeAddTimestamps"),
	new DbChange("ALTER TABLE @BOTH.form CHANGE `Timestamp` `Timestamp` timestamp NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"),

	// Enforce custom sorting of lists
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN SortListField varchar(80) NULL"),
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN SortListReverse tinyint(1) NOT NULL default '1'"),
	
	// Add versionfeature to allow test on-site
	new DbChange("CREATE TABLE `versionlog` ( " +
				"`VersionMetadata` int(11) unsigned NOT NULL, " + 	// Programcode number
				"`VersionDatabase` int(11) unsigned NOT NULL, " + 	// Database version
				"`Date` date NOT NULL, " + 									// Date for match
				"PRIMARY KEY (`VersionMetadata`) " + 
			    ");"),   

	// Allow large expressions in database field
	new DbChange("ALTER TABLE @BOTH.formfield MODIFY COLUMN DependExpression text"),
	
	// Recyle source related to packaging transport
	new DbChange("ALTER TABLE persistence ADD COLUMN PackageUUID varchar(36) NULL"),	

	// Alter label source into customer friendly name
	new DbChange("UPDATE usergroup SET Groupname='External users' WHERE GroupID=2"),
	new DbChange("UPDATE usergroup SET Groupname='Internal users' WHERE GroupID=3"),
	
	// Define specific share/group to inherit to on solutions
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DefaultInternalGroupID int(11) unsigned NULL AFTER DefaultTemplateID"),	
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN DefaultExternalGroupID int(11) unsigned NULL AFTER DefaultTemplateID"),	
	
	// Allow dynamic content, at first used to bind dashboards to common database query resultset
	new DbChange(
		"CREATE TABLE `sharecontent` (\n"+
		"  `ContentID` int(11) NOT NULL AUTO_INCREMENT,\n"+
		"  `ContentName` varchar(80) NOT NULL,\n"+
		"  `Title` varchar(80) NOT NULL,\n"+
		"  `SagID` int(11) unsigned DEFAULT NULL,\n"+
		"  `QueryRequest` text,\n"+
		"  `QueryCommand` varchar(80) DEFAULT NULL,\n"+
		"  `QueryParamName` varchar(80) DEFAULT NULL,\n"+
		"  `MaxCacheMinutes` int(11) NOT NULL DEFAULT '60',\n"+
		"  `IsActive` tinyint(4) NOT NULL DEFAULT '1',\n"+
		"  PRIMARY KEY (`ContentID`),\n"+
		"  UNIQUE KEY `sharecontent.unique` (`ContentName`) USING BTREE,\n"+
		"  KEY `sharecontent_ibfk_1` (`SagID`) USING BTREE,\n"+
		"  CONSTRAINT `sharecontent_ibfk_1` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=latin1;"
	),
	
	// Remove old settings form policy
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='ssoLoginActive'"),
	new DbChange("DELETE FROM systempolicy WHERE PolicyName='ssoLoginSecret'"),
	
	// Remove scripts from fields by configuration on wrapping output if ajax-call 
	new DbChange("ALTER TABLE guiwrapper ADD COLUMN doRemoveScripts tinyint(1) NOT NULL default '0'"),	

	// Moduel QUESTIONAIRE: Domain scope, controlling styling
	new DbChange(
		"CREATE TABLE `questiondomain` (\n"+
		"  `DomainID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `Domain` varchar(255) DEFAULT NULL,\n"+
		"  PRIMARY KEY (`DomainID`)\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=utf8;"
	),	
	
	// Moduel QUESTIONAIRE: Topics which should organize group of questions
	new DbChange(
		"CREATE TABLE `questiontopic` (\n"+
		"  `TopicID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `DomainID` int(10) unsigned NOT NULL,\n"+
		"  `Topic` varchar(255) DEFAULT NULL,\n"+
		"  PRIMARY KEY (`TopicID`),\n"+
		"  KEY `topicDomainFK` (`DomainID`),\n"+
		"  CONSTRAINT `questiontopic_ibfk_1` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`)\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=utf8;"
	),	
		
	// Moduel QUESTIONAIRE: Levels which offers personalized quizzes after wish
	new DbChange(
		"CREATE TABLE `questionlevel` (\n"+
		"  `LevelID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `DomainID` int(10) unsigned NOT NULL,\n"+
		"  `LevelValue` int(11) NOT NULL DEFAULT '1',\n"+
		"  `LevelTitle` varchar(255) DEFAULT NULL,\n"+
		"  PRIMARY KEY (`LevelID`),\n"+
		"  KEY `levelDomainFK` (`DomainID`),\n"+
		"  CONSTRAINT `questionlevel_ibfk_1` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`)\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=utf8;"
	),	
	
	// Moduel QUESTIONAIRE: Questions with pictures and descriptions
	new DbChange(
		"CREATE TABLE `question` (\n"+
		"  `QuestionID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `DomainID` int(10) unsigned NOT NULL,\n"+
		"  `TopicID` int(10) unsigned NOT NULL,\n"+
		"  `LanguageID` int(10) unsigned NOT NULL DEFAULT '1',\n"+
		"  `Title` varchar(255) NOT NULL,\n"+
		"  `Description` text,\n"+
		"  `PictureUrl` text,\n"+
		"  `MinLevel` int(6) unsigned NOT NULL DEFAULT '1',\n"+
		"  `MaxLevel` int(6) unsigned NOT NULL DEFAULT '1',\n"+
		"  `IsActive` tinyint(1) NOT NULL DEFAULT '1',\n"+
		"  `IsSpecial` tinyint(1) NOT NULL DEFAULT '0',\n"+
		"  PRIMARY KEY (`QuestionID`),\n"+
		"  KEY `questionTopicFK` (`TopicID`) USING BTREE,\n"+
		"  KEY `questionDomainFK` (`DomainID`),\n"+
		"  CONSTRAINT `question_ibfk_1` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`),\n"+
		"  CONSTRAINT `question_ibfk_2` FOREIGN KEY (`TopicID`) REFERENCES `questiontopic` (`TopicID`)\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=utf8;"
	),	

	// Moduel QUESTIONAIRE: Possible answers to a question
	new DbChange(
		"CREATE TABLE `questionanswer` (\n"+
		"  `AnswerID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `QuestionID` int(10) unsigned DEFAULT NULL,\n"+
		"  `Answer` varchar(255) DEFAULT NULL,\n"+
		"  `SortOrder` smallint(11) DEFAULT '0',\n"+
		"  `IsCorrect` tinyint(1) unsigned NOT NULL DEFAULT '0',\n"+
		"  `PointAward` decimal(10,0) NOT NULL DEFAULT '1',\n"+
		"  PRIMARY KEY (`AnswerID`),\n"+
		"  KEY `answerQuestionFK` (`QuestionID`) USING BTREE,\n"+
		"  CONSTRAINT `questionanswer_ibfk_1` FOREIGN KEY (`QuestionID`) REFERENCES `question` (`QuestionID`) ON DELETE CASCADE ON UPDATE CASCADE\n"+
		") ENGINE=InnoDB DEFAULT CHARSET=utf8;"
	),	

	// Moduel QUESTIONAIRE: Responses given to questions, bound to records
	new DbChange(
		"CREATE TABLE `questionresponse` (\n"+
		"  `QuestionResponseID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+
		"  `QuestionID` int(10) unsigned NOT NULL,\n"+
		"  `AnswerID` int(10) unsigned DEFAULT NULL,\n"+
		"  `SagID` int(10) unsigned NOT NULL,\n"+
		"  `FeltID` int(10) unsigned NOT NULL,\n"+
		"  `DataID` int(10) unsigned NOT NULL,\n"+
		"  `Points` decimal(10,2) NOT NULL DEFAULT '0.00',\n"+
		"  `ModifiedAt` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00' ON UPDATE CURRENT_TIMESTAMP,\n"+
		"  PRIMARY KEY (`QuestionResponseID`),\n"+
		"  KEY `questionresponse.Lookup` (`SagID`,`FeltID`,`DataID`) USING BTREE,\n"+
		"  KEY `questionresponse.Answer` (`AnswerID`) USING BTREE,\n"+
		"  KEY `questionresponse.Question` (`QuestionID`) USING BTREE,\n"+
		"  CONSTRAINT `QuestionFK` FOREIGN KEY (`QuestionID`) REFERENCES `question` (`QuestionID`) ON UPDATE CASCADE,\n"+
		"  CONSTRAINT `AnswerFK` FOREIGN KEY (`AnswerID`) REFERENCES `questionanswer` (`AnswerID`) ON UPDATE CASCADE"+
		") ENGINE=InnoDB DEFAULT CHARSET=latin1;"
	),		

	// Menu level and layout settings per user
	new DbChange("ALTER TABLE user ADD COLUMN ConfigMenuLevel  smallint NOT NULL default '0' AFTER IsDataHandler"),
	new DbChange("ALTER TABLE user ADD COLUMN ConfigMenuLayout smallint NOT NULL default '0' AFTER IsDataHandler"),

	// Warn server adminsitrator if disk or memory is getting full
	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `MinutesInterval`) VALUES ('Ressource warnings', 'Send emails to admin if memory or disk runs low', 'dk.p2e.blanket.services.WatchRessources', 0, 60);"), 

	// Default OLAP cubes on solutions
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN `DoOlapDefault` tinyint(1) NOT NULL default '0' AFTER DoDeleteRecursive"),

	// Specify group membership for which olap cube is accessible 
	new DbChange("ALTER TABLE @BOTH.olap ADD COLUMN `RequiredGroupID` int(11) NOT NULL default '0'"),
	new DbChange("INSERT usergroup (Groupname) VALUES ('DefaultOlapUser')"),
	new DbChange("UPDATE @BOTH.olap SET RequiredGroupID = (SELECT GroupID FROM usergroup WHERE Groupname='DefaultOlapUser') WHERE RequiredGroupID=0"),
	new DbChange("INSERT usergroupmember (UserID,GroupID,CreatedBy) SELECT UserID, (SELECT GroupID FROM usergroup WHERE Groupname='DefaultOlapUser') as GroupID, 10001 as CreatedBy FROM user WHERE IsAnalyst=1"),

	// Allow solution to have olap cubes using standard security model
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN `DoOlapDefaultSecurity` tinyint(1) NOT NULL default '1' AFTER DoOlapDefault"),
	new DbChange("ALTER TABLE @BOTH.form ADD COLUMN `OlapFullAccessGroupID` int(10) UNSIGNED NOT NULL default '0'"),
	
	// Strip carriage returns from lookup values
	new DbChange("UPDATE formfieldlookup SET Value = REPLACE(Value,'\r','')"),

	// Update the CVR register lookup URL
	new DbChange("UPDATE systempolicy SET PolicyValue='http://datacvr.virk.dk/data/visninger?type=Alle&soeg=' WHERE PolicyName='lookupServiceCvrRegisterUrl';"),
	
	// Service to fetch email attachments into blanket solution
	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `MinutesInterval`) VALUES ('Attachment fetcher', 'Pick up files stored in emails on a certain IMAP account', 'dk.p2e.blanket.services.email.EmailHandlerThread', 0, 1440);"), 
	
	// Add customization of workflow map marker
	new DbChange("UPDATE guistyle SET MenuSpatialMap='<i class=\"fa fa-map-marker\"></i>' WHERE StyleID > 1").ignoreErrors(),	
	
	// Add support for group display of standard fields in ordinary froms
	new DbChange("ALTER TABLE "+DbNames.FORMSECTION+" ADD COLUMN `DisplayGroupID` int(11) NOT NULL default '0'"),	

	// Forward unresolved issues to administrator
	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `MinutesInterval`) VALUES ('Send ticket to admin', 'Forward all unsolved support requests last 24 hours', 'dk.p2e.blanket.services.AdminTicketEmail', 1, 1440);"), 

	// Run custom service codeunits defined in policy    
	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `MinutesInterval`) VALUES ('Custom codeunit', 'Run custom codunit defined in policy', 'dk.p2e.blanket.services.RunCustomCodeunit', 0, 60);"),	

    // Drop legacy settings
    new DbChange("DELETE FROM systemconfig WHERE Name LIKE '%.reportHeadTitle';"),

    // Log SQL statements for debugging
    new DbChange("CREATE TABLE `systemsqllog` ( `ID` int(11) NOT NULL AUTO_INCREMENT, `timestamp` timestamp NOT NULL DEFAULT '0000-00-00 00:00:00' ON UPDATE CURRENT_TIMESTAMP, `statement` text NOT NULL, PRIMARY KEY (`ID`) );"),

    // Add sharehandler resume direct by title reference
	new DbChange("ALTER TABLE "+DbNames.SHAREID+" ADD COLUMN `Resume` varchar(256) NOT NULL default ''"),	
	new DbChange("@dk.p2e.blanket.database.changes.UpgradeCodeBuildResume"),
	
	// Add token from css for phone and other new icons supported
	new DbChange("UPDATE guistyle SET FieldPhoneCall='<i class=\"fa fa-phone\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuMasterListIndex='<i class=\"fa fa-list\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuSharedTasks='<i class=\"fa fa-check\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuSharedHours='<i class=\"fa fa-clock-o\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuSharedPeople='<i class=\"fa fa-users\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuSpatialMap='<i class=\"fa fa-map-marker\"></i>' WHERE StyleID > 1").ignoreErrors(),

	// Layout manager with templates to enable home view, customizable for more structured designs 
	new DbChange(
			"CREATE TABLE `widgetview` (\n"+
				"  `WidgetViewID` int(11) NOT NULL AUTO_INCREMENT,\n"+
				"  `ViewName` varchar(255) NOT NULL,\n"+
				"  `ViewGlyph` varchar(255) DEFAULT NULL,\n"+
				"  PRIMARY KEY (`WidgetViewID`)\n"+
			") ENGINE=InnoDB DEFAULT CHARSET=latin1;"
		),
	new DbChange("INSERT INTO `widgetview` VALUES ('1', 'Main dashboard', 'fa-home');"),
	new DbChange(
		"CREATE TABLE `widget` (\n"+
			"  `WidgetID` int(11) NOT NULL AUTO_INCREMENT,\n"+
			"  `WidgetViewID` int(11) NOT NULL DEFAULT '1',\n"+
			"  `WidgetTypeID` int(11) NOT NULL,\n"+
			"  `WidgetLayoutID` int(11) DEFAULT NULL,\n"+
			"  `GroupID` int(11) DEFAULT NULL,\n"+
			"  `Title` varchar(255) NOT NULL,\n"+
			"  `Content` text NOT NULL,\n"+
			"  `SortOrder` int(11) NOT NULL DEFAULT '0',\n"+
			"  `BoxHeight` tinyint(4) NOT NULL DEFAULT '0',\n"+
			"  `BoxWidth` tinyint(4) NOT NULL DEFAULT '0',\n"+
			"  `Position` int(11) NOT NULL DEFAULT '0',\n"+
			"  `MaxLength` int(11) NOT NULL DEFAULT '0',\n"+
			"  `ButtonGlyph` varchar(255) DEFAULT NULL,\n"+
			"  `SplitGroup` varchar(255) DEFAULT NULL,\n"+
			"  `SplitValue` varchar(255) DEFAULT NULL,\n"+
			"  `SplitAggregate` varchar(255) DEFAULT NULL,\n"+
			"  `CustomCSS` tinytext,\n"+
			"  `CacheAllow` tinyint(4) NOT NULL DEFAULT '1',\n"+
			"  `CacheMaxAge` int(11) NOT NULL DEFAULT '0',\n"+
			"  PRIMARY KEY (`WidgetID`),\n"+
			"  KEY `WidgetViewID` (`WidgetViewID`),\n"+
			"  CONSTRAINT `WidgetViewID` FOREIGN KEY (`WidgetViewID`) REFERENCES `widgetview` (`WidgetViewID`) ON DELETE CASCADE ON UPDATE CASCADE\n"+
			") ENGINE=InnoDB DEFAULT CHARSET=latin1;"
		),			
	new DbChange("INSERT INTO `widget` VALUES ('1', '1', '1', null, null, 'Widget', 'This is a sample widget for a dashboard', '0', '0', '2', '0', '0', '', '', '', '', null, '1', '0');"),		

	// Add section to group widgets on user dashboard
	new DbChange("ALTER TABLE widget ADD COLUMN `Section` varchar(256) NOT NULL default ''"),
	
	// Add page selector mode to solution
	new DbChange("ALTER TABLE form ADD COLUMN `PageSelectorTypeID` int(11) NOT NULL default '0' AFTER DefaultTemplateID"),	
	
	// Customize glyph for field selector 
	new DbChange("UPDATE guistyle SET ButtonFieldSelector='<i class=\"fa fa-columns\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET ButtonNaturalSorting='<i class=\"fa fa fa-sort\"></i>' WHERE StyleID > 1").ignoreErrors(),

	// Allow interfaces to create child records
	new DbChange("ALTER TABLE @BOTH.forminterface ADD COLUMN AllowChildRecords tinyint(1) NOT NULL default '0' AFTER ImpersonateUserID"),	

	// Use customized glyphs for clearing search and deleting items
	new DbChange("UPDATE guistyle SET MenuSearchClear='<i class=\"fa fa-eraser\"></i>' WHERE StyleID > 1").ignoreErrors(),
	new DbChange("UPDATE guistyle SET MenuItemDelete='<i class=\"fa fa-trash\"></i>' WHERE StyleID > 1").ignoreErrors(),

	// -- Add queue for delayed file indexing, for syncronisation with the lucene fileindexer
	new DbChange(
			"CREATE TABLE `lucenefilequeue` (\n"+
			"  `UID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+	// Handler
			"  `application` varchar(255) DEFAULT NULL,\n"+			// Filestorage
			"  `tablename` varchar(255) NOT NULL,\n"+				// Tablename
			"  `FileID` int(10) unsigned NOT NULL,\n"+				// File being indexed 
			"  PRIMARY KEY (`UID`)\n"+
			")"
	),
	
	// -- Add lucene storage facility for storable indexing
	new DbChange(
			"CREATE TABLE `lucenedatastore` (\n"+
			"  `UID` int(10) unsigned NOT NULL AUTO_INCREMENT,\n"+	// Handler
			"  `scope` varchar(255) NOT NULL,\n"+				// Selector
			"  `title` varchar(255) NOT NULL,\n"+				// Solution / External application name
			"  `content` longtext CHARACTER SET utf8 NOT NULL,\n"+	// Textbody 
			"  `language` varchar(255) DEFAULT NULL,\n"+
			"  `ID` int(10) unsigned NOT NULL,\n"+
			"  `SagID` int(10) unsigned NOT NULL,\n"+
			"  `DataID` int(10) unsigned NOT NULL,\n"+
			"  `FieldID` int(10) unsigned DEFAULT NULL,\n"+
			"  `modifiedAt` datetime NOT NULL,\n"+
			"  `modifiedBy` int NOT NULL,"+
			"  `IsProcessed` tinyint(4) NOT NULL DEFAULT '0',"+	// Flag to keep track of indexed changes			
			"  PRIMARY KEY (`UID`)\n"+
			")"
	),

	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `IsSuspended`, `MinutesInterval`, `LastRuntime`) "+
				"VALUES ('Data index builder', 'Transfer uncommitted data to search engine', 'dk.lanlarex.lucene.index.ServiceIndexDataStore', 0, 0, 15, NULL);\n"
	),
			
	new DbChange("INSERT INTO `service` (`JobName`, `JobHelp`, `ClassName`, `IsActive`, `IsSuspended`, `MinutesInterval`, `LastRuntime`) "+
				"VALUES ('File index builder', 'Process files in queue', 'dk.lanlarex.lucene.index.ServiceIndexFileQueue', 0, 0, 15, NULL);"
	),

	// Allow widgets to include solution specific code into splitmap
	new DbChange("ALTER TABLE widget ADD COLUMN `Solution` varchar(256) AFTER Content;"),

	// Add label for resetting password
	new DbChange("UPDATE guilanguage SET resetPasswordHeader=\t\t'Nulstilling af password' WHERE LocaleName='da_DK';"),
	new DbChange("UPDATE guilanguage SET resetPasswordButton=\t\t'Nulstil password og send per mail'  WHERE LocaleName='da_DK';"),
	new DbChange("UPDATE guilanguage SET resetPasswordSucces=\t\t'Dit password er nulstillet og sendt til din email' WHERE LocaleName='da_DK';"),

	// Select authentication type for interfaces
	new DbChange("ALTER TABLE @BOTH.forminterface ADD COLUMN AuthenticationType int(11) NOT NULL default '0'"),	

	// Allow field to be synchonized through ADS/LDAP part
	new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN PropertySource varchar(80) NULL"),	

	// Add exclusive properties to usergroups to allow autofields and controlled sync (for instance ADS/LDAP group)
	new DbChange("ALTER TABLE usergroup ADD COLUMN PropertyValues text NULL"),	

	// Add read-only mode to fields
    new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsReadOnly tinyint(1) NOT NULL default '0'"),	

	// Add setOnce mode to field, but define behavior in solutions
    new DbChange("ALTER TABLE @BOTH.formfield ADD COLUMN IsSetOnce tinyint(1) NOT NULL default '0'"),	

    // Correct default geolocation
    new DbChange("UPDATE systempolicy SET PolicyValue='12.5941838,55.6910121' WHERE PolicyName='defaultGeoLocation';"),
    new DbChange("UPDATE systempolicy SET PolicyValue='55.6910121, 12.5941838' WHERE PolicyName='defaultGeoLocation';"),	
	
	// Add validation on group allowing solution to use visibility depending on user
    new DbChange("ALTER TABLE form ADD COLUMN `FilterMemberGroup` tinyint(1) NOT NULL default '0' AFTER FilterMemberUser"),	
    
    // CSS classes for widget styling
	new DbChange("ALTER TABLE widget ADD COLUMN `CssClassWidget` varchar(256)"),	
	new DbChange("ALTER TABLE widgetview ADD COLUMN `CssClassWidgetView` varchar(256)"),

	// Remember IP adress of a user when login
	new DbChange("ALTER TABLE userlogin ADD COLUMN `IP` varchar(50) AFTER UserID"),	

	// Keep track of filestore deletion for lucene handler
	new DbChange("ALTER TABLE lucenedatastore ADD COLUMN `IsDeleted` tinyint(1) NOT NULL default '0' AFTER modifiedBy")
}; // UPDATES

} // DbChangeScripts
