/*
 * Describes one field of a form as plain String members, with no behaviour beyond what
 * PersistTable supplies. SagID ties the field to its form, PageID and BlockID place it on the
 * form, and ParentFeltID can point to another field. Validation, dependency, styling and merge
 * settings are all stored as text. Bounds such as ValidateMinValue and ValidateMaxValue therefore
 * need parsing by whatever code reads them.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formfield extends PersistTable
{
	String	SagID;
	String	PageID;
	String	BlockID;
	String	ParentFeltID;
	String	UUID;
	String	FeltID;
	String	FeltTypeID;
	String	FeltNavn;
	String	FeltSystemNavn;
	String	SortOrder;
	String	Helptext;
	String	DefaultValue;
	String	IsResume;
	String	IsIndexed;
	String	IsStandard;
	String	IsSubforms;
	String	IsCreated;
	String	IsUniquePart;
	String	Configuration1;
	String	Configuration2;
	String	Configuration3;
	String	StateID;
	String	ValidateActive;
	String	ValidateAllowNull;
	String	ValidateMinValue;
	String	ValidateMaxValue;
	String	ValidateExpression;
	String	DependReference;
	String	DependOperator;
	String	DependExpression;
	String	IsHeatmap;
	String	ScriptOnChange;
	String	QuestionOrder;
	String	HelptextExtension;
	String	HelptextReference;
	String	IsStyling;
	String StylingLabel;
	String StylingValue;
	String MergeType;
	String MergeField;
	String	FeltNavnI18N;
	String	HelpTextI18N;
	String	Configuration1I18N;
	String	Configuration2I18N;
	String	IsActive;
	String	PropertySource;
	String  IsReadOnly;
	String IsSetOnce;
}
