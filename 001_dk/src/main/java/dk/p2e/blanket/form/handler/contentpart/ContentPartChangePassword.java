/*
 * On page load, emits a script that opens the profile window when Security flags a password
 * change, with a message giving the reason: a new password, an expiring one with its days left, or
 * a weak one.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public class ContentPartChangePassword extends ContentPart
{





public ContentPartChangePassword(Command c,Security s)
{
super(c,s);
// The generated script calls openWindowUrl, so the page is asked to include the window helper.
c.requireScriptWindowHelper=true;
}

@Override
public String render()
{
if (s.flagPasswordChange())
{
if (s.flagPasswordNew())
{
return getScript(c.language.MessageChangePassword);
}
else
{
if (s.flagPasswordExpire())
{
String subMessage=c.language.MessagePwExpires+" "+s.passwordDaysRemaining+" "+c.language.TimeDays;
return getScript(c.language.MessageChangePassword+": "+subMessage);
}
else
{
if (s.flagPasswordIsWeak())
{
return getScript(c.language.MessageChangePassword+": "+c.language.MessagePwTooSimple);
}
}
}
}
// Empty when no change is flagged, or when the change flag is set but none of the three reasons
// applies.
return "";
}

public String getScript(String message)
{
return
"<script>" +
"function pwChange() {" +
"openWindowUrl('"+message+"','AreaProfile.do?SagID=0&DataID=0');" +
"}"+
"window.onload = pwChange;"+
"</script>";
}

@Override
public String renderNoLinks()
{
return "";
}
}
