/*
 * Renders a form, prefilled from the request, with SagID, DataID, Revision and an interface name.
 * It shows the anonymous security token computed from the three numbers. When an interface name is
 * given, it also shows a link to that interface's server URL for the item.
 */
package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.RequestHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * Token generator UI
 */
public class TokenGeneratorUI {

    public static StringBuilder getFormAndResults(HttpServletRequest request) {
        StringBuilder details = new StringBuilder();

        int SagID = 0;
        int DataID = 0;
        int Revision = 0;
        String Interface = "";

        // Values are read in order. If one read throws, the earlier ones keep their values and the
        // rest stay at 0 or empty.
        try {
            SagID = RequestHelper.getInteger(request, "SagID");
            DataID = RequestHelper.getInteger(request, "DataID");
            Revision = RequestHelper.getInteger(request, "Revision");
            Interface = RequestHelper.get(request, "InterfaceName");

            if(Interface==null) {
                Interface = "";
            }

        }
        catch(Exception e) {
            // skip pre-fill, empty
        }

        // A token is computed even when nothing was supplied, in which case it is built from
        // zeros.
        String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, Revision);

        details.append("<form>");
        details.append("<input type='hidden' name='"+ HttpNames.SERVICE_BUILDTOKEN +"' value='1'>");
        details.append("<p>SagID:<input name='SagID' value='"+ SagID +"'></p>");
        details.append("<p>DataID:<input name='DataID' value='"+ DataID +"'></p>");
        details.append("<p>Revision:<input name='Revision' value='"+ Revision +"'></p>");
        details.append("<p>Interface:<input name='InterfaceName' value='"+ escapeHtml(Interface) +"'></p>");
        details.append("<p><input type='submit'></p>");
        details.append("</form>");

        details.append("<hr>");
        details.append("<h3>").append(token).append("</h3>");

        if(!Interface.isEmpty()) {
            // With DataID 12 and Revision 3, the item reads 12-3- followed by the token.
            String item = DataID+"-"+Revision+"-"+token;
            String link = escapeHtml(ServletURL.getServerInterfaceUrl(Interface,item));
            details.append("<p><a href='"+link+"'>"+link+"</a></p>");
        }

        return details;
    }

    /**
     * Escape request derived text before writing it into the HTML page
     */
    private static String escapeHtml(String value) {
        if(value==null) {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again.
        return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;").replace("\"","&quot;");
    }

}
