package dk.lanlarex.shared.token;

/*
 * Holds the one SignedTokenFactory of the application; its password is set once
 * (webauthenticate.init) and it then reads the tokens returned by the identity service.
 */
public class SignedTokenSession {

    /**
     * One shared instance, so the password set once serves every reader.
     */
    private static final SignedTokenFactory factory = new SignedTokenFactory();

    public static SignedTokenFactory getSignedTokenFactory() {
        return factory;
    }
}
