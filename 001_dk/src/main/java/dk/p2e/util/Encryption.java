/*
 * Encrypts strings with one process-wide Blowfish cipher and returns the result as lowercase hex.
 * All state is static. configure sets the key and rebuilds the cipher at once, while encrypt
 * builds it lazily on first use. Output produced before any configure call uses the random default
 * key, which changes every time the class is loaded.
 */
package dk.p2e.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{

    static boolean isStarted = false;
    static String keyAlgorithm = "Blowfish";
    static String cipherTransformation = "Blowfish/CFB/NoPadding";

    // Random default key, used until configure() sets one
    static String password = String.format( "%016x", new SecureRandom().nextLong() );
    static Cipher cipher = null;

    private static void start() throws Exception
    {
        // The key is the password's bytes in the platform default charset; the 16 hex characters
        // of the default give a 128-bit key.
        byte[] KeyData = password.getBytes();
        SecretKeySpec KS = new SecretKeySpec( KeyData, keyAlgorithm );
        cipher = Cipher.getInstance( cipherTransformation );
        cipher.init( Cipher.ENCRYPT_MODE, KS );
        isStarted = true;
    }

    public static void configure( String secret )
    {
        password = secret;
        try
        {
            start();
        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    public static final int TYPE_BLOWFISH = 1;

    /**
     * Only TYPE_BLOWFISH changes the algorithm settings; any other type keeps the current ones.
     */
    public static void configure( String secret, int type )
    {
        switch( type )
        {
            case TYPE_BLOWFISH:
                keyAlgorithm = "Blowfish";
                cipherTransformation = "Blowfish/CFB/NoPadding";
                break;
        }
        configure( secret );
    }

    public static String encrypt( byte[] input )
    {
        try
        {
            if( !isStarted )
                start();
            // CFB without padding keeps the input length, so the hex has two characters per input
            // byte: "apple" gives 10. On failure the trace is printed and "" is returned.
            byte[] encrypted = cipher.doFinal( input );
            return convertToHex( encrypted );
        } catch( Exception e )
        {
            e.printStackTrace();
            return "";
        }

    }

    public static String encrypt( String s )
    {
        return encrypt( s.getBytes() );
    }

    public static String digest( String s )
    {
        // Inputs shorter than 32 characters are padded with '?', so "apple" gets 27 of them and
        // yields 64 hex characters; longer inputs are unchanged.
        if( s.length() < 32 )
            for( int i = s.length(); i < 32; i++ )
                s += "?";
        return encrypt( s.getBytes() );
    }

    public static void main( String[] args )
    {
        System.out.println( Encryption.encrypt( "apple" ) );
        Encryption.configure( "HelloWorld" );
        System.out.println( Encryption.encrypt( "apple" ) );
        System.out.println( Encryption.digest( "apple" ) );
    }

    private static String convertToHex( byte[] data )
    {
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < data.length; i++ )
        {
            // The byte is sign-extended to int before the shift, and the mask keeps only the high
            // nibble, so 0xFF gives 15, printed as 'f'. The loop runs twice: high nibble, then
            // low.
            int halfbyte = ( data[i] >>> 4 ) & 0x0F;
            int two_halfs = 0;
            do
            {
                if( ( 0 <= halfbyte ) && ( halfbyte <= 9 ) )
                    buf.append( (char) ( '0' + halfbyte ) );
                else
                    buf.append( (char) ( 'a' + ( halfbyte - 10 ) ) );
                halfbyte = data[i] & 0x0F;
            }
            while( two_halfs++ < 1 );
        }
        return buf.toString();
    }
}
