-- Test schema: only the form* and share* tables (every other table of test is a view of live,
-- made by DbViewHandler). Same DDL and column order as in ts_live_create.sql, copied from it,
-- because SynchronizeForm copies rows with INSERT INTO test.t SELECT * FROM live.t.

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

CREATE TABLE `shareactionlog` (
`DataID` int(11) NULL,
`StatusActionID` int(11) NULL,
KEY `shareactionlog.StatusActionID` (`StatusActionID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Rows the code needs in test too (StatusHandler joins formstatus with sharestatusmaster).
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (1,'Created','statusCreated',1);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (2,'In progress','statusInProgress',1);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (3,'Complete','statusComplete',0);
INSERT INTO `sharestatusmaster` (`StatusMasterID`,`StatusMaster`,`StyleName`,`IsActive`) VALUES (4,'Cancelled','statusCancelled',0);

-- Template 1 (Policy.defaultTemplateID, TemplateFactory): the HTML form layout of every solution
-- without its own template. TemplateParser copies the {default_start}..{default_end} line for each
-- field to {defaultField}. SagID 0 belongs to no solution, so sync never replaces it.
SET FOREIGN_KEY_CHECKS=0;
INSERT INTO `formtemplate` (`TemplateID`,`SagID`,`FormatID`,`Name`,`TextContent`) VALUES (1,0,1,'Default','{header}\n{pageselector}\n<h3>{tablename}</h3>\n<table class=''tableForm''>\n{default_start}<tr><td class=''tableFormHeader''>{default_name}</td><td class=''tableFormValue''>{default_value}{default_help}</td></tr>{default_end}\n{defaultField}\n</table>\n{footer}\n');
SET FOREIGN_KEY_CHECKS=1;
