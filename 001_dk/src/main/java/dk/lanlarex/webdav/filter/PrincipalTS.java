/*
 * Presents a Security user as a Principal whose name is the user's numeric ID as text.
 */
package dk.lanlarex.webdav.filter;

import dk.p2e.blanket.form.Security;

import java.security.Principal;

public class PrincipalTS implements Principal {

    Security user;

    public PrincipalTS(Security user){
        this.user = user;
    }

    public Security getSecurity(){return user;}

    @Override
    public String getName() {
        return ""+user.getUserID();
    }
}
