/*
 * Describes one interface configuration for a form as package-private Strings, with all behaviour
 * inherited from PersistTable. It keeps create and update permissions, status IDs, response texts,
 * redirect settings, IP and address filters, impersonation and token expiry side by side. Numeric
 * settings such as ResponseRedirectAfterSeconds and TokenExpiryDays are text, so code that uses
 * them must parse them first.
 */
package dk.p2e.blanket.builder.persist;

@SuppressWarnings({ "unchecked" })
public class forminterface extends PersistTable
{
	  String     SagID;
	  String     UUID;
	  String     IsActive;
	  String     InterfaceName;
	  String     LanguageID;
	  String     StylesheetID;
	  String     WrapperID;
	  String     TemplateID;
	  String     Impersonate;
	  String     ImpersonateUserID;
	  String     ImpersonatePersistent;
	  String     CreateAllow;
	  String     UpdateAllow;
	  String     UpdateSpecificRevision;
	  String     CreateStatusID;
	  String     UpdateStatusID;
	  String     ResponseSucces;
	  String     ResponseFailure;
	  String     ResponseRedirect;
	  String     ResponseRedirectURL;
	  String     ResponseRedirectAfterSeconds;
	  String     FilterIP;
	  String     FilterAdressList;
	  String     Captcha;
	  String Questionaire;
	  String     TokenExpiryDays;
	  String     AllowChildRecords;
	  String AuthenticationType;
}
