package dk.lanlarex.shared.token;

import java.util.Collections;
import java.util.Map;

/*
 * The verified identity values (key=value) read from a signed token.
 */
public class SignedToken {

    private final Map<String, String> values;

    SignedToken(Map<String, String> values) {
        // A read-only view, so values cannot be changed after verification.
        this.values = Collections.unmodifiableMap(values);
    }

    /* The value of a key, or null when the token does not hold it */
    public String getValue(String key) {
        return values.get(key);
    }
}
