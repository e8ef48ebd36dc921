/*
 * Describes one form record as a PersistTable subclass that declares only package-private String
 * fields and adds no behaviour of its own. Every value is held as a String, including on/off
 * flags, status and group IDs, and minute targets, so any parsing or defaulting is left to the
 * code that reads these fields. SagID and UUID identify the form. SectionID is the column that the
 * section class matches against DbNames.FORM to select only the sections that are in use.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class form extends PersistTable
{
	String	SagID;
	String	SectionID;
	String	UUID;
	String	SagNavn;
	String	SagNavnI18N;
	String	SagSystemNavn;
	String	Description;

	// Form configuration parameters
	String	DoMeasureTime;
	String	DoStatusLog;
	String	DoAccessLog;
	String	DoRevisionLog;
	String	DoPageSelector;
	String	DoHistoryLog;
	String	DoSharedList;
	String	DoCreateLink;
	String	DoSubtableLists;
	String	DoAfterUpdateView;
	String	DoOverviewHidden;
	String	DoQuickSearch;
	String	DoArchiveLink;
	String	DoTemplateList;
	String	DoUniqueTest;
	String	DoTranslation;
	String	DoRestService;
	String	DoLogDisplayAll;
	String	DoSatelite;

	// Default values
	String	InitialStatusID;
	String	DefaultStyleID;
	String	DefaultLanguageID;
	String	DefaultStylesheetID;
	String	DefaultTemplateID;

	// Target KPI
	String	IsTarget;
	String	TargetAvgMinutes;
	String	TargetMaxMinutes;

	// Mail configuration
	String	MailAllowed;
	String	MailDomains;
	String	MailSecurity;

	// Filters
	String	FilterExclusiveGroup;
	String	FilterMemberUser;
	String	FilterMemberGroup;
	String	FilterCreatorUser;
	String	FilterIgnoreGroupID;

	String	Codeunit;
	String	Instructions;
	String	Questionaire;
	String	QuestionairePreample;
	String	QuestionaireResponse;
	String	QuestionaireRedirect;
	String	QuestionaireMissing;
	String	QuestionairePreampleI18N;
	String	QuestionaireResponseI18N;
	String	QuestionaireRedirectI18N;
	String	QuestionaireMissingI18N;
	String	QuestionaireSetStatusID;

	// Parent / Child
	String	FilterInheritChild;
	String	FilterInheritParent;
	String	DoDeleteRecursive;

	// Layout
	String	DeletedStatusID;
	String	SortListField;
	String	SortListReverse;

	// The default group IDs are Strings like every other field here, so this class itself never
	// checks that they name an existing group.
	String	DefaultInternalGroupID;
	String	DefaultExternalGroupID;

	// Misc
	String	PageSelectorTypeID;
}
