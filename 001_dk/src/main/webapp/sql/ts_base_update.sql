-- Metadata refresh, run on the base schema by ScriptInterface.updateMetadata when base.version is
-- below the build number (DbChangeHandler then inserts the version row). Generated from
-- ts_base_restore.sql, so both carry the same tables and rows: without its header comment,
--   sed -e 's/^CREATE TABLE `/CREATE TABLE IF NOT EXISTS `/' -e 's/^INSERT INTO `/REPLACE INTO `/'
-- Regenerate it whenever ts_base_restore.sql changes.
-- Field types (Factory.loadConfigurations: Package + "." + ClassName, joined on PackageID)

CREATE TABLE IF NOT EXISTS `systemdatatypepackage` (
`PackageID` int(11) NOT NULL,
`Package` varchar(255) NOT NULL DEFAULT '',
`TypePrefix` varchar(80) NOT NULL DEFAULT '',
`SortOrder` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`PackageID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SqlDataType: the column DDL DbStructure.getFieldDefinition adds for the type (NULL: the type
-- stores no column of its own). InitialStateID 2: new field, not yet synchronized.
-- StatisticTestType: 1 grouping variable (chi2), 2 numeric variable (Student/ANOVA).
-- Builder*: used by builder/FieldMatcher to guess the type of imported values (test order > 0).
CREATE TABLE IF NOT EXISTS `systemdatatype` (
`FeltTypeID` int(11) NOT NULL,
`FeltType` varchar(255) NOT NULL DEFAULT '',
`PackageID` int(11) NOT NULL DEFAULT '1',
`ClassName` varchar(255) NOT NULL DEFAULT '',
`SqlDataType` varchar(255) DEFAULT NULL,
`InitialStateID` int(11) NOT NULL DEFAULT '2',
`IsSelectable` tinyint(1) NOT NULL DEFAULT '0',
`IsGroupable` tinyint(1) NOT NULL DEFAULT '0',
`StatisticTestType` int(11) NOT NULL DEFAULT '0',
`BuilderMatchExpression` varchar(255) DEFAULT NULL,
`BuilderTestOrder` int(11) NOT NULL DEFAULT '0',
`BuilderCompabilityFieldTypeID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`FeltTypeID`),
KEY `systemdatatype.PackageID` (`PackageID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Template formats (TemplateFactory, FileTemplateFactory, objects/Template, Command.setResponseType)

CREATE TABLE IF NOT EXISTS `systemformat` (
`FormatID` int(11) NOT NULL,
`FileExtension` varchar(20) NOT NULL DEFAULT '',
`MimeType` varchar(255) DEFAULT NULL,
`AllowFakeMime` tinyint(1) NOT NULL DEFAULT '0',
PRIMARY KEY (`FormatID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Templates of the per-solution tables (DbStructure) and the OLAP fact queries (services/BuildOlap*)

CREATE TABLE IF NOT EXISTS `systemnamedquerys` (
`Name` varchar(80) NOT NULL,
`SqlScript` text,
`IndexList` varchar(255) DEFAULT NULL,
PRIMARY KEY (`Name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Run chart period views (objects/IndicatorView, view/ViewRunchart)

CREATE TABLE IF NOT EXISTS `systemindicatorview` (
`ID` int(11) NOT NULL,
`Title` varchar(255) NOT NULL DEFAULT '',
`QuerySelect` text,
`QueryGroupBy` text,
`PeriodLength` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- F critical values (statistics/AnovaTestValueF). No rows: nothing but that class's own main()
-- reads the table.
CREATE TABLE IF NOT EXISTS `statisticsftest` (
`df1` int(11) NOT NULL,
`df2` int(11) NOT NULL,
`alpha` decimal(6,4) NOT NULL,
`F` decimal(12,4) DEFAULT NULL,
PRIMARY KEY (`df1`,`df2`,`alpha`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Config value lists (basic/FieldNumberIntegerGlyph.generateSampleTable). No rows: nothing but that
-- class's own main() reads the table.
CREATE TABLE IF NOT EXISTS `systemconfigvalue` (
`ID` int(11) NOT NULL AUTO_INCREMENT,
`ConfigGroupID` int(11) NOT NULL DEFAULT '0',
`ConfigName` varchar(255) DEFAULT NULL,
`ConfigValue` varchar(255) DEFAULT NULL,
`SortOrder` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`),
KEY `systemconfigvalue.ConfigGroupID` (`ConfigGroupID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Integration readers (ServiceDaemon: integration JOIN integrationtype, ServiceID = 1000*type + id).
-- No IsActive/LastRuntime/MinutesInterval here: the daemon's query names them unqualified.
CREATE TABLE IF NOT EXISTS `integrationtype` (
`IntegrationTypeID` int(11) NOT NULL,
`ClassName` varchar(255) NOT NULL DEFAULT '',
PRIMARY KEY (`IntegrationTypeID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Persistence (builder/persist/Persist, quick/QuickInstaller, appstore/TsarSession)

CREATE TABLE IF NOT EXISTS `persistencetype` (
`PersistenceTypeID` int(11) NOT NULL,
`TypeName` varchar(80) NOT NULL DEFAULT '',
PRIMARY KEY (`PersistenceTypeID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `persistencescope` (
`PersistenceScopeID` int(11) NOT NULL,
`PersistenceScope` varchar(80) NOT NULL DEFAULT '',
PRIMARY KEY (`PersistenceScopeID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Reference data of the lookup fields (form/fields/ajax: key, name and the autocomplete's subtype
-- SubsetID; FieldLookupStaticCurrency). No rows: the data sets are loaded by the administrator.
CREATE TABLE IF NOT EXISTS `staticdatacountry` (
`ID` int(11) NOT NULL,
`Country` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticdatapostalcode` (
`PostalCode` varchar(20) NOT NULL,
`CityName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`PostalCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticdatanace` (
`NACE` varchar(20) NOT NULL,
`CategoryName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`NACE`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticdataunspsc` (
`UNSPSC` varchar(20) NOT NULL,
`CategoryName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`UNSPSC`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticicddiagnose` (
`DiagnoseCode` varchar(20) NOT NULL,
`DiagnoseName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`DiagnoseCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksatc` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksbehandling` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksdiagnose` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksoperation` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticskssygehusafdeling` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksulykke` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticsksundersoegelse` (
`SksCode` varchar(20) NOT NULL,
`SksName` varchar(255) NOT NULL DEFAULT '',
`SubsetID` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`SksCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `staticdatacurrencycode` (
`CurrencyCode` varchar(3) NOT NULL,
PRIMARY KEY (`CurrencyCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Metadata version (ScriptInterface.getMetadataVersion, DbChangeHandler)

CREATE TABLE IF NOT EXISTS `version` (
`VersionMetadata` int(11) unsigned NOT NULL,
`VersionDatabase` int(11) unsigned NOT NULL DEFAULT '0',
`Date` date DEFAULT NULL,
PRIMARY KEY (`VersionMetadata`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Rows

REPLACE INTO `systemdatatypepackage` (`PackageID`,`Package`,`TypePrefix`,`SortOrder`) VALUES
(1,'dk.p2e.blanket.form.fields.basic','Basic',1),
(2,'dk.p2e.blanket.form.fields.lookup','Lookup',2),
(3,'dk.p2e.blanket.form.fields.files','Files',3),
(4,'dk.p2e.blanket.form.fields.table','Table',4),
(5,'dk.p2e.blanket.form.fields.relation','Relation',5),
(6,'dk.p2e.blanket.form.fields.special','Special',6),
(7,'dk.p2e.blanket.form.fields.system','System',7),
(8,'dk.p2e.blanket.form.fields.extension','Extension',8),
(9,'dk.p2e.blanket.form.fields.deprecated','Deprecated',9),
(10,'dk.p2e.blanket.form.fields.button','Button',10),
(11,'dk.p2e.blanket.form.fields.ajax','Ajax',11),
(12,'dk.p2e.blanket.form.fields.medico','Medico',12),
(13,'dk.p2e.blanket.form.fields.visual','Visual',13),
(14,'dk.p2e.blanket.form.fields.token','Token',14),
(15,'dk.p2e.blanket.form.fields.question','Question',15),
(16,'dk.p2e.blanket.development','Development',16);

-- Ids: Factory.FIELDTYPE_*, olap/generate/BuildSchemaCube, StatisticsGroup, CreateFieldHandler,
-- RelationBuilder, Security, DbChangeScripts, UpgradeCodeCategoryRelation, MultiLocationHeatmapView,
-- ServiceOlapWillisRental. Classes: the constant names, the casts at the callers
-- (161, 131, 34, 1004, 2067, 2068), InterfaceRecordReference (201, 561, 571) and the classes' own
-- configuration (84/85 and 86-88 from the rating conversion in DbChangeScripts); 50-59 the file
-- fields (Security; 50, 51, 53 the files WebDAV serves), 73 the third formfieldlookup list beside 61
-- and 71, 81 the summed points (BuildSchemaCube), 710-760 the buttons whose Configuration3 is a user
-- group (FieldButtonAction). The code names no id for the others: they take free ids beside their
-- siblings, clear of the ids it names for no class here (14, 70, 83, 202, 611, 2053). No row: the bases
-- FieldNumber, FieldLookupAjax, FieldAjaxSks and FieldCalc, the deprecated FieldAgeLifetime and
-- FieldAgeModified (their ids 85 and 84 now name others), CacheFieldItem and FieldSystemCaptchaCheck.
REPLACE INTO `systemdatatype` (`FeltTypeID`,`FeltType`,`PackageID`,`ClassName`,`SqlDataType`,`IsSelectable`,`IsGroupable`,`StatisticTestType`,`BuilderMatchExpression`,`BuilderTestOrder`,`BuilderCompabilityFieldTypeID`) VALUES
(10,'Integer',1,'FieldNumberInteger','int(11)',1,0,2,'-?(0|[1-9][0-9]{0,8})',20,11),
(11,'Decimal',1,'FieldNumberDecimal','decimal(20,6)',1,0,2,'-?(0|[1-9][0-9]{0,13})([.][0-9]{1,6})?',30,0),
(12,'Percent',1,'FieldNumberDecimalPercent','decimal(20,6)',1,0,2,NULL,0,0),
(13,'Yes/No',1,'FieldNumberBoolean','tinyint(1)',1,1,1,'[01]',10,10),
(15,'Currency',1,'FieldNumberDecimalCurrency','decimal(20,6)',1,0,2,NULL,0,0),
(16,'Glyph scale',1,'FieldNumberIntegerGlyph','int(11)',1,1,1,NULL,0,0),
(17,'Response scale',1,'FieldNumberIntegerResponse','bigint(20)',1,1,1,NULL,0,0),
(18,'Custom list',1,'FieldNumberIntegerEnumeration','bigint(20)',1,1,1,NULL,0,0),
(19,'Serial number',1,'FieldSerial','int(11)',1,1,0,NULL,0,0),
(20,'Date',1,'FieldTimeDate','date',1,1,0,'[0-9]{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12][0-9]|3[01])',40,22),
(21,'Time',1,'FieldTimeTime','time',1,1,0,NULL,0,0),
(22,'Date and time',1,'FieldTimeDatetime','datetime',1,1,0,'[0-9]{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12][0-9]|3[01])([ T]([01]?[0-9]|2[0-3]):[0-5][0-9](:[0-5][0-9]([.][0-9]{1,6})?)?)?',50,0),
(24,'Month',1,'FieldTimePartMonth','int(11)',1,0,0,NULL,0,0),
(25,'Year',1,'FieldTimePartYear','int(11)',1,0,0,NULL,0,0),
(30,'Text',1,'FieldText','varchar(255)',1,0,0,'(?s).{0,255}',90,31),
(31,'Text area',1,'FieldTextMemo','text',1,0,0,'(?s).*',100,0),
(32,'HTML text',1,'FieldTextMemoEditor','mediumtext',1,0,0,NULL,0,0),
(33,'Hierarchy list',1,'FieldTextHieraki','varchar(255)',1,0,0,NULL,0,0),
(34,'Email',1,'FieldTextEmail','varchar(80)',1,0,0,'(?=.{3,80}$)[a-z0-9._%+-]+@[a-z0-9-]+([.][a-z0-9-]+)*[.][a-z]{2,}',60,0),
(35,'Web address',1,'FieldTextURL','varchar(255)',1,0,0,'(?=.{4,255}$)(https?://|www[.])[^ ]+',70,0),
(36,'CPR number',1,'FieldTextCPR','varchar(12)',1,0,0,NULL,0,0),
(37,'CVR number',1,'FieldTextCVR','varchar(10)',1,0,0,NULL,0,0),
(38,'Text with suggestions',1,'FieldTextSuggest','varchar(80)',1,0,0,NULL,0,0),
(39,'Unique identity',1,'FieldUniqueIdentity','varchar(80)',1,0,0,NULL,0,0),
(40,'Phone',1,'FieldTextPhone','varchar(80)',1,0,0,'(?=.{6,80}$)[+]?[0-9]([0-9 ()/-]*[0-9])?',80,0),
(41,'Static content',1,'FieldContentStatic',NULL,1,0,0,NULL,0,0),
(42,'Message',1,'FieldContentMessage',NULL,1,0,0,NULL,0,0),
(43,'Script',1,'FieldContentScript',NULL,1,0,0,NULL,0,0),
(44,'Function',1,'FieldContentFunction',NULL,1,0,0,NULL,0,0),
(45,'Content button',1,'FieldContentButton',NULL,1,0,0,NULL,0,0),
(50,'Files',3,'FieldFiles','int(11)',1,1,0,NULL,0,0),
(51,'Pictures',3,'FieldFilesPictures','int(11)',1,1,0,NULL,0,0),
(52,'Shared folder',3,'FieldFilesShared',NULL,1,0,0,NULL,0,0),
(53,'Document assembly files',3,'FieldFilesAssembler','int(11)',1,1,0,NULL,0,0),
(54,'Generated files',3,'FieldFilesGenerate','int(11)',1,1,0,NULL,0,0),
(55,'Pictures with comments',3,'FieldFilesPicturesMV','int(11)',1,1,0,NULL,0,0),
(56,'FTP shared folder',3,'FieldFilesSharedFtp',NULL,1,0,0,NULL,0,0),
(60,'Shared lookup list',2,'FieldLookupListShare','int(11)',1,1,1,NULL,0,0),
(61,'Lookup list',2,'FieldLookupListLocal','int(11)',1,1,1,NULL,0,0),
(62,'Categories',6,'FieldMultiSelect','int(11)',1,0,1,NULL,0,0),
(63,'User',2,'FieldLookupUser','int(11)',1,1,1,NULL,0,0),
(64,'Lookup list copy',2,'FieldLookupListLocalReplika','int(11)',1,1,0,NULL,0,0),
(65,'Cached lookup list copy',2,'FieldLookupListCACHEDReplika','int(11)',1,1,0,NULL,0,0),
(66,'User group',2,'FieldLookupGroup','int(11)',1,1,0,NULL,0,0),
(67,'Currency code',2,'FieldLookupStaticCurrency','varchar(80)',1,1,0,NULL,0,0),
(68,'Category',2,'FieldCategory','int(11)',1,1,0,NULL,0,0),
(69,'Variant',2,'FieldVariant','int(11)',1,1,0,NULL,0,0),
(71,'Dependent lookup list',2,'FieldLookupListLocalNested','int(11)',1,1,1,NULL,0,0),
(73,'Cached lookup list',2,'FieldLookupListCACHED','int(11)',1,1,0,NULL,0,0),
(74,'Remote key',2,'FieldRemoteKey','varchar(255)',1,1,0,NULL,0,0),
(75,'Remote key list',2,'FieldRemoteKeyLookup','varchar(255)',1,1,0,NULL,0,0),
(76,'Subselect',2,'FieldSubselect',NULL,1,0,0,NULL,0,0),
(79,'Looked-up number',6,'FieldCalcLookup','decimal(20,6)',1,0,2,NULL,0,0),
(80,'Formula',6,'FieldCalcFormula','decimal(20,6)',1,0,2,NULL,0,0),
(81,'Quiz',15,'FormFieldQuizRandomList','double',1,1,2,NULL,0,0),
(82,'Concatenation',6,'FieldCalcConcatenate','varchar(255)',1,0,0,NULL,0,0),
(84,'Age',6,'FieldCalcAge',NULL,1,0,0,NULL,0,0),
(85,'Time measure',6,'FieldCalcMeasure',NULL,1,0,0,NULL,0,0),
(86,'Waiting time',9,'FieldMeasureWaiting',NULL,0,0,0,NULL,0,0),
(87,'Active time',9,'FieldMeasureActive',NULL,0,0,0,NULL,0,0),
(88,'Extra time',9,'FieldMeasureExtra',NULL,0,0,0,NULL,0,0),
(89,'Age between dates',6,'FieldCalcAgeDate',NULL,1,0,0,NULL,0,0),
(95,'Geo location',6,'FieldGeoLocation','double',1,1,0,NULL,0,0),
(96,'Geocoded address',6,'FieldGeoAddressCoding','varchar(255)',1,0,0,NULL,0,0),
(100,'Table',4,'FieldTable',NULL,1,0,0,NULL,0,0),
(101,'Table line key',4,'FieldTablePrimaryKey','int(11)',0,0,0,NULL,0,0),
(102,'Table line order',4,'FieldTableSortorder','int(11)',0,0,0,NULL,0,0),
(103,'Line history',4,'FieldTableInfo',NULL,0,0,0,NULL,0,0),
(110,'Tasks',4,'FieldTask','int(11)',1,1,0,NULL,0,0),
(111,'Task status',4,'FieldTaskStatus','int(11)',0,0,0,NULL,0,0),
(112,'Task key',4,'FieldTaskPrimaryKey','int(11)',0,0,0,NULL,0,0),
(120,'File name',4,'FieldFileName','varchar(255)',0,0,0,NULL,0,0),
(121,'File type',4,'FieldFileType','varchar(255)',0,0,0,NULL,0,0),
(122,'File size',4,'FieldFileSize','bigint(20)',0,0,0,NULL,0,0),
(130,'Contacts',4,'FieldContact','int(11)',1,1,0,NULL,0,0),
(131,'Contact key',4,'FieldContactPrimaryKey','int(11)',0,0,0,NULL,0,0),
(140,'Comments',6,'FieldComplexComment','text',1,0,0,NULL,0,0),
(141,'Latest comment',6,'FieldComplexCommentOne','text',1,1,0,NULL,0,0),
(142,'Vote',6,'FieldComplexVote','varchar(255)',1,1,0,NULL,0,0),
(143,'Signature',6,'FieldSignature','tinyint(1)',1,1,1,NULL,0,0),
(144,'Server script',6,'FieldJavaScripting',NULL,1,0,0,NULL,0,0),
(145,'SQL data',6,'FieldSqlData',NULL,1,0,0,NULL,0,0),
(146,'XML data',6,'FieldXmlData','mediumtext',1,0,0,NULL,0,0),
(147,'Token',6,'FieldTokenShow',NULL,1,0,0,NULL,0,0),
(148,'Sibling delta',6,'FieldSiblingDelta','decimal(20,6)',1,1,2,NULL,0,0),
(150,'File references',3,'FieldFilesReferenceListBuilder',NULL,1,0,0,NULL,0,0),
(151,'Document structure',3,'FieldFilesStructureAssembler',NULL,1,0,0,NULL,0,0),
(152,'Replicated files',3,'FieldReplicateFiles',NULL,1,0,0,NULL,0,0),
(153,'File lookup',3,'FieldLookupFileAssembler','int(11)',0,1,0,NULL,0,0),
(154,'Record lookup with documents',3,'FieldLookupRecordAssembler','int(11)',1,1,0,NULL,0,0),
(160,'Mails',4,'FieldMail','datetime',1,0,0,NULL,0,0),
(161,'Mail key',4,'FieldMailPrimaryKey','int(11)',0,0,0,NULL,0,0),
(162,'Mail attachments',4,'FieldMailAttatchments','text',0,0,0,NULL,0,0),
(200,'Child list',5,'FieldSubformList',NULL,1,0,0,NULL,0,0),
(201,'Parent record',5,'FieldSubformMaster','int(11)',1,1,0,NULL,0,0),
(203,'Child list with chosen fields',5,'FieldSubformListFieldSelection',NULL,1,0,0,NULL,0,0),
(204,'Child list by status',5,'FieldSubformListStatus',NULL,1,0,0,NULL,0,0),
(205,'Variant child list',5,'FieldSubformListVariant',NULL,1,0,0,NULL,0,0),
(206,'Child solution',5,'FieldSubformVariant','varchar(80)',1,1,0,NULL,0,0),
(207,'Parent record value',5,'FieldSubformMasterValue',NULL,1,0,0,NULL,0,0),
(208,'Referencing records',5,'FieldGenericSubform','varchar(255)',1,1,0,NULL,0,0),
(209,'Many-to-many',5,'FieldManyToMany',NULL,1,0,0,NULL,0,0),
(210,'Child lines sum',5,'FieldSubformLinesSum',NULL,1,0,0,NULL,0,0),
(211,'Child lines count',5,'FieldSubformLinesCount',NULL,1,0,0,NULL,0,0),
(212,'Child lines distinct count',5,'FieldSubformLinesDistinct',NULL,1,0,0,NULL,0,0),
(213,'Child lines minimum',5,'FieldSubformLinesMin',NULL,1,0,0,NULL,0,0),
(214,'Child lines maximum',5,'FieldSubformLinesMax',NULL,1,0,0,NULL,0,0),
(222,'Shared child list',5,'FieldSharedSubform',NULL,1,0,0,NULL,0,0),
(230,'Record selection',6,'FieldMultiSelectSubform','int(11)',1,0,0,NULL,0,0),
(231,'Record selection by SQL',6,'FieldMultiSelectSubformSQL','int(11)',1,0,0,NULL,0,0),
(250,'Shared parent record',5,'FieldSharedParentRecord','int(11)',1,0,0,NULL,0,0),
(300,'Replicated value',2,'FieldReplicate',NULL,1,0,0,NULL,0,0),
(301,'Replicated text',2,'FieldReplicateText','varchar(255)',1,1,0,NULL,0,0),
(302,'Replicated integer',2,'FieldReplicateInteger','int(11)',1,1,2,NULL,0,0),
(303,'Replicated decimal',2,'FieldReplicateDecimal','decimal(20,6)',1,1,2,NULL,0,0),
(304,'Replicated yes/no',2,'FieldReplicateBoolean','tinyint(1)',1,1,1,NULL,0,0),
(305,'Replicated date',2,'FieldReplicateDate','date',1,1,0,NULL,0,0),
(306,'Replicated lookup',2,'FieldReplicateLookup','int(11)',1,1,0,NULL,0,0),
(307,'Replicated parent',2,'FieldReplicateParent','int(11)',1,1,0,NULL,0,0),
(308,'Replicated CPR number',2,'FieldReplicateCPR','varchar(255)',1,1,0,NULL,0,0),
(400,'Country',11,'FieldAjaxCountry','varchar(255)',1,1,0,NULL,0,0),
(401,'Postal code',11,'FieldAjaxPostalcode','varchar(80)',1,1,0,NULL,0,0),
(402,'NACE code',11,'FieldAjaxNACE','varchar(80)',1,1,0,NULL,0,0),
(403,'UNSPSC code',11,'FieldAjaxUNSPSC','varchar(80)',1,1,0,NULL,0,0),
(404,'ICD diagnosis',11,'FieldAjaxDiagnose','varchar(80)',1,1,0,NULL,0,0),
(405,'SKS ATC code',11,'FieldAjaxSksATC','varchar(80)',1,1,0,NULL,0,0),
(406,'SKS treatment',11,'FieldAjaxSksBehandling','varchar(80)',1,1,0,NULL,0,0),
(407,'SKS diagnosis',11,'FieldAjaxSksDiagnose','varchar(80)',1,1,0,NULL,0,0),
(408,'SKS operation',11,'FieldAjaxSksOperation','varchar(80)',1,1,0,NULL,0,0),
(409,'SKS hospital department',11,'FieldAjaxSksSygehusafdeling','varchar(80)',1,1,0,NULL,0,0),
(410,'SKS accident',11,'FieldAjaxSksUlykke','varchar(80)',1,1,0,NULL,0,0),
(411,'SKS examination',11,'FieldAjaxSksUndersoegelse','varchar(80)',1,1,0,NULL,0,0),
(500,'Age from CPR number',12,'FieldCalcAgeOnCPR','decimal(20,6)',1,0,2,NULL,0,0),
(501,'BMI',12,'FieldCalcBMI','decimal(20,6)',1,0,2,NULL,0,0),
(502,'Checkbox row',12,'FieldCheckboxCollection','varchar(255)',1,0,0,NULL,0,0),
(503,'MET training',12,'FieldCompoundMET','decimal(20,6)',1,0,2,NULL,0,0),
(504,'Gender from CPR number',12,'FieldGenderOnCPR','tinyint(1)',1,1,1,NULL,0,0),
(505,'Training time',12,'FieldTrainingSurvey','decimal(20,6)',1,1,2,NULL,0,0),
(561,'Record lookup',2,'FieldLookupListRecordKey','int(11)',1,1,0,NULL,0,0),
(571,'Dependent record lookup',2,'FieldLookupListRecordKeyNested','int(11)',1,1,0,NULL,0,0),
(600,'Performance gauge',13,'FieldGaugePerformance',NULL,1,0,0,NULL,0,0),
(601,'Status performance gauge',13,'FieldGaugePerformanceStep',NULL,1,0,0,NULL,0,0),
(602,'Slider',13,'FieldSliderBarDecimal','decimal(20,6)',1,0,2,NULL,0,0),
(620,'Token by e-mail',14,'FieldTokenEmailSend','varchar(80)',1,0,0,NULL,0,0),
(621,'Token by e-mail to a child record',14,'FieldTokenEmailCreateChild','varchar(80)',1,0,0,NULL,0,0),
(710,'Export button',10,'FieldExportTemplate',NULL,1,0,0,NULL,0,0),
(720,'Script button',10,'FieldExecuteJavaScript',NULL,1,0,0,NULL,0,0),
(730,'Codeunit button',10,'FieldCodeunitPage',NULL,1,0,0,NULL,0,0),
(740,'Link button',10,'FieldParameterLookup',NULL,1,0,0,NULL,0,0),
(741,'List search button',10,'FieldParameterListSearch',NULL,1,0,0,NULL,0,0),
(742,'Grandchild search button',10,'FieldGrandChildSearch',NULL,1,0,0,NULL,0,0),
(750,'Token mail button',10,'FieldTokenMailto',NULL,1,0,0,NULL,0,0),
(760,'Previous period',8,'FieldYearRepeatCompare',NULL,1,0,0,NULL,0,0),
(770,'Session filter',10,'FieldSessionFilterSelector',NULL,1,0,0,NULL,0,0),
(900,'SQL grid',16,'FieldSqlSelectGrid',NULL,1,0,0,NULL,0,0),
(1000,'Record key',7,'FieldSystemPrimaryKey','int(11)',0,0,0,NULL,0,0),
(1001,'Revision',7,'FieldSystemRevision','int(11)',1,0,0,NULL,0,0),
(1002,'User reference',7,'FieldSystemUser','int(11)',0,0,0,NULL,0,0),
(1004,'Status',7,'FieldSystemStatus','int(11)',1,1,0,NULL,0,0),
(1005,'Status is active',7,'FieldSystemStatusIsactive',NULL,0,0,0,NULL,0,0),
(1006,'Resume',1,'FieldText','varchar(255)',0,0,0,NULL,0,0),
(1010,'Created at',7,'FieldSystemDatetimeCreated','datetime',1,1,0,NULL,0,0),
(1011,'Modified at',7,'FieldSystemDatetimeModified','datetime',1,1,0,NULL,0,0),
(1012,'Completed at',7,'FieldSystemDatetimeCompleted','datetime',1,1,0,NULL,0,0),
(1013,'Status set at',7,'FieldSystemDatetimeStatusSet','datetime',1,1,0,NULL,0,0),
(1020,'Created by',7,'FieldSystemUserCreated','int(11)',1,1,1,NULL,0,0),
(1021,'Modified by',7,'FieldSystemUserModified','int(11)',1,1,1,NULL,0,0),
(1022,'Completed by',7,'FieldSystemUserCompleted','int(11)',1,1,1,NULL,0,0),
(1023,'Status set by',7,'FieldSystemUserStatusSet','int(11)',1,1,1,NULL,0,0),
(1030,'Status master',7,'FieldSystemStatusMaster',NULL,0,0,0,NULL,0,0),
(1040,'Solution',7,'FieldSystemFormType','int(11)',0,0,0,NULL,0,0),
(1050,'Exclusive group',7,'FieldSystemExclusiveGroup','int(11)',1,1,0,NULL,0,0),
(1060,'Members',7,'FieldSystemMemberList','int(11)',1,1,0,NULL,0,0),
(1061,'Member groups',7,'FieldSystemMemberGroupList','int(11)',1,1,0,NULL,0,0),
(1062,'User permission',7,'FieldUserPermission',NULL,1,0,0,NULL,0,0),
(1063,'User of exclusive group',2,'FieldLookupUserExclusive','int(11)',1,1,1,NULL,0,0),
(1070,'Age record (testing)',7,'FieldTestingAgeItem','int(11)',1,0,0,NULL,0,0),
(2065,'Question',8,'FieldComplexQuestion','int(11)',1,1,1,NULL,0,0),
(2066,'Complex question',8,'FieldComplexQuestionWillis','int(11)',1,1,0,NULL,0,0),
(2067,'Complex question per location',8,'FieldComplexQuestionMultiLocation','int(11)',1,0,0,NULL,0,0),
(2068,'Locations',8,'FieldMultiLocation',NULL,1,0,0,NULL,0,0),
(2069,'Complex question with picture comments',8,'FieldComplexQuestionWillisMV','int(11)',1,1,1,NULL,0,0),
(2070,'Question index',8,'FieldComplexQuestionIndex',NULL,1,0,0,NULL,0,0),
(2071,'Question index per location',8,'FormComplexQuestionMultiLocationIndex',NULL,1,0,0,NULL,0,0),
(2072,'Formula with category picture',8,'FieldCalcFormulaWillis','decimal(20,6)',1,0,2,NULL,0,0),
(2073,'Radar diagram',8,'FieldDiagramBuilder',NULL,1,0,0,NULL,0,0),
(2074,'Document snippet',8,'FieldDocumentSnippetLookup','int(11)',1,1,0,NULL,0,0),
(2075,'Missing values',8,'FieldMissingValues','int(11)',1,0,2,NULL,0,0);

-- FormatIDs 1-4, 6, 9-12, 14 are the TemplateFactory/FileTemplateFactory types. Command.setResponseType
-- looks up the export formats of HttpNames (xls, doc, ods, odt, xml) by FileExtension with
-- AllowFakeMime=1: an HTML page sent under that mime type. The code gives those four no id; they
-- take the free ids 5, 7, 8 and 13 (as template formats they use the HTML parser). The page declares UTF-8, so the
-- header does too.
REPLACE INTO `systemformat` (`FormatID`,`FileExtension`,`MimeType`,`AllowFakeMime`) VALUES
(1,'htm','text/html; charset=UTF-8',0),
(2,'xml','text/xml; charset=UTF-8',1),
(3,'txt','text/plain; charset=UTF-8',0),
(4,'eml','message/rfc822',0),
(5,'xls','application/vnd.ms-excel; charset=UTF-8',1),
(6,'rtf','application/rtf',0),
(7,'doc','application/msword; charset=UTF-8',1),
(8,'ods','application/vnd.oasis.opendocument.spreadsheet; charset=UTF-8',1),
(9,'pdf','application/pdf',0),
(10,'docx','application/vnd.openxmlformats-officedocument.wordprocessingml.document',0),
(11,'pptx','application/vnd.openxmlformats-officedocument.presentationml.presentation',0),
(12,'xlsx','application/vnd.openxmlformats-officedocument.spreadsheetml.sheet',0),
(13,'odt','application/vnd.oasis.opendocument.text; charset=UTF-8',1),
(14,'docm','application/vnd.ms-word.document.macroEnabled.12',0);

-- Per-solution tables: <TABLENAME> is data_<solution> plus the postfix of DbNames (DbStructure).
-- Bare CREATE TABLE, no table options (DbTranslateScript appends them); IndexList: one index per
-- column (DbConnection.createIndex). createform_data must keep exactly one PRIMARY KEY clause:
-- the file import puts its columns in front of it (fileimport/Datahandler.buildSqlCreateTable).
-- _measure.TimeWaiting is read (ViewLogMeasure, FieldCalcMeasure) but never written: it is the
-- total time minus the active time. _multivalue.DataID is also the local key of the many-to-many
-- relation tables (FieldManyToMany), so it is auto-numbered but not unique.
REPLACE INTO `systemnamedquerys` (`Name`,`SqlScript`,`IndexList`) VALUES
('createform_data','CREATE TABLE <TABLENAME> (DataID int(11) NOT NULL, Revision int(11) DEFAULT 0, StatusID int(11) DEFAULT NULL, Resume varchar(255) DEFAULT NULL, CreatedAt datetime DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, CompletedAt datetime DEFAULT NULL, CompletedBy int(11) DEFAULT NULL, StatusSetAt datetime DEFAULT NULL, StatusSetBy int(11) DEFAULT NULL, ExclusiveGroupID int(11) DEFAULT 0, PRIMARY KEY (DataID))',NULL),
('createform_table_data','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, SortOrder int(11) DEFAULT 0, CreatedAt datetime DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, PRIMARY KEY (ID), KEY DataID (DataID))',NULL),
('createform_statuslog','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, PreviousStatusID int(11) DEFAULT 0, AssignedStatusID int(11) DEFAULT NULL, AssignedBy int(11) DEFAULT NULL, AssignedDate datetime DEFAULT NULL, PreviousWaitingTime int(11) DEFAULT 0, PRIMARY KEY (ID))','DataID'),
('createform_accesslog','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, UserID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, AccessedAt datetime DEFAULT NULL, PRIMARY KEY (ID))','DataID,UserID'),
('createform_revisionlog','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, Revision int(11) DEFAULT 0, ChangedBy int(11) DEFAULT NULL, ChangedAt datetime DEFAULT NULL, XmlDocument longtext, FieldList text, PRIMARY KEY (ID))','DataID'),
('createform_actionlog','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, StatusActionID int(11) DEFAULT NULL, Runtime timestamp NULL DEFAULT CURRENT_TIMESTAMP, IsRecent tinyint(1) NOT NULL DEFAULT 1, PRIMARY KEY (ID))','DataID,StatusActionID'),
('createform_measure','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, SagID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, UserID int(11) DEFAULT NULL, StatusID int(11) DEFAULT NULL, TimeActive int(11) DEFAULT 0, TimeTotal int(11) DEFAULT 0, TimeExtra int(11) DEFAULT 0, TimeWaiting int(11) GENERATED ALWAYS AS (TimeTotal - TimeActive) VIRTUAL, PRIMARY KEY (ID))','DataID,StatusID'),
('createform_member','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, UserID int(11) DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, CreatedAt datetime DEFAULT NULL, IsDeleted tinyint(1) NOT NULL DEFAULT 0, PRIMARY KEY (ID))','DataID,UserID'),
('createform_membergroup','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, GroupID int(11) DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, CreatedAt datetime DEFAULT NULL, IsDeleted tinyint(1) NOT NULL DEFAULT 0, PRIMARY KEY (ID))','DataID,GroupID'),
('createform_multirelations','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, FeltID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, LookupID int(11) DEFAULT NULL, PRIMARY KEY (ID))','DataID,FeltID,LookupID'),
('createform_multivalues','CREATE TABLE <TABLENAME> (DataID int(10) unsigned NOT NULL auto_increment, ParentDataID int(11) DEFAULT NULL, Resume varchar(255) DEFAULT NULL, Revision int(11) DEFAULT 0, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, KEY DataID (DataID))','ParentDataID'),
('createform_signature','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, SagID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, FeltID int(11) DEFAULT NULL, UserID int(11) DEFAULT NULL, FormData text, Timestamp datetime DEFAULT NULL, PRIMARY KEY (ID))','DataID'),
('createform_comment','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, SagID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, FeltID int(11) NOT NULL DEFAULT 0, UserID int(11) DEFAULT NULL, Comment text, Timestamp datetime DEFAULT NULL, PRIMARY KEY (ID))','DataID,FeltID'),
('createform_task','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, FeltID int(11) DEFAULT NULL, TaskStatus int(11) DEFAULT 0, TaskTitle varchar(255) DEFAULT NULL, TaskComment text, TaskSolveBy int(11) DEFAULT NULL, TaskSolveAt date DEFAULT NULL, CreatedAt datetime DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, AutoCreated tinyint(1) NOT NULL DEFAULT 0, PRIMARY KEY (ID))','DataID,FeltID'),
('createform_mail','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, FeltID int(11) DEFAULT NULL, MailFrom varchar(255) DEFAULT NULL, MailToCC text, MailSubj varchar(255) DEFAULT NULL, MailDate datetime DEFAULT NULL, MailBody mediumtext, MailFile text, Content longblob, CreatedAt datetime DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, PRIMARY KEY (ID))','DataID,FeltID'),
('createform_contact','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, DataID int(11) DEFAULT NULL, FeltID int(11) DEFAULT NULL, ContactName varchar(255) DEFAULT NULL, ContactEmail varchar(255) DEFAULT NULL, ContactPhone varchar(80) DEFAULT NULL, ContactMobile varchar(80) DEFAULT NULL, ContactNotes varchar(255) DEFAULT NULL, CreatedAt datetime DEFAULT NULL, CreatedBy int(11) DEFAULT NULL, ModifiedAt datetime DEFAULT NULL, ModifiedBy int(11) DEFAULT NULL, PRIMARY KEY (ID))','DataID,ContactEmail'),
('createform_file','CREATE TABLE <TABLENAME> (ID int(10) unsigned NOT NULL auto_increment, SagID int(11) DEFAULT NULL, DataID int(11) DEFAULT NULL, FeltID int(11) DEFAULT NULL, UserID int(11) DEFAULT NULL, FileDate datetime DEFAULT NULL, FileName varchar(255) DEFAULT NULL, FileVersion int(11) NOT NULL DEFAULT 1, FileSize bigint(20) DEFAULT NULL, IsEndorsed tinyint(1) NOT NULL DEFAULT 0, IsDeleted tinyint(1) NOT NULL DEFAULT 0, FileContent longblob, FileThumbnail longblob, Comment text, PRIMARY KEY (ID))','DataID,FeltID');

-- OLAP fact queries (services/BuildOlapActivity, BuildOlapFlowsteps, BuildOlapFlowtotal) into the
-- sharemonitor* tables of the olap rows. <TABLENAME> is data_<solution>; <LASTENTRY> is the end of
-- the last measured day, so each closed day is counted once. Waiting times are in minutes, as
-- PreviousWaitingTime and the Target*Minutes columns; BelowGoal/AboveTolerance compare them as
-- ViewLogStatusResume does.
REPLACE INTO `systemnamedquerys` (`Name`,`SqlScript`,`IndexList`) VALUES
('insert_monitor_activity','INSERT INTO sharemonitoractivity (MeasureDate, SagID, StatusID, StatusMasterID, TotalNumber, AvgDaysSinceUpdate, AvgLifetimeBeforeUpdate) SELECT CURRENT_DATE, formstatus.SagID, formstatus.StatusID, formstatus.StatusMasterID, COUNT(*), AVG(DATEDIFF(NOW(), COALESCE(d.ModifiedAt, d.CreatedAt))), AVG(DATEDIFF(COALESCE(d.ModifiedAt, d.CreatedAt), d.CreatedAt)) FROM <TABLENAME> d JOIN formstatus ON formstatus.StatusID = d.StatusID WHERE NOT EXISTS (SELECT 1 FROM sharemonitoractivity m WHERE m.MeasureDate = CURRENT_DATE AND m.StatusID = d.StatusID) GROUP BY formstatus.SagID, formstatus.StatusID, formstatus.StatusMasterID',NULL),
('insert_monitor_flowsteps','INSERT INTO sharemonitorflowsteps (SagID, MeasureDate, StatusID, CountAll, BelowGoal, AboveTolerance, SumWaiting, MaxWaiting) SELECT formstatus.SagID, DATE(l.AssignedDate), l.PreviousStatusID, COUNT(*), SUM(IF(l.PreviousWaitingTime < formstatus.TargetAvgMinutes, 1, 0)), SUM(IF(l.PreviousWaitingTime > formstatus.TargetMaxMinutes, 1, 0)), SUM(l.PreviousWaitingTime), MAX(l.PreviousWaitingTime) FROM <TABLENAME>_statuslog l JOIN formstatus ON formstatus.StatusID = l.PreviousStatusID WHERE l.AssignedDate > ''<LASTENTRY>'' AND l.AssignedDate < CURRENT_DATE GROUP BY formstatus.SagID, DATE(l.AssignedDate), l.PreviousStatusID',NULL),
('insert_monitor_flowtotal','INSERT INTO sharemonitorflowtotal (SagID, MeasureDate, CountAll, BelowGoal, AboveTolerance, SumWaiting, MaxWaiting) SELECT form.SagID, DATE(d.CompletedAt), COUNT(*), SUM(IF(TIMESTAMPDIFF(MINUTE, d.CreatedAt, d.CompletedAt) < form.TargetAvgMinutes, 1, 0)), SUM(IF(TIMESTAMPDIFF(MINUTE, d.CreatedAt, d.CompletedAt) > form.TargetMaxMinutes, 1, 0)), SUM(TIMESTAMPDIFF(MINUTE, d.CreatedAt, d.CompletedAt)), MAX(TIMESTAMPDIFF(MINUTE, d.CreatedAt, d.CompletedAt)) FROM <TABLENAME> d JOIN formstatus ON formstatus.StatusID = d.StatusID JOIN form ON form.SagID = formstatus.SagID WHERE d.CompletedAt > ''<LASTENTRY>'' AND d.CompletedAt < CURRENT_DATE GROUP BY form.SagID, DATE(d.CompletedAt)',NULL);

-- View 1 is ViewRunchart's default; its values are the defaults of objects/IndicatorView.
REPLACE INTO `systemindicatorview` (`ID`,`Title`,`QuerySelect`,`QueryGroupBy`,`PeriodLength`) VALUES
(1,'Month','CONCAT( LEFT(MONTHNAME(QueryPeriod),3), '' '', RIGHT(YEAR(QueryPeriod),2) )','YEAR(QueryPeriod),MONTH(QueryPeriod)',30);

-- The readers of services/reader. The code gives them no type ids: they are numbered in the order
-- of their tables in DbNames (integrationdatabase, integrationxml, integrationmail).
REPLACE INTO `integrationtype` (`IntegrationTypeID`,`ClassName`) VALUES
(1,'dk.p2e.blanket.services.reader.DatabaseReader'),
(2,'dk.p2e.blanket.services.reader.XMLFileReader'),
(3,'dk.p2e.blanket.services.reader.MailReader');

-- Persist.TYPE_SOLUTION, TYPE_INTEGRATION, TYPE_SOLUTION_BUNDLE (also QuickInstaller).
REPLACE INTO `persistencetype` (`PersistenceTypeID`,`TypeName`) VALUES
(1,'Solution'),
(2,'Integration'),
(4,'Bundle');
