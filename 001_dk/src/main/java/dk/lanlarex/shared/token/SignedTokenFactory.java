/*
 * A SignedTokenFactory holds one AES key, which setEncryptionPassword derives from a password.
 * createSignedToken and getSignedToken both fetch that key through requireKey, so either call
 * throws IllegalStateException until a password has been set. createSignedToken URL-encodes each
 * pair, joins the pairs with "&", encrypts the result under a fresh random IV and puts the IV in
 * front. getSignedToken undoes these steps in reverse, and every decode or authentication failure
 * reaches the caller as the same IllegalArgumentException.
 */
package dk.lanlarex.shared.token;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Creates and reads signed, encrypted tokens. A token is Base64URL( 12 byte IV | AES-256-GCM(
 * "key=value&key=value" URL-encoded UTF-8 ) ); the GCM tag is the signature. The AES key is
 * derived from the shared encryption password with PBKDF2.
 */
public class SignedTokenFactory {

    private static final byte[] SALT = "dk.lanlarex.shared.token".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 100000;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    /**
     * Null until setEncryptionPassword runs, then replaced whole; volatile so a key set on one
     * thread is seen by the request threads that read tokens.
     */
    private volatile SecretKey key;

    public void setEncryptionPassword(String password) {
        try {
            // The 256 asks PBKDF2 for 256 bits, which makes this an AES-256 key; the 100000
            // iterations make each derivation slow, so it belongs at setup and not per token.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            key = new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive token key", e);
        }
    }

    /* Verifies and decrypts a token; throws IllegalArgumentException when it is tampered or undecodable */
    public SignedToken getSignedToken(String token) {
        byte[] plain;
        try {
            byte[] data = Base64.getUrlDecoder().decode(token.trim());
            // The first 12 bytes are the IV, so data of 12 bytes or fewer holds no ciphertext at
            // all.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Invalid token");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, requireKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the 128-bit GCM tag before returning any plaintext, so a wrong key or
            // any altered byte throws AEADBadTagException here.
            plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid token");
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Keys and values were URL-encoded, so an "&" or "=" inside them arrives as %26 or %3D;
        // for example "a=1&b=x%3Dy" gives a=1 and b=x=y.
        for (String pair : new String(plain, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            // eq is -1 when there is no "=" and 0 when the key is empty, and both are rejected; an
            // empty value such as "k=" is accepted.
            if (eq < 1) {
                throw new IllegalArgumentException("Invalid token");
            }
            // A repeated key keeps its last value.
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return new SignedToken(values);
    }

    /* Issues a token holding the values (used by the identity service) */
    public String createSignedToken(Map<String, String> values) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each token gets its own random IV, since GCM must never reuse an IV with the same
            // key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, requireKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(s.toString().getBytes(StandardCharsets.UTF_8));
            // Layout is IV, then ciphertext, then the 16-byte tag; a 10-byte text gives 12+10+16 =
            // 38 bytes, which encode to 51 characters.
            byte[] out = ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array();
            // URL-safe Base64 without padding lets the token sit in a query string, and the URL
            // decoder in getSignedToken accepts it unpadded.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create token", e);
        }
    }

    private SecretKey requireKey() {
        // Reads the volatile field once, so the null check and the returned key are the same
        // value.
        SecretKey k = key;
        if (k == null) {
            throw new IllegalStateException("Token encryption password is not set");
        }
        return k;
    }
}
