/*
 * The LDAP directory for the login and the user and group import (security/InterfaceLDAP,
 * ImportLDAP), reached through Policy.ldapServer: a real directory server, UnboundID's in-memory
 * directory server (com.unboundid:unboundid-ldapsdk, fetched by stubs/start.sh), loaded with the
 * users and groups of stubs/directory.ldif. It answers as the program expects of Active Directory:
 * a simple bind as DOMAIN\account (sAMAccountName) or account@domain (userPrincipalName) binds as
 * that user's entry, and a subtree search from the root ("") searches the whole directory.
 * Usage: java -cp <unboundid-ldapsdk jar> stubs/LdapDirectory.java <port> <ldif file>
 */
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

public class LdapDirectory {

    static final String BASE = "DC=wt,DC=example";
    static InMemoryDirectoryServer server;

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null); // Active Directory's classes (user, group) and attributes (memberOf, sAMAccountName)
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]), null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                Filter account = name.contains("\\") ? Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1))
                        : name.contains("@") ? Filter.createEqualityFilter("userPrincipalName", name) : null;
                if (account != null) {
                    try {
                        Entry user = server.searchForEntry(BASE, SearchScope.SUB, account);
                        if (user != null) {
                            request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                if (request.getRequest().getBaseDN().isEmpty() && request.getRequest().getScope() != SearchScope.BASE) {
                    SearchRequest search = request.getRequest().duplicate();
                    search.setBaseDN(BASE);
                    request.setRequest(search);
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, args[1]);
        server.startListening();
    }
}
