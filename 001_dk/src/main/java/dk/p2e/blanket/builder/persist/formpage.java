/*
 * Holds one page of a form: PageID, its title, translated title and sort order, all stored as
 * Strings.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class formpage extends PersistTable
{
	String	SagID;
	String	UUID;
	String	PageID;
	String	PageTitle;
	String	SortOrder;
	String  PageTitleI18N;
}
