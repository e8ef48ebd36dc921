-- Live schema: every fixed table except the static metadata tables of the base schema.
-- Run by install mode (ScriptInterface.populateDb) after ts_base_restore.sql; ScriptHandler puts
-- USE <live schema> first. One column per line (CreateScriptParser reads this file too).
-- The form* and share* tables are copied to ts_test_create.sql with the same DDL.

-- Boot, settings and logs

CREATE TABLE `systempolicy` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`PolicyName` varchar(80) NOT NULL,
`PolicyValue` text NULL,
`DataType` int(11) NOT NULL DEFAULT '3',
`DisplayName` varchar(255) NULL,
PRIMARY KEY (`ID`),
UNIQUE KEY `systempolicy.PolicyName` (`PolicyName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `systemserver` (
`Name` varchar(80) NOT NULL,
`Value` varchar(255) NULL,
`Timestamp` datetime DEFAULT current_timestamp(),
PRIMARY KEY (`Name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `systemconfig` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`Name` varchar(255) NULL,
`Value` mediumtext NULL,
PRIMARY KEY (`ID`),
KEY `systemconfig.Name` (`Name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `systemsqllog` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`timestamp` timestamp NULL DEFAULT current_timestamp(),
`statement` text NULL,
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `versionlog` (
`VersionMetadata` int(10) UNSIGNED NOT NULL,
`VersionDatabase` int(10) UNSIGNED NOT NULL DEFAULT '0',
`Date` date NULL,
PRIMARY KEY (`VersionMetadata`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `event` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`EventDomainID` int(11) NOT NULL DEFAULT '0',
`EventSeverityID` int(11) NOT NULL DEFAULT '0',
`Message` text NULL,
`Timestamp` datetime NULL,
`DebugClass` varchar(255) NULL,
`DebugException` text NULL,
`ActiveUserID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`),
KEY `event.Timestamp` (`Timestamp`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Users and security

CREATE TABLE `user` (
`UserID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`USERNAME` varchar(255) NULL,
`PASSWORD` varchar(255) NULL,
`EMAIL` varchar(255) NULL,
`Name` varchar(255) NULL,
`LDAPNAME` varchar(255) NULL,
`InfoMobile` varchar(40) NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`IsDataReadOnly` tinyint(1) NOT NULL DEFAULT '0',
`IsDeleted` tinyint(1) NOT NULL DEFAULT '0',
`IsAdministrator` int(11) NOT NULL DEFAULT '0',
`IsAnalyst` tinyint(1) NOT NULL DEFAULT '0',
`IsUserEditor` tinyint(1) NOT NULL DEFAULT '0',
`IsDataHandler` tinyint(1) NOT NULL DEFAULT '0',
`ConfigMenuLayout` smallint(6) NOT NULL DEFAULT '0',
`ConfigMenuLevel` smallint(6) NOT NULL DEFAULT '0',
`IsSupport` tinyint(1) NOT NULL DEFAULT '0',
`IsAnonoumous` tinyint(1) NOT NULL DEFAULT '0',
`ExclusiveGroup` int(11) NOT NULL DEFAULT '0',
`LocalLanguage` int(11) NOT NULL DEFAULT '0',
`LastLogin` datetime NULL,
`LastLogout` datetime NOT NULL DEFAULT '1970-01-01 00:00:00',
`PasswordChange` datetime NULL,
`PasswordStrong` tinyint(1) NOT NULL DEFAULT '1',
`PasswordIsNew` tinyint(1) NOT NULL DEFAULT '0',
`AcceptedTerms` tinyint(1) NOT NULL DEFAULT '0',
`LoginCountFailed` tinyint(4) NOT NULL DEFAULT '0',
`NotifyTimestamp` datetime NULL,
`NotifyFrequency` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`UserID`),
KEY `user.USERNAME` (`USERNAME`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `usergroup` (
`GroupID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`Groupname` varchar(255) NULL,
`IsExclusive` tinyint(1) NOT NULL DEFAULT '0',
`IsDeleted` tinyint(1) NOT NULL DEFAULT '0',
`LDAPNAME` varchar(255) NOT NULL DEFAULT '',
`AllowCreateUsers` tinyint(1) NOT NULL DEFAULT '0',
`PropertyValues` text NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`GroupID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `usergroupmember` (
`ID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`UserID` int(10) UNSIGNED NOT NULL,
`GroupID` int(10) UNSIGNED NOT NULL,
`CreatedBy` int(11) NOT NULL DEFAULT '0',
`CreatedAt` datetime DEFAULT current_timestamp(),
PRIMARY KEY (`ID`),
KEY `usergroupmember.UserID` (`UserID`),
KEY `usergroupmember.GroupID` (`GroupID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `usergroupsubgroup` (
`ID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`GroupID` int(10) UNSIGNED NOT NULL,
`SubGroupID` int(10) UNSIGNED NOT NULL,
PRIMARY KEY (`ID`),
KEY `usergroupsubgroup.GroupID` (`GroupID`),
KEY `usergroupsubgroup.SubGroupID` (`SubGroupID`),
CONSTRAINT `usergroupsubgroup.GroupID` FOREIGN KEY (`GroupID`) REFERENCES `usergroup` (`GroupID`) ON DELETE CASCADE ON UPDATE CASCADE,
CONSTRAINT `usergroupsubgroup.SubGroupID` FOREIGN KEY (`SubGroupID`) REFERENCES `usergroup` (`GroupID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- NamedQuery.usergrouphistoryCreate fills it with INSERT ... SELECT and no column list: keep the
-- column order.
CREATE TABLE `usergrouphistory` (
`ID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`UserID` int(10) UNSIGNED NULL,
`GroupID` int(10) UNSIGNED NULL,
`CreatedAt` datetime NULL,
`CreatedBy` int(11) NULL,
`DeletedAt` datetime NULL,
`DeletedBy` int(11) NULL,
PRIMARY KEY (`ID`),
KEY `usergrouphistory.UserID` (`UserID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `userlogin` (
`ID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`UserID` int(10) UNSIGNED NOT NULL,
`IP` varchar(50) NULL,
`Timestamp` timestamp NOT NULL DEFAULT current_timestamp(),
PRIMARY KEY (`ID`),
KEY `userlogin.UserID` (`UserID`),
CONSTRAINT `userlogin.UserID` FOREIGN KEY (`UserID`) REFERENCES `user` (`UserID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `usernotification` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`UserID` int(11) NULL,
`ItemResume` varchar(255) NOT NULL DEFAULT '',
`MessageTitle` varchar(255) NULL,
`MessageBody` text NULL,
`SagID` int(11) NULL,
`DataID` int(11) NULL,
`IsSent` tinyint(1) NOT NULL DEFAULT '0',
`SentAt` datetime NULL,
PRIMARY KEY (`ID`),
KEY `usernotification.UserID` (`UserID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `userview` (
`ViewID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(11) NOT NULL DEFAULT '0',
`UserID` int(11) NOT NULL DEFAULT '0',
`ViewTitle` varchar(255) NULL,
`ViewLink` text NULL,
`Shared` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`ViewID`),
KEY `userview.UserID` (`UserID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `userflag` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`UserID` int(11) NULL,
`SagID` int(11) NULL,
`DataID` int(11) NULL,
`FlagtypeID` int(11) NOT NULL DEFAULT '0',
`Comment` text NULL,
`DoNotifyOnStatusChange` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`),
KEY `userflag.UserID` (`UserID`),
KEY `userflag.Item` (`SagID`,`DataID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `userquerylog` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(11) NULL,
`UserID` int(11) NULL,
`Query` text NULL,
`Timestamp` datetime NULL,
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `ldapgroup` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`Groupname` varchar(255) NULL,
`LDAPNAME` varchar(255) NULL,
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `ldapuser` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`Name` varchar(255) NULL,
`EMAIL` varchar(255) NULL,
`USERNAME` varchar(255) NULL,
`LDAPNAME` varchar(255) NULL,
`IsImported` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `quickuser` (
`QuickUserID` int(11) NOT NULL AUTO_INCREMENT,
`Name` varchar(256) NULL,
`EMAIL` varchar(256) NULL,
`IsFailed` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`QuickUserID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- GUI

-- Language.loadFromDatabase adds one varchar(128) column per text field of Language (about 390)
-- when it first reads a row. That many columns only fit the 65535-byte row limit in latin1, and
-- only MyISAM has no smaller per-row limit, hence the engine and charset of this table.
-- The four page texts are mediumtext (they hold HTML), the rest is added by the code with the
-- English texts of Language.java as defaults.
CREATE TABLE `guilanguage` (
`LanguageID` int(11) NOT NULL AUTO_INCREMENT,
`LocaleKommaSeperator` int(11) NOT NULL DEFAULT '0',
`LocaleName` varchar(128) NOT NULL DEFAULT 'en_UK',
`LocaleIcon` varchar(128) NULL,
`LanguageName` varchar(128) NULL,
`PageHeader` mediumtext NULL,
`PageFooter` mediumtext NULL,
`LoginHeader` mediumtext NULL,
`LoginFooter` mediumtext NULL,
PRIMARY KEY (`LanguageID`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- One text column per String field of form/objects/Style (column name = field name; NULL keeps
-- the built-in default). StyleName is the name Style.findByName looks up.
CREATE TABLE `guistyle` (
`StyleID` int(11) NOT NULL AUTO_INCREMENT,
`StyleName` varchar(80) NULL,
`ButtonCloseWindow` text NULL,
`ButtonCreate` text NULL,
`ButtonEdit` text NULL,
`ButtonFieldSelector` text NULL,
`ButtonNaturalSorting` text NULL,
`ButtonQuestionaire` text NULL,
`ButtonSearch` text NULL,
`ButtonSearchAdvanced` text NULL,
`ButtonSearchRemove` text NULL,
`ButtonShow` text NULL,
`ButtonView` text NULL,
`ButtonViewDelete` text NULL,
`ChartArea` text NULL,
`ChartBarCols` text NULL,
`ChartBarRows` text NULL,
`ChartLine` text NULL,
`ChartPie` text NULL,
`ChartTable` text NULL,
`FieldCalendar` text NULL,
`FieldExportToCard` text NULL,
`FieldFileDelete` text NULL,
`FieldFileGenerate` text NULL,
`FieldFileUploadProgress` text NULL,
`FieldGenderFemale` text NULL,
`FieldGenderMale` text NULL,
`FieldGroupByButton` text NULL,
`FieldHistoryInfo` text NULL,
`FieldLinkLookupTest` text NULL,
`FieldLinkUrlTest` text NULL,
`FieldMailAttachments` text NULL,
`FieldMailDownload` text NULL,
`FieldPhoneCall` text NULL,
`HiddenModeOff` text NULL,
`HiddenModeOn` text NULL,
`MainMenuViewBullet` text NULL,
`MenuAllTables` text NULL,
`MenuDesigner` text NULL,
`MenuExportExcel` text NULL,
`MenuExportWord` text NULL,
`MenuExportXML` text NULL,
`MenuFlag` text NULL,
`MenuFlagAdd` text NULL,
`MenuFlowdiagram` text NULL,
`MenuGantChart` text NULL,
`MenuHeatmap` text NULL,
`MenuHelp` text NULL,
`MenuImportCSV` text NULL,
`MenuItemAccessLog` text NULL,
`MenuItemCopy` text NULL,
`MenuItemDelete` text NULL,
`MenuItemMeasureLog` text NULL,
`MenuItemPaste` text NULL,
`MenuItemRevisionLog` text NULL,
`MenuItemStatusLog` text NULL,
`MenuItemTimelineLog` text NULL,
`MenuLinkedFiles` text NULL,
`MenuLinkedMails` text NULL,
`MenuLinkedNames` text NULL,
`MenuLinkedTasks` text NULL,
`MenuLogout` text NULL,
`MenuMasterList` text NULL,
`MenuMasterListIndex` text NULL,
`MenuNotepad` text NULL,
`MenuNotificationAlert` text NULL,
`MenuNotificationList` text NULL,
`MenuOlapActivity` text NULL,
`MenuOlapFlowsteps` text NULL,
`MenuOlapFlowtotal` text NULL,
`MenuProfile` text NULL,
`MenuSearchClear` text NULL,
`MenuSeperator` text NULL,
`MenuServices` text NULL,
`MenuSharedHours` text NULL,
`MenuSharedPeople` text NULL,
`MenuSharedTasks` text NULL,
`MenuShowList` text NULL,
`MenuSpatialMap` text NULL,
`MenuStatPivot` text NULL,
`MenuStatTests` text NULL,
`MenuStatusHistory` text NULL,
`MenuSynchronizeList` text NULL,
`MenuUserClone` text NULL,
`MenuViewAllFields` text NULL,
`MenuViewLink` text NULL,
`MenuViewPrint` text NULL,
`MessageItem` text NULL,
`MessageList` text NULL,
`PagerFirst` text NULL,
`PagerFirstOff` text NULL,
`PagerLast` text NULL,
`PagerLastOff` text NULL,
`PagerNext` text NULL,
`PagerNextOff` text NULL,
`PagerPrevious` text NULL,
`PagerPreviousOff` text NULL,
`PagerSeperator` text NULL,
`QuestionaireLineEnd` text NULL,
`QuestionaireLineMiddle` text NULL,
`QuestionaireLineStart` text NULL,
`QuestionaireNextUp` text NULL,
`QuestionairePassed` text NULL,
`QuickfilterButton` text NULL,
`RecentRecords` text NULL,
`SearchGroupByColumnBar` text NULL,
`SearchGroupByColumnCsv` text NULL,
`SearchGroupByColumnDot` text NULL,
`SearchGroupByColumnHtm` text NULL,
`SearchGroupByColumnPie` text NULL,
`TableLineDelete` text NULL,
`TableLineDown` text NULL,
`TableLineNew` text NULL,
`TableLineUp` text NULL,
`ValidateFalse` text NULL,
`ValidateTrue` text NULL,
`ValueNegative` text NULL,
`ValueNeutral` text NULL,
`ValuePositive` text NULL,
PRIMARY KEY (`StyleID`),
KEY `guistyle.StyleName` (`StyleName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `guistylesheet` (
`StylesheetID` int(11) NOT NULL AUTO_INCREMENT,
`StylesheetName` varchar(255) NULL,
`CSS` mediumtext NULL,
`parentStylesheetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`StylesheetID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `guiwrapper` (
`WrapperID` int(11) NOT NULL AUTO_INCREMENT,
`Name` varchar(255) NULL,
`Header` mediumtext NULL,
`Footer` mediumtext NULL,
`HeaderPadding` text NULL,
`FooterPadding` text NULL,
`doHeader` tinyint(1) NOT NULL DEFAULT '1',
`doLookup` tinyint(1) NOT NULL DEFAULT '0',
`doRemoveScripts` tinyint(1) NOT NULL DEFAULT '0',
`lookupURL` varchar(255) NULL,
`lookupTokenStart` varchar(255) NULL,
`lookupTokenEnd` varchar(255) NULL,
`lookupFrequency` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`WrapperID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `guiglyph` (
`GlyphID` int(11) NOT NULL AUTO_INCREMENT,
`Glyph` varchar(255) NULL,
`GlyphColor` varchar(255) NULL,
`GlyphImage` varchar(255) NULL,
PRIMARY KEY (`GlyphID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Solutions (form definitions). The form* and share* tables are real tables in live AND test
-- with the same column order (SynchronizeForm copies rows with INSERT INTO t SELECT * FROM test.t).
-- Child rows go with their form (ON DELETE CASCADE): restoring a solution deletes the form row
-- and inserts the saved rows again with the same IDs. formstatus has no such key: the CSV import
-- inserts its status into live before the form row gets there (by sync).

CREATE TABLE `section` (
`SectionID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`Section` varchar(255) NULL,
`SortOrder` int(11) NOT NULL DEFAULT '1',
`SectionHeader` mediumtext NULL,
`SectionScript` mediumtext NULL,
`DisplayGroupID` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`SectionID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `form` (
`SagID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`SectionID` int(10) UNSIGNED NOT NULL DEFAULT '1',
`SagNavn` varchar(255) NULL,
`SagNavnI18N` text NULL,
`SagSystemNavn` varchar(80) NULL,
`SortOrder` int(11) NOT NULL DEFAULT '1',
`Description` text NULL,
`DescriptionI18N` text NULL,
`StateID` int(11) NOT NULL DEFAULT '1',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`DoMeasureTime` tinyint(1) NOT NULL DEFAULT '0',
`DoDeleteRecursive` tinyint(1) NOT NULL DEFAULT '0',
`DoOlapDefault` tinyint(1) NOT NULL DEFAULT '0',
`DoOlapDefaultSecurity` tinyint(1) NOT NULL DEFAULT '1',
`DoStatusLog` tinyint(1) NOT NULL DEFAULT '0',
`DoAccessLog` tinyint(1) NOT NULL DEFAULT '0',
`DoRevisionLog` tinyint(1) NOT NULL DEFAULT '0',
`DoPageSelector` tinyint(1) NOT NULL DEFAULT '0',
`DoHistoryLog` tinyint(1) NOT NULL DEFAULT '0',
`DoTranslation` tinyint(1) NOT NULL DEFAULT '0',
`DoSharedList` tinyint(1) NOT NULL DEFAULT '0',
`DoCreateLink` tinyint(1) NOT NULL DEFAULT '0',
`DoSubtableLists` tinyint(1) NOT NULL DEFAULT '0',
`DoAfterUpdateView` tinyint(1) NOT NULL DEFAULT '0',
`DoOverviewHidden` tinyint(1) NOT NULL DEFAULT '0',
`DoQuickSearch` tinyint(1) NOT NULL DEFAULT '0',
`DoUniqueTest` tinyint(1) NOT NULL DEFAULT '0',
`DoArchiveLink` tinyint(1) NOT NULL DEFAULT '0',
`DoTemplateList` tinyint(1) NOT NULL DEFAULT '0',
`DoRestService` tinyint(1) NOT NULL DEFAULT '0',
`DoSatelite` tinyint(1) NOT NULL DEFAULT '0',
`DoLogDisplayAll` tinyint(1) NOT NULL DEFAULT '0',
`InitialStatusID` int(11) NOT NULL DEFAULT '0',
`DeletedStatusID` int(11) NOT NULL DEFAULT '0',
`DefaultStyleID` int(11) NOT NULL DEFAULT '0',
`DefaultLanguageID` int(11) NOT NULL DEFAULT '0',
`DefaultStylesheetID` int(11) NOT NULL DEFAULT '0',
`DefaultTemplateID` int(11) NOT NULL DEFAULT '0',
`DefaultExternalGroupID` int(10) UNSIGNED NULL,
`DefaultInternalGroupID` int(10) UNSIGNED NULL,
`PageSelectorTypeID` int(11) NOT NULL DEFAULT '0',
`IsTarget` tinyint(1) NOT NULL DEFAULT '0',
`TargetAvgMinutes` int(11) NOT NULL DEFAULT '0',
`TargetMaxMinutes` int(11) NOT NULL DEFAULT '0',
`MailAllowed` tinyint(1) NOT NULL DEFAULT '0',
`MailDomains` varchar(255) NULL,
`MailSecurity` int(11) NOT NULL DEFAULT '0',
`FilterExclusiveGroup` tinyint(1) NOT NULL DEFAULT '0',
`FilterMemberUser` tinyint(1) NOT NULL DEFAULT '0',
`FilterMemberGroup` tinyint(1) NOT NULL DEFAULT '0',
`FilterCreatorUser` tinyint(1) NOT NULL DEFAULT '0',
`FilterIgnoreGroupID` int(11) NOT NULL DEFAULT '0',
`FilterInheritChild` varchar(80) NULL,
`FilterInheritParent` varchar(80) NULL,
`Codeunit` varchar(255) NULL,
`Instructions` text NULL,
`Questionaire` tinyint(1) NOT NULL DEFAULT '0',
`QuestionairePreample` text NULL,
`QuestionairePreampleI18N` text NULL,
`QuestionaireResponse` text NULL,
`QuestionaireResponseI18N` text NULL,
`QuestionaireMissing` text NULL,
`QuestionaireMissingI18N` text NULL,
`QuestionaireRedirect` text NULL,
`QuestionaireRedirectI18N` text NULL,
`QuestionaireSetStatusID` int(11) NULL,
`SolutionHeader` mediumtext NULL,
`SolutionScript` mediumtext NULL,
`SortListField` varchar(80) NULL,
`SortListReverse` tinyint(1) NOT NULL DEFAULT '1',
`CleanupPolicy` int(11) NOT NULL DEFAULT '0',
`CleanupDateTrigger` varchar(80) NULL,
`CleanupException` text NULL,
`OlapFullAccessGroupID` int(10) UNSIGNED NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`SagID`),
UNIQUE KEY `form.SagSystemNavn` (`SagSystemNavn`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formconfig` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`ConfigName` varchar(255) NULL,
`ConfigValue` text NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`ID`),
KEY `formconfig.SagID` (`SagID`),
CONSTRAINT `formconfig.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formtemplate` (
`TemplateID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FormatID` int(11) NOT NULL DEFAULT '0',
`Name` varchar(255) NULL,
`TextContent` longtext NULL,
`FileContent` longblob NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`TemplateID`),
KEY `formtemplate.SagID` (`SagID`),
CONSTRAINT `formtemplate.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formpage` (
`PageID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`PageTitle` varchar(255) NULL,
`PageTitleI18N` text NULL,
`SortOrder` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`PageID`),
KEY `formpage.SagID` (`SagID`),
CONSTRAINT `formpage.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formfieldblock` (
`BlockID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`BlockName` varchar(255) NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`BlockID`),
KEY `formfieldblock.SagID` (`SagID`),
CONSTRAINT `formfieldblock.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formfield` (
`FeltID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`PageID` int(11) NOT NULL DEFAULT '0',
`BlockID` int(11) NOT NULL DEFAULT '0',
`ParentFeltID` int(11) NOT NULL DEFAULT '0',
`FeltTypeID` int(11) NOT NULL DEFAULT '0',
`FeltNavn` varchar(255) NULL,
`FeltNavnI18N` text NULL,
`FeltSystemNavn` varchar(80) NULL,
`SortOrder` int(11) NOT NULL DEFAULT '0',
`QuestionOrder` int(11) NOT NULL DEFAULT '1',
`Helptext` text NULL,
`HelpTextI18N` text NULL,
`HelptextReference` text NULL,
`HelptextExtension` text NULL,
`DefaultValue` varchar(255) NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`IsResume` tinyint(1) NOT NULL DEFAULT '0',
`IsUniquePart` tinyint(1) NOT NULL DEFAULT '0',
`IsIndexed` tinyint(1) NOT NULL DEFAULT '0',
`IsStandard` tinyint(1) NOT NULL DEFAULT '0',
`IsSubforms` tinyint(1) NOT NULL DEFAULT '0',
`IsHeatmap` tinyint(1) NOT NULL DEFAULT '0',
`IsCreated` tinyint(1) NOT NULL DEFAULT '0',
`IsStyling` tinyint(1) NOT NULL DEFAULT '0',
`IsReadOnly` tinyint(1) NOT NULL DEFAULT '0',
`IsSetOnce` tinyint(1) NOT NULL DEFAULT '0',
`StateID` int(11) NOT NULL DEFAULT '2',
`Configuration1` mediumtext NULL,
`Configuration1I18N` mediumtext NULL,
`Configuration2` text NULL,
`Configuration2I18N` text NULL,
`Configuration3` text NULL,
`ValidateActive` tinyint(1) NOT NULL DEFAULT '0',
`ValidateAllowNull` tinyint(1) NOT NULL DEFAULT '0',
`ValidateMinValue` varchar(80) NULL,
`ValidateMaxValue` varchar(80) NULL,
`ValidateExpression` varchar(255) NULL,
`DependFeltID` int(11) NOT NULL DEFAULT '0',
`DependReference` varchar(255) NULL,
`DependOperator` int(11) NOT NULL DEFAULT '0',
`DependExpression` text NULL,
`ScriptOnChange` text NULL,
`StylingLabel` varchar(255) NULL,
`StylingValue` varchar(255) NULL,
`MergeType` int(11) NOT NULL DEFAULT '0',
`MergeField` varchar(255) NULL,
`PropertySource` varchar(80) NULL,
`CleanupBlank` tinyint(1) NOT NULL DEFAULT '0',
`CleanupBlankValue` varchar(255) NULL,
`SysSwap` text NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`FeltID`),
KEY `formfield.SagID` (`SagID`),
KEY `formfield.BlockID` (`BlockID`),
CONSTRAINT `formfield.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formfieldlookup` (
`LookupID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FeltID` int(10) UNSIGNED NOT NULL,
`ParentLookupID` int(11) NOT NULL DEFAULT '0',
`Value` varchar(255) NULL,
`ValueI18N` text NULL,
`ValueAlias` varchar(255) NULL,
`SortOrder` int(11) NOT NULL DEFAULT '0',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`LookupID`),
KEY `formfieldlookup.SagID` (`SagID`),
KEY `formfieldlookup.FeltID` (`FeltID`),
CONSTRAINT `formfieldlookup.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formfieldcategory` (
`CategoryID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FeltID` int(10) UNSIGNED NOT NULL,
`IntervalStartValue` double NOT NULL DEFAULT '0',
`Category` varchar(255) NULL,
`CategoryColor` varchar(255) NULL,
`CategoryImage` varchar(255) NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`CategoryID`),
KEY `formfieldcategory.SagID` (`SagID`),
KEY `formfieldcategory.FeltID` (`FeltID`),
CONSTRAINT `formfieldcategory.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formfieldchoice` (
`ChoiceID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FeltID` int(10) UNSIGNED NOT NULL,
`Choice` varchar(255) NULL,
`Response` text NULL,
`StyleColor` varchar(255) NULL,
`StyleImage` varchar(255) NULL,
`ScoreValue` decimal(10,2) NOT NULL DEFAULT '0.00',
`SortOrder` int(11) NOT NULL DEFAULT '0',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`ChoiceID`),
KEY `formfieldchoice.SagID` (`SagID`),
KEY `formfieldchoice.FeltID` (`FeltID`),
CONSTRAINT `formfieldchoice.FeltID` FOREIGN KEY (`FeltID`) REFERENCES `formfield` (`FeltID`) ON DELETE CASCADE ON UPDATE CASCADE,
CONSTRAINT `formfieldchoice.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formvariant` (
`VariantID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FeltID` int(11) NOT NULL DEFAULT '0',
`Variant` varchar(255) NULL,
`HelpText` text NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`VariantID`),
KEY `formvariant.SagID` (`SagID`),
CONSTRAINT `formvariant.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formvariantfield` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`VariantID` int(11) NOT NULL DEFAULT '0',
`FeltID` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`ID`),
KEY `formvariantfield.SagID` (`SagID`),
KEY `formvariantfield.VariantID` (`VariantID`),
CONSTRAINT `formvariantfield.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formstatus` (
`StatusID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`Status` varchar(255) NULL,
`StatusI18N` text NULL,
`StatusMasterID` int(11) NOT NULL DEFAULT '1',
`xPosition` int(11) NOT NULL DEFAULT '0',
`yPosition` int(11) NOT NULL DEFAULT '0',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`IsGeneral` tinyint(1) NOT NULL DEFAULT '0',
`IsNewstate` tinyint(1) NOT NULL DEFAULT '0',
`IsEndstate` tinyint(1) NOT NULL DEFAULT '0',
`IsSkipValidate` tinyint(1) NOT NULL DEFAULT '0',
`IsHidden` tinyint(1) NOT NULL DEFAULT '0',
`AssignGroupID` int(11) NOT NULL DEFAULT '0',
`IsTarget` tinyint(1) NOT NULL DEFAULT '0',
`TargetAvgMinutes` int(11) NOT NULL DEFAULT '0',
`TargetMaxMinutes` int(11) NOT NULL DEFAULT '0',
`Instructions` text NULL,
`CustomStyle` varchar(255) NULL,
`CustomCodes` text NULL,
`CustomEvent` varchar(255) NULL,
`SateliteModeID` int(11) NOT NULL DEFAULT '0',
`CleanupStatusTrigger` tinyint(1) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`StatusID`),
KEY `formstatus.SagID` (`SagID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formstatusflow` (
`StatusflowID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`FromStatusID` int(11) NOT NULL DEFAULT '0',
`ToStatusID` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`StatusflowID`),
KEY `formstatusflow.SagID` (`SagID`),
KEY `formstatusflow.FromStatusID` (`FromStatusID`),
KEY `formstatusflow.ToStatusID` (`ToStatusID`),
CONSTRAINT `formstatusflow.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formstatusaction` (
`StatusActionID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`StatusID` int(11) NOT NULL DEFAULT '0',
`Title` varchar(255) NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`ActionTypeID` int(11) NOT NULL DEFAULT '0',
`timedDelay` int(11) NOT NULL DEFAULT '0',
`timedField` varchar(80) NULL,
`sendActive` tinyint(1) NOT NULL DEFAULT '0',
`sendMessageSubject` varchar(255) NULL,
`sendMessageBody` text NULL,
`sendTokenInterface` varchar(80) NULL,
`sendFailedStatusID` int(11) NULL,
`sendFieldUser` varchar(80) NULL,
`sendFieldGroup` varchar(80) NULL,
`sendFieldEmail` varchar(80) NULL,
`sendEmail` varchar(80) NULL,
`sendUserID` int(11) NULL,
`sendGruppeID` int(11) NULL,
`taskActive` tinyint(1) NOT NULL DEFAULT '0',
`taskTitle` varchar(255) NULL,
`taskField` varchar(80) NULL,
`taskFieldSolveBy` varchar(80) NULL,
`taskFieldSolveAt` varchar(80) NULL,
`taskSolveAtOffset` int(11) NOT NULL DEFAULT '0',
`exportActive` tinyint(1) NOT NULL DEFAULT '0',
`exportTemplateID` int(11) NULL,
`exportLocation` varchar(255) NULL,
`shiftActive` tinyint(4) NOT NULL DEFAULT '0',
`shiftStatusID` int(11) NULL,
`executeActive` tinyint(1) NOT NULL DEFAULT '0',
`executeHandler` varchar(255) NULL,
`LastRunTime` datetime NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`StatusActionID`),
KEY `formstatusaction.SagID` (`SagID`),
KEY `formstatusaction.StatusID` (`StatusID`),
CONSTRAINT `formstatusaction.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formstatusdepend` (
`SagStatusDependID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`StatusID` int(11) NOT NULL DEFAULT '0',
`DependFeltID` int(11) NOT NULL DEFAULT '0',
`DependOperator` int(11) NOT NULL DEFAULT '0',
`DependExpression` varchar(255) NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`SagStatusDependID`),
KEY `formstatusdepend.SagID` (`SagID`),
KEY `formstatusdepend.StatusID` (`StatusID`),
CONSTRAINT `formstatusdepend.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formstatusrouting` (
`SagStatusRoutingID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`StatusID` int(10) UNSIGNED NOT NULL,
`DependFeltID` int(10) UNSIGNED NOT NULL DEFAULT '0',
`DependOperator` tinyint(4) NOT NULL DEFAULT '1',
`DependExpression` varchar(255) NULL,
`PositiveStatusID` int(10) UNSIGNED NULL,
`NegativeStatusID` int(10) UNSIGNED NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`SagStatusRoutingID`),
KEY `formstatusrouting.SagID` (`SagID`),
KEY `formstatusrouting.StatusID` (`StatusID`),
CONSTRAINT `formstatusrouting.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE,
CONSTRAINT `formstatusrouting.StatusID` FOREIGN KEY (`StatusID`) REFERENCES `formstatus` (`StatusID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formpermission` (
`SagID` int(10) UNSIGNED NOT NULL,
`StatusID` int(11) NOT NULL DEFAULT '0',
`GroupID` int(11) NOT NULL DEFAULT '0',
`BlockID` int(11) NOT NULL DEFAULT '0',
`AllowRead` int(11) NOT NULL DEFAULT '0',
`AllowWrite` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
KEY `formpermission.SagID` (`SagID`),
KEY `formpermission.GroupID` (`GroupID`),
CONSTRAINT `formpermission.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `formindicator` (
`IndicatorID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`Indicator` varchar(255) NULL,
`QueryValue` text NULL,
`QueryFilter` text NULL,
`QueryPeriod` varchar(255) NULL,
`IsAverage` tinyint(1) NOT NULL DEFAULT '0',
`IsBound` tinyint(1) NOT NULL DEFAULT '0',
`BoundLower` double NULL,
`BoundUpper` double NULL,
`DefaultIndicatorViewID` int(11) NOT NULL DEFAULT '0',
`DefaultPeriodLength` int(11) NOT NULL DEFAULT '0',
`IsDashboard` tinyint(1) NOT NULL DEFAULT '0',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`IndicatorID`),
KEY `formindicator.SagID` (`SagID`),
CONSTRAINT `formindicator.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `forminterface` (
`InterfaceID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(10) UNSIGNED NOT NULL,
`InterfaceName` varchar(80) NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`LanguageID` int(11) NOT NULL DEFAULT '0',
`StylesheetID` int(11) NOT NULL DEFAULT '0',
`WrapperID` int(11) NOT NULL DEFAULT '0',
`TemplateID` int(11) NOT NULL DEFAULT '0',
`Impersonate` tinyint(1) NOT NULL DEFAULT '0',
`ImpersonateUserID` int(11) NOT NULL DEFAULT '0',
`AllowChildRecords` tinyint(1) NOT NULL DEFAULT '0',
`ImpersonatePersistent` tinyint(1) NOT NULL DEFAULT '0',
`CreateAllow` tinyint(1) NOT NULL DEFAULT '0',
`UpdateAllow` tinyint(1) NOT NULL DEFAULT '0',
`UpdateSpecificRevision` tinyint(1) NOT NULL DEFAULT '0',
`CreateStatusID` int(11) NOT NULL DEFAULT '0',
`UpdateStatusID` int(11) NOT NULL DEFAULT '0',
`ResponseSucces` text NULL,
`ResponseFailure` text NULL,
`ResponseRedirect` tinyint(1) NOT NULL DEFAULT '0',
`ResponseRedirectURL` varchar(255) NULL,
`ResponseRedirectAfterSeconds` int(11) NOT NULL DEFAULT '0',
`FilterIP` tinyint(1) NOT NULL DEFAULT '0',
`FilterAdressList` text NULL,
`Captcha` tinyint(1) NOT NULL DEFAULT '0',
`Questionaire` tinyint(1) NOT NULL DEFAULT '0',
`TokenExpiryDays` int(11) NOT NULL DEFAULT '0',
`AuthenticationType` int(11) NOT NULL DEFAULT '0',
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`InterfaceID`),
KEY `forminterface.SagID` (`SagID`),
KEY `forminterface.InterfaceName` (`InterfaceName`),
CONSTRAINT `forminterface.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Shared tables (real tables in live AND test)

-- Record-id allocator: a new record inserts a row here and uses its DataID.
CREATE TABLE `share` (
`DataID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(11) NOT NULL DEFAULT '0',
`isCreated` tinyint(1) NOT NULL DEFAULT '0',
`Resume` varchar(256) NOT NULL DEFAULT '',
PRIMARY KEY (`DataID`),
KEY `share.SagID` (`SagID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `sharelookup` (
`LookupListID` int(11) NOT NULL AUTO_INCREMENT,
`ListName` varchar(255) NULL,
`UUID` char(36) NULL,
`InSync` tinyint(1) NOT NULL DEFAULT '1',
`Timestamp` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`LookupListID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `sharelookupvalues` (
`LookupID` int(11) NOT NULL AUTO_INCREMENT,
`LookupListID` int(11) NOT NULL DEFAULT '0',
`Value` varchar(255) NULL,
`ValueI18N` text NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
PRIMARY KEY (`LookupID`),
KEY `sharelookupvalues.LookupListID` (`LookupListID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Master status types that every formstatus row points to (StatusMasterID).
CREATE TABLE `sharestatusmaster` (
`StatusMasterID` int(11) NOT NULL,
`StatusMaster` varchar(80) NULL,
`StyleName` varchar(80) NOT NULL DEFAULT '',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
PRIMARY KEY (`StatusMasterID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `sharemedia` (
`MediaID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`MediaTypeID` int(11) NULL,
`Title` varchar(255) NULL,
`FileName` varchar(255) NULL,
`FileContent` longblob NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
PRIMARY KEY (`MediaID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `sharenews` (
`NewsID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`HeaderLogo` varchar(256) NULL,
`HeaderText` varchar(80) NOT NULL DEFAULT '',
`ContentBody` text NULL,
`ContentLink` varchar(256) NULL,
`DisplayStart` date NULL,
`DisplayEnd` date NULL,
`DisplayGroupID` int(10) UNSIGNED NULL,
`CreatedAt` timestamp NOT NULL DEFAULT current_timestamp(),
`CreatedBy` int(10) UNSIGNED NOT NULL DEFAULT '0',
`ConfirmRead` tinyint(1) NOT NULL DEFAULT '0',
`SendPerEmail` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`NewsID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `sharecontent` (
`ContentID` int(11) NOT NULL AUTO_INCREMENT,
`ContentName` varchar(80) NOT NULL,
`Title` varchar(80) NULL,
`SagID` int(10) UNSIGNED NULL,
`QueryRequest` text NULL,
`QueryCommand` varchar(80) NULL,
`QueryParamName` varchar(80) NULL,
`MaxCacheMinutes` int(11) NOT NULL DEFAULT '60',
`IsActive` tinyint(4) NOT NULL DEFAULT '1',
PRIMARY KEY (`ContentID`),
UNIQUE KEY `sharecontent.unique` (`ContentName`),
KEY `sharecontent.SagID` (`SagID`),
CONSTRAINT `sharecontent.SagID` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `shareholiday` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`HolidayDate` date NULL,
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Old action log: UpgradeCodeActionLogs copies shareactionlog.* (exactly these two columns)
-- into the per-solution _actionlog tables.
CREATE TABLE `shareactionlog` (
`DataID` int(11) NULL,
`StatusActionID` int(11) NULL,
KEY `shareactionlog.StatusActionID` (`StatusActionID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Services, mail, integration, packaging

CREATE TABLE `service` (
`ServiceID` int(11) NOT NULL AUTO_INCREMENT,
`JobName` varchar(255) NULL,
`JobHelp` varchar(255) NULL,
`ClassName` varchar(255) NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`IsSuspended` tinyint(1) NOT NULL DEFAULT '0',
`MinutesInterval` int(11) NOT NULL DEFAULT '1440',
`LastRuntime` datetime NULL,
PRIMARY KEY (`ServiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `servicelog` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`ServiceID` int(11) NULL,
`Runtime` datetime NULL,
`Succes` tinyint(1) NOT NULL DEFAULT '0',
`Message` text NULL,
PRIMARY KEY (`ID`),
KEY `servicelog.ServiceID` (`ServiceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `queuemail` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`mail` varchar(255) NULL,
`subj` varchar(255) NULL,
`body` mediumtext NULL,
`time` datetime NULL,
`sent` datetime NULL,
`fail` int(11) NOT NULL DEFAULT '0',
`sourceSagID` int(11) NULL,
`sourceDataID` int(11) NULL,
`failedStatusID` int(11) NULL,
PRIMARY KEY (`ID`),
KEY `queuemail.sent` (`sent`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ServiceDaemon reads ClassName from integrationtype (base) and LastRuntime, MinutesInterval and
-- IsActive from integration without table prefix: these names must not be in both tables.
CREATE TABLE `integration` (
`IntegrationID` int(11) NOT NULL AUTO_INCREMENT,
`IntegrationTypeID` int(11) NOT NULL DEFAULT '0',
`JobName` varchar(255) NULL,
`MinutesInterval` int(11) NOT NULL DEFAULT '1440',
`DoAcceptErrors` tinyint(1) NOT NULL DEFAULT '0',
`DoContinueOnErrors` tinyint(1) NOT NULL DEFAULT '0',
`LastRuntime` datetime NULL,
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
PRIMARY KEY (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `integrationdatabase` (
`IntegrationID` int(11) NOT NULL,
`RemoteDatabaseID` int(11) NOT NULL DEFAULT '0',
`FromClause` text NULL,
`WhereClause` text NULL,
`FieldPrimaryKey` varchar(80) NULL,
`TargetTable` varchar(80) NULL,
`doCreate` tinyint(1) NOT NULL DEFAULT '0',
`doUpdate` tinyint(1) NOT NULL DEFAULT '0',
`FieldUpdateTimestamp` varchar(80) NULL,
`LastUpdateTimestamp` datetime NULL,
PRIMARY KEY (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `integrationxml` (
`IntegrationID` int(11) NOT NULL,
`LocationURI` varchar(255) NULL,
`LocationIsWebservice` tinyint(1) NOT NULL DEFAULT '0',
`LocationUsername` varchar(80) NULL,
`LocationPassword` varchar(80) NULL,
`xPathNodes` varchar(255) NULL,
`xPathWhere` varchar(255) NULL,
`xPathID` varchar(255) NULL,
`xPathTimeStamp` varchar(255) NULL,
`DoValidateXML` tinyint(1) NOT NULL DEFAULT '0',
`TargetTable` varchar(80) NULL,
`doCreate` tinyint(1) NOT NULL DEFAULT '0',
`doUpdate` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `integrationmail` (
`IntegrationID` int(11) NOT NULL,
`MailServer` varchar(255) NULL,
`MailAccount` varchar(255) NULL,
`MailPassword` varchar(255) NULL,
`DomainFilter` varchar(255) NULL,
`DoCheckUser` tinyint(1) NOT NULL DEFAULT '0',
`DoDeleteMails` tinyint(1) NOT NULL DEFAULT '0',
`TargetTable` varchar(80) NULL,
PRIMARY KEY (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `integrationfieldmap` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`IntegrationID` int(11) NOT NULL DEFAULT '0',
`LocalFieldName` varchar(80) NULL,
`FieldExpression` varchar(255) NULL,
`IsKey` tinyint(1) NOT NULL DEFAULT '0',
`IsValue` tinyint(1) NOT NULL DEFAULT '0',
`RegularExpression` varchar(255) NULL,
`NumericalExpression` varchar(255) NULL,
`CodeunitName` varchar(255) NULL,
`CodeunitConfig` varchar(255) NULL,
`DefaultOnNull` varchar(255) NULL,
PRIMARY KEY (`ID`),
KEY `integrationfieldmap.IntegrationID` (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `integrationlog` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`IntegrationID` int(11) NULL,
`Runtime` datetime NULL,
`Succes` tinyint(1) NOT NULL DEFAULT '0',
`Message` text NULL,
PRIMARY KEY (`ID`),
KEY `integrationlog.IntegrationID` (`IntegrationID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `remotedatabase` (
`RemoteDatabaseID` int(11) NOT NULL AUTO_INCREMENT,
`DatabaseTitle` varchar(255) NULL,
`RemoteDatabaseDriverID` int(11) NOT NULL DEFAULT '1',
`DbHostname` varchar(255) NOT NULL DEFAULT '',
`DbDatabase` varchar(80) NULL,
`DbUsername` varchar(80) NULL,
`DbPassword` varchar(80) NULL,
PRIMARY KEY (`RemoteDatabaseID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `remotedatabasesynclog` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`SagID` int(11) NULL,
`RemoteDatabaseID` int(11) NULL,
`RemoteDatabaseName` varchar(255) NULL,
`RemoteSagID` int(11) NULL,
`RemoteSagSystemNavn` varchar(80) NULL,
`Timestamp` datetime NULL,
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `persistence` (
`PersistenceID` int(11) NOT NULL AUTO_INCREMENT,
`PersistenceTypeID` int(11) NOT NULL DEFAULT '0',
`PersistenceScopeID` int(11) NOT NULL DEFAULT '0',
`Description` varchar(255) NULL,
`SaveDate` datetime NULL,
`XmlContent` longtext NULL,
`OldReferenceID` int(11) NULL,
`IsBackup` tinyint(1) NOT NULL DEFAULT '0',
`RepositoryDescription` text NULL,
`IsQuickInstall` tinyint(1) NOT NULL DEFAULT '0',
`PackageUUID` varchar(36) NULL,
PRIMARY KEY (`PersistenceID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Modules

CREATE TABLE `message` (
`MessageID` int(11) NOT NULL AUTO_INCREMENT,
`MessageTypeID` int(11) NOT NULL DEFAULT '0',
`SagID` int(11) NOT NULL DEFAULT '0',
`Message` text NULL,
`Complete` tinyint(1) NOT NULL DEFAULT '0',
`CreatedBy` int(11) NOT NULL DEFAULT '0',
`CreatedAt` timestamp NOT NULL DEFAULT current_timestamp(),
PRIMARY KEY (`MessageID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `widgetview` (
`WidgetViewID` int(11) NOT NULL AUTO_INCREMENT,
`ViewName` varchar(255) NULL,
`ViewGlyph` varchar(255) NULL,
`CssClassWidgetView` varchar(256) NULL,
PRIMARY KEY (`WidgetViewID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `widget` (
`WidgetID` int(11) NOT NULL AUTO_INCREMENT,
`WidgetViewID` int(11) NOT NULL DEFAULT '1',
`WidgetTypeID` int(11) NOT NULL DEFAULT '0',
`WidgetLayoutID` int(11) NULL,
`GroupID` int(11) NULL,
`Title` varchar(255) NULL,
`Content` text NULL,
`Solution` varchar(256) NULL,
`SortOrder` int(11) NOT NULL DEFAULT '0',
`BoxHeight` tinyint(4) NOT NULL DEFAULT '0',
`BoxWidth` tinyint(4) NOT NULL DEFAULT '0',
`Position` int(11) NOT NULL DEFAULT '0',
`MaxLength` int(11) NOT NULL DEFAULT '0',
`ButtonGlyph` varchar(255) NULL,
`SplitGroup` varchar(255) NULL,
`SplitValue` varchar(255) NULL,
`SplitAggregate` varchar(255) NULL,
`CustomCSS` tinytext NULL,
`CacheAllow` tinyint(4) NOT NULL DEFAULT '1',
`CacheMaxAge` int(11) NOT NULL DEFAULT '0',
`Section` varchar(256) NOT NULL DEFAULT '',
`CssClassWidget` varchar(256) NULL,
PRIMARY KEY (`WidgetID`),
KEY `widget.WidgetViewID` (`WidgetViewID`),
CONSTRAINT `widget.WidgetViewID` FOREIGN KEY (`WidgetViewID`) REFERENCES `widgetview` (`WidgetViewID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `olap` (
`OlapID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`NameSystem` varchar(80) NULL,
`NameDisplay` varchar(255) NULL,
`Description` text NULL,
`CreateScriptSQL` text NULL,
`CubeSchemaXML` text NULL,
`CubeQueryMDX` text NULL,
`BuilderCodeunit` text NULL,
`IsActive` tinyint(4) NOT NULL DEFAULT '1',
`BuildInsertScriptSQL` text NULL,
`BuildDeleteScriptSQL` text NULL,
`BuildLastRuntime` datetime NULL,
`RequiredGroupID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`OlapID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `olapdate` (
`TimeID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`Date` date NULL,
`Year` int(11) NULL,
`Quarter` int(11) NULL,
`Month` int(11) NULL,
`Day` int(11) NULL,
`Week` int(11) NULL,
`WeekDay` int(11) NULL,
PRIMARY KEY (`TimeID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `lucenefilequeue` (
`UID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`application` varchar(255) NULL,
`tablename` varchar(255) NULL,
`FileID` int(10) UNSIGNED NOT NULL DEFAULT '0',
PRIMARY KEY (`UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `lucenedatastore` (
`UID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`scope` varchar(255) NULL,
`title` varchar(255) NULL,
`content` longtext NULL,
`language` varchar(255) NULL,
`ID` int(10) UNSIGNED NOT NULL DEFAULT '0',
`SagID` int(10) UNSIGNED NOT NULL DEFAULT '0',
`DataID` int(10) UNSIGNED NOT NULL DEFAULT '0',
`FieldID` int(10) UNSIGNED NULL,
`modifiedAt` datetime NULL,
`modifiedBy` int(11) NOT NULL DEFAULT '0',
`IsDeleted` tinyint(1) NOT NULL DEFAULT '0',
`IsProcessed` tinyint(4) NOT NULL DEFAULT '0',
PRIMARY KEY (`UID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `questiondomain` (
`DomainID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`Domain` varchar(255) NULL,
PRIMARY KEY (`DomainID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `questiontopic` (
`TopicID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`DomainID` int(10) UNSIGNED NOT NULL,
`Topic` varchar(255) NULL,
PRIMARY KEY (`TopicID`),
KEY `questiontopic.DomainID` (`DomainID`),
CONSTRAINT `questiontopic.DomainID` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `questionlevel` (
`LevelID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`DomainID` int(10) UNSIGNED NOT NULL,
`LevelValue` int(11) NOT NULL DEFAULT '1',
`LevelTitle` varchar(255) NULL,
PRIMARY KEY (`LevelID`),
KEY `questionlevel.DomainID` (`DomainID`),
CONSTRAINT `questionlevel.DomainID` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `question` (
`QuestionID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`DomainID` int(10) UNSIGNED NOT NULL,
`TopicID` int(10) UNSIGNED NOT NULL,
`LanguageID` int(10) UNSIGNED NOT NULL DEFAULT '1',
`Title` varchar(255) NULL,
`Description` text NULL,
`PictureUrl` text NULL,
`MinLevel` int(6) UNSIGNED NOT NULL DEFAULT '1',
`MaxLevel` int(6) UNSIGNED NOT NULL DEFAULT '1',
`IsActive` tinyint(1) NOT NULL DEFAULT '1',
`IsSpecial` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`QuestionID`),
KEY `question.TopicID` (`TopicID`),
KEY `question.DomainID` (`DomainID`),
CONSTRAINT `question.DomainID` FOREIGN KEY (`DomainID`) REFERENCES `questiondomain` (`DomainID`),
CONSTRAINT `question.TopicID` FOREIGN KEY (`TopicID`) REFERENCES `questiontopic` (`TopicID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `questionanswer` (
`AnswerID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`QuestionID` int(10) UNSIGNED NULL,
`Answer` varchar(255) NULL,
`SortOrder` smallint(6) NOT NULL DEFAULT '0',
`IsCorrect` tinyint(1) UNSIGNED NOT NULL DEFAULT '0',
`PointAward` decimal(10,0) NOT NULL DEFAULT '1',
PRIMARY KEY (`AnswerID`),
KEY `questionanswer.QuestionID` (`QuestionID`),
CONSTRAINT `questionanswer.QuestionID` FOREIGN KEY (`QuestionID`) REFERENCES `question` (`QuestionID`) ON DELETE CASCADE ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `questionresponse` (
`QuestionResponseID` int(10) UNSIGNED NOT NULL AUTO_INCREMENT,
`QuestionID` int(10) UNSIGNED NOT NULL,
`AnswerID` int(10) UNSIGNED NULL,
`SagID` int(10) UNSIGNED NOT NULL,
`FeltID` int(10) UNSIGNED NOT NULL,
`DataID` int(10) UNSIGNED NOT NULL,
`Points` decimal(10,2) NOT NULL DEFAULT '0.00',
`ModifiedAt` timestamp NULL ON UPDATE current_timestamp() DEFAULT current_timestamp(),
PRIMARY KEY (`QuestionResponseID`),
KEY `questionresponse.Lookup` (`SagID`,`FeltID`,`DataID`),
KEY `questionresponse.Answer` (`AnswerID`),
KEY `questionresponse.Question` (`QuestionID`),
CONSTRAINT `questionresponse.QuestionID` FOREIGN KEY (`QuestionID`) REFERENCES `question` (`QuestionID`) ON UPDATE CASCADE,
CONSTRAINT `questionresponse.AnswerID` FOREIGN KEY (`AnswerID`) REFERENCES `questionanswer` (`AnswerID`) ON UPDATE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rows the code needs and cannot make itself

-- systempolicy: PolicyHandler.savePolicies adds every other policy with its default from
-- form/Policy.java on first boot. DataType: 1 boolean, 2 int, 3 string.
-- Install mode (DbCreateNew) UPDATEs these three rows, so they must exist.
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('applicationName','LanlaRex',3,'applicationName');
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('applicationDisplayName','LanlaRex',3,'applicationDisplayName');
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('dbNameBase','tsbase',3,'dbNameBase');
-- Schema version = number of entries in DbChangeScripts.updates: this schema already has every
-- change, so the migrations must not run on it.
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('dbVersion','362',2,'dbVersion');
-- Install mode stores the admin password as plain text; the admin then hashes all passwords
-- with the service action encryptPasswords (the Java default is false).
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('securityPasswordCleartextAllowed','true',1,'securityPasswordCleartextAllowed');
-- Install mode switches the connection pool off and SQL logging on in memory (DbCreateNew) before
-- the first boot saves the missing policies from the in-memory values (savePolicies). These two
-- rows keep the Java defaults in the table, so later boots use the JNDI pool and log no SQL.
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('connectionPoolActive','true',1,'connectionPoolActive');
INSERT INTO `systempolicy` (`PolicyName`,`PolicyValue`,`DataType`,`DisplayName`) VALUES ('debugQuerySQL','false',1,'debugQuerySQL');

-- Groups: 1 is the administrators' exclusive group; 2 and 3 are the groups the migrations name.
INSERT INTO `usergroup` (`GroupID`,`Groupname`,`IsExclusive`,`LDAPNAME`) VALUES (1,'Administrators',1,'');
INSERT INTO `usergroup` (`GroupID`,`Groupname`,`IsExclusive`,`LDAPNAME`) VALUES (2,'External users',0,'');
INSERT INTO `usergroup` (`GroupID`,`Groupname`,`IsExclusive`,`LDAPNAME`) VALUES (3,'Internal users',0,'');

-- The administrator (UserID 1): install mode sets PASSWORD and EMAIL. An empty password cannot
-- log in until then.
INSERT INTO `user` (`UserID`,`USERNAME`,`PASSWORD`,`EMAIL`,`Name`,`LDAPNAME`,`IsActive`,`IsDeleted`,`IsAdministrator`,`IsUserEditor`,`IsDataHandler`,`IsSupport`,`ExclusiveGroup`,`LocalLanguage`,`LoginCountFailed`,`PasswordChange`,`PasswordStrong`,`PasswordIsNew`,`AcceptedTerms`) VALUES (1,'admin','','','Administrator','',1,0,1,1,1,1,1,0,0,NOW(),1,0,1);
INSERT INTO `usergroupmember` (`UserID`,`GroupID`,`CreatedBy`) VALUES (1,1,1);

-- Default objects with ID 1 (Policy.defaultLanguageID, defaultStyleID, defaultStylesheetID).
-- guilanguage and guistyle get their other columns and values from Language.java and Style.java
-- (the four page texts of language 1 are the texts of Language.java).
INSERT INTO `guilanguage` (`LanguageID`,`LocaleKommaSeperator`,`LocaleName`,`LocaleIcon`,`LanguageName`,`PageHeader`,`PageFooter`,`LoginHeader`,`LoginFooter`) VALUES (1,0,'en_UK','icons\\language\\gb.png','English','LanlaRex','','<h3>Login</h3>','');
INSERT INTO `guistyle` (`StyleID`,`StyleName`) VALUES (1,'Default');
INSERT INTO `guistylesheet` (`StylesheetID`,`StylesheetName`,`CSS`,`parentStylesheetID`) VALUES (1,'Default','',0);
INSERT INTO `guiwrapper` (`WrapperID`,`Name`,`Header`,`Footer`,`doHeader`) VALUES (1,'Default','','',1);

-- Template 1 (Policy.defaultTemplateID, TemplateFactory): the HTML form layout of every solution
-- without its own template. TemplateParser copies the {default_start}..{default_end} line for each
-- field to {defaultField}. SagID 0 belongs to no solution, so sync never replaces it.
SET FOREIGN_KEY_CHECKS=0;
INSERT INTO `formtemplate` (`TemplateID`,`SagID`,`FormatID`,`Name`,`TextContent`) VALUES (1,0,1,'Default','{header}\n{pageselector}\n<h3>{tablename}</h3>\n<table class=''tableForm''>\n{default_start}<tr><td class=''tableFormHeader''>{default_name}</td><td class=''tableFormValue''>{default_value}{default_help}</td></tr>{default_end}\n{defaultField}\n</table>\n{footer}\n');
SET FOREIGN_KEY_CHECKS=1;

-- form.SectionID defaults to 1.
INSERT INTO `section` (`SectionID`,`Section`,`SortOrder`) VALUES (1,'Undefined',999);

-- Master status types of builder/CreateStatusHandler (STATUS_CREATED .. STATUS_CANCELLED);
-- IsActive marks the open ones. StyleName is the CSS class of the status options.
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (1,'Created','statusCreated',1);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (2,'In progress','statusInProgress',1);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (3,'Complete','statusComplete',0);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (4,'Cancelled','statusCancelled',0);

-- Background jobs, as the migrations in DbChangeScripts register them (ServiceDaemon runs the
-- active ones).
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Flush mail queue','Sends emails i queue from via SMTP server','dk.p2e.blanket.services.ExecuteEmailQueue',1,5);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Cleanup mail queue','Delete old entrys in mailqueue. Age defined i Policy (default 1 year).','dk.p2e.blanket.services.CleanupEmailQueue',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Cleanup event log','Delete old events. Age defined i Policy (default 1 year).','dk.p2e.blanket.services.CleanupEvents',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('User deactivation','Disable users without recent activity. Age defined in Policy (3 months)','dk.p2e.blanket.services.UserDeactivateAccount',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Admin status email','Send status of recent activity to administors email','dk.p2e.blanket.services.AdminStatusEmail',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Website monitor','Monitor website URL for certain goodword - warn by SMS if failed','dk.p2e.blanket.services.WebsiteMonitor',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Olap fact builder','Build ongoing snapshots for OLAP analysis','dk.p2e.blanket.services.BuildOlapGeneric',0,1440);
INSERT INTO `service` (`ServiceID`,`JobName`,`JobHelp`,`ClassName`,`IsActive`,`IsSuspended`,`MinutesInterval`) VALUES (20,'License reporting','Send usage information to license server and administrator','dk.p2e.blanket.services.LicenseReporting',0,0,10080);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Satelite synchronize','Updates data model and records based on status','dk.p2e.blanket.services.SateliteSynchronize',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Ressource warnings','Send emails to admin if memory or disk runs low','dk.p2e.blanket.services.WatchRessources',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Attachment fetcher','Pick up files stored in emails on a certain IMAP account','dk.p2e.blanket.services.email.EmailHandlerThread',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Send ticket to admin','Forward all unsolved support requests last 24 hours','dk.p2e.blanket.services.AdminTicketEmail',1,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Custom codeunit','Run custom codunit defined in policy','dk.p2e.blanket.services.RunCustomCodeunit',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`IsSuspended`,`MinutesInterval`) VALUES ('Data index builder','Transfer uncommitted data to search engine','dk.lanlarex.lucene.index.ServiceIndexDataStore',0,0,15);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`IsSuspended`,`MinutesInterval`) VALUES ('File index builder','Process files in queue','dk.lanlarex.lucene.index.ServiceIndexFileQueue',0,0,15);

-- OLAP (the migrations' rows): the three fact tables of the analyser with their create scripts,
-- cubes, sample queries and builder services (OlapBuilderMeta creates the tables and writes the
-- cube definitions; services/BuildOlapActivity, BuildOlapFlowsteps and BuildOlapFlowtotal fill
-- them), the JPivot query header and the shared dimensions, and the group that may use the cubes.
INSERT INTO `olap` (`OlapID`,`NameSystem`,`NameDisplay`,`Description`,`CreateScriptSQL`,`CubeSchemaXML`,`CubeQueryMDX`,`BuilderCodeunit`,`IsActive`) VALUES (1, 'sharemonitoractivity', 'Activity', 'Analyser: Activity history', 'CREATE TABLE `sharemonitoractivity` (\r\n  `ID` bigint(20) NOT NULL AUTO_INCREMENT,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `StatusID` int(11) unsigned DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `StatusMasterID` int(11) unsigned DEFAULT NULL,\r\n  `Lost` int(11) DEFAULT NULL,\r\n  `Gained` int(11) DEFAULT NULL,\r\n  `TotalNumber` int(11) DEFAULT NULL,\r\n  `AvgDaysSinceUpdate` decimal(10,2) DEFAULT NULL,\r\n  `AvgLifetimeBeforeUpdate` decimal(10,2) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`),\r\n  KEY `sharemonitoractivity.SagID` (`SagID`),\r\n  CONSTRAINT `sharemonitoractivity_ibfk_2` FOREIGN KEY (`SagID`) REFERENCES `form` (`SagID`) ON DELETE CASCADE ON UPDATE CASCADE\r\n) ENGINE=InnoDB AUTO_INCREMENT=1460 DEFAULT CHARSET=latin1;', '<Cube name="Activity">\r\n   <Table name="sharemonitoractivity"/>\r\n\r\n   <DimensionUsage name="Period" source="Period" foreignKey="TimeID"/>\r\n   <DimensionUsage name="Workflow" source="Workflow" foreignKey="StatusID"/>\r\n\r\n   <Measure name="Items" column="TotalNumber" aggregator="avg" formatString="Standard"/>   \r\n   <Measure name="Age update" column="AvgDaysSinceUpdate" aggregator="avg"  formatString="#,###.00"/>\r\n   <Measure name="Age lifetime" column="AvgLifetimeBeforeUpdate" aggregator="avg" formatString="#,###.00"/>   \r\n</Cube> ', 'select\r\n  NON EMPTY {[Measures].[Items], [Measures].[Age update], [Measures].[Age lifetime]} on columns,\r\n NON EMPTY {([Workflow], [Period])} ON rows\r\nfrom Activity', 'dk.p2e.blanket.services.BuildOlapActivity', 1);
INSERT INTO `olap` (`OlapID`,`NameSystem`,`NameDisplay`,`Description`,`CreateScriptSQL`,`CubeSchemaXML`,`CubeQueryMDX`,`BuilderCodeunit`,`IsActive`) VALUES (2, 'sharemonitorflowsteps', 'Flowsteps', 'Analyser: Flowtime history', 'CREATE TABLE `sharemonitorflowsteps` (\r\n  `ID` bigint(20) unsigned NOT NULL AUTO_INCREMENT,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `StatusID` int(11) unsigned DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `CountAll` int(11) DEFAULT NULL,\r\n  `BelowGoal` int(11) DEFAULT NULL,\r\n  `AboveTolerance` int(11) DEFAULT NULL,\r\n  `SumWaiting` int(11) DEFAULT NULL,\r\n  `MaxWaiting` int(11) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`)\r\n) ENGINE=InnoDB AUTO_INCREMENT=164 DEFAULT CHARSET=latin1;', '<Cube name="Flowsteps">\r\n   <Table name="sharemonitorflowsteps"/>\r\n\r\n   <DimensionUsage name="Period" source="Period" foreignKey="TimeID"/>   \r\n   <DimensionUsage name="Workflow" source="Workflow" foreignKey="StatusID"/>\r\n\r\n   <Measure name="CountAll" column="CountAll" aggregator="sum" formatString="#,###"/>\r\n   <Measure name="BelowGoal" column="BelowGoal" aggregator="sum" formatString="#,###"/>      \r\n   <Measure name="AboveTolerance" column="AboveTolerance" aggregator="sum" formatString="#,###"/>   \r\n   <Measure name="SumWaiting" column="SumWaiting" aggregator="sum"  formatString="#,###.00"/>\r\n   <Measure name="MaxWaiting" column="MaxWaiting" aggregator="sum" formatString="#,###.00"/>   \r\n</Cube>', 'WITH \r\nMEMBER [Measures].[AvgWaiting] AS \'[Measures].[SumWaiting]/[Measures].[CountAll]\', FORMAT_STRING = \'#,###\'\r\nMEMBER [Measures].[AboveGoal] AS \'[Measures].[CountAll]-[Measures].[BelowGoal]-[Measures].[AboveTolerance]\', FORMAT_STRING = \'#,###\'\r\nselect\r\n  NON EMPTY {[Measures].[CountAll], [Measures].[BelowGoal], [Measures].[AboveGoal], [Measures].[AboveTolerance], [Measures].[AvgWaiting]} on columns,\r\n NON EMPTY {([Workflow], [Period])} ON rows\r\nfrom Flowsteps', 'dk.p2e.blanket.services.BuildOlapFlowsteps', 1);
INSERT INTO `olap` (`OlapID`,`NameSystem`,`NameDisplay`,`Description`,`CreateScriptSQL`,`CubeSchemaXML`,`CubeQueryMDX`,`BuilderCodeunit`,`IsActive`) VALUES (3, 'sharemonitorflowtotal', 'Flowtotal', 'Analyser: Flowtime history', 'CREATE TABLE `sharemonitorflowtotal` (\r\n  `ID` bigint(20) unsigned NOT NULL AUTO_INCREMENT,\r\n  `SagID` int(11) unsigned DEFAULT NULL,\r\n  `MeasureDate` date DEFAULT NULL,\r\n  `TimeID` int(11) unsigned DEFAULT NULL,\r\n  `CountAll` int(11) DEFAULT NULL,\r\n  `BelowGoal` int(11) DEFAULT NULL,\r\n  `AboveTolerance` int(11) DEFAULT NULL,\r\n  `SumWaiting` int(11) DEFAULT NULL,\r\n  `MaxWaiting` int(11) DEFAULT NULL,\r\n  PRIMARY KEY (`ID`)\r\n) ENGINE=InnoDB AUTO_INCREMENT=43 DEFAULT CHARSET=latin1;', '<Cube name="Flowtotal">\r\n   <Table name="sharemonitorflowtotal"/>\r\n\r\n   <DimensionUsage name="Period" source="Period" foreignKey="TimeID"/>   \r\n   <DimensionUsage name="Solution" source="Solution" foreignKey="SagID"/>\r\n\r\n   <Measure name="CountAll" column="CountAll" aggregator="sum" formatString="#,###"/>\r\n   <Measure name="BelowGoal" column="BelowGoal" aggregator="sum" formatString="#,###"/>      \r\n   <Measure name="AboveTolerance" column="AboveTolerance" aggregator="sum" formatString="#,###"/>   \r\n   <Measure name="SumWaiting" column="SumWaiting" aggregator="sum"  formatString="#,###.00"/>\r\n   <Measure name="MaxWaiting" column="MaxWaiting" aggregator="sum" formatString="#,###.00"/>   \r\n</Cube>', 'WITH \r\nMEMBER [Measures].[AvgWaiting] AS \'[Measures].[SumWaiting]/[Measures].[CountAll]\', FORMAT_STRING = \'#,###\'\r\nMEMBER [Measures].[AboveGoal] AS \'[Measures].[CountAll]-[Measures].[BelowGoal]-[Measures].[AboveTolerance]\', FORMAT_STRING = \'#,###\'\r\nselect\r\n NON EMPTY {[Measures].[CountAll], [Measures].[BelowGoal], [Measures].[AboveGoal], [Measures].[AboveTolerance], [Measures].[AvgWaiting]} on columns,\r\n NON EMPTY {([Solution], [Period])} ON rows\r\nfrom Flowtotal', 'dk.p2e.blanket.services.BuildOlapFlowtotal', 1);
INSERT INTO `systemconfig` (`ID`,`Name`,`Value`) VALUES (30, 'Olap.QueryHeader', '<%@ page session="true" contentType="text/html; charset=ISO-8859-1" %>\r\n<%@ taglib uri="http://www.tonbeller.com/jpivot" prefix="jp" %>\r\n<%@ taglib prefix="c" uri="http://java.sun.com/jstl/core" %>\r\n\r\n<% mondrian.rolap.cache.CachePool.instance().flush(); %>');
INSERT INTO `systemconfig` (`ID`,`Name`,`Value`) VALUES (31, 'Olap.SharedDimensions', '<!-- Shared dimensions -->\r\n\r\n<Dimension name="Solution">\r\n\t<Hierarchy hasAll="true" primaryKey="SagID">\r\n\t\t<Table name="form"/>\r\n\t\t<Level name="Workflow" column="SagNavn" uniqueMembers="true"/>\r\n\t</Hierarchy>\r\n</Dimension>\r\n\r\n<Dimension name="Workflow">\r\n\t<Hierarchy hasAll="true" primaryKey="StatusID" primaryKeyTable="formstatus">\r\n\t\t<Join leftKey="SagID" rightKey="SagID">\r\n\t\t\t<Table name="formstatus"/>\r\n\t\t\t<Table name="form"/>\r\n\t\t</Join>      \r\n\t\t<Level name="SagNavn" table="form" column="SagNavn" uniqueMembers="false"/>\r\n\t\t<Level name="Status" table="formstatus" column="Status" uniqueMembers="false"/>\r\n\t</Hierarchy>\r\n</Dimension>\r\n\r\n<Dimension name="Period" type="TimeDimension">\r\n\t<Hierarchy hasAll="true" primaryKey="TimeID">\r\n\t\t<Table name="olapdate"/>\r\n\t\t<Level name="Year" column="Year" type="Numeric" uniqueMembers="true" levelType="TimeYears"/>\r\n\t\t<Level name="Month" column="Month" uniqueMembers="false" type="Numeric" levelType="TimeMonths"/>\r\n\t\t<Level name="Day" column="Day" uniqueMembers="false" type="Numeric" levelType="TimeDays"/>          \r\n\t</Hierarchy>\r\n</Dimension>\r\n');
INSERT INTO `usergroup` (`Groupname`) VALUES ('DefaultOlapUser');
UPDATE `olap` SET `RequiredGroupID` = (SELECT `GroupID` FROM `usergroup` WHERE `Groupname`='DefaultOlapUser') WHERE `RequiredGroupID`=0;
-- The service classes that no migration registers, inactive until an administrator turns them on.
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Timed status actions','Run the timed actions of the status flows','dk.p2e.blanket.services.ExecuteStatusActions',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Send user notifications','Mail each user the notifications due by the user''s frequency','dk.p2e.blanket.services.SendUserNotifications',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Import emails','Attach the mails of the POP3 mailbox to the records they are addressed to','dk.p2e.blanket.services.ImportEmails',0,15);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Cleanup logging data','Consolidate and age out the access logs. Defined in Policy','dk.p2e.blanket.services.CleanupLoggingData',0,1440);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Satelite synchronize data','Updates the records of the satelite based on status','dk.p2e.blanket.services.SateliteSynchronizeData',0,60);
INSERT INTO `service` (`JobName`,`JobHelp`,`ClassName`,`IsActive`,`MinutesInterval`) VALUES ('Cleanup sensitive data','Count the records that the solutions'' cleanup policies select','dk.p2e.blanket.services.CleanupSensitiveData',0,1440);
