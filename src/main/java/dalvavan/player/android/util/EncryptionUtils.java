/*
 * Encrypts and decrypts text with AES under a key derived from a passphrase, carrying the
 * ciphertext as Base64 text. Both public methods hash the passphrase bytes with SHA-256 and keep
 * the first 16 bytes, so the same passphrase yields the same 128-bit key on both sides. Encryption
 * runs the cipher and then Base64-encodes, decryption decodes and then runs the cipher, and
 * security exceptions are rethrown as EncryptionException. Callers share the one instance returned
 * by getInstance.
 */
package dalvavan.player.android.util;

import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import dalvavan.player.generic.EncryptionException;
import dalvavan.player.generic.EncryptionUtilities;

public final class EncryptionUtils implements EncryptionUtilities {
    private static final EncryptionUtils theInstance = new EncryptionUtils();

    public static final EncryptionUtilities getInstance()
    {
        return theInstance;
    }

    @Override
    public String encrypt(String key, String clear) throws EncryptionException {
        try {
            // The passphrase and the clear text become bytes through the platform default charset,
            // and decrypt turns its result back with the same default, so both ends must share it.
            byte[] genkey = getKey(key.getBytes());
            return toBase64(encrypt(genkey, clear.getBytes()));
        } catch (GeneralSecurityException ex) {
            throw new EncryptionException(ex);
        }
    }

    static private byte[] getKey(byte[] seedKey) throws NoSuchAlgorithmException
    {
        // A seeded SHA1PRNG no longer gives the same bytes for the same seed, so the 128-bit key
        // is taken from a digest of the seed.
        byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest(seedKey);

        // SHA-256 gives 32 bytes, and keeping the first 16 gives the 16-byte array that AES takes
        // as a 128-bit key.
        return Arrays.copyOf(digest, 16);
    }

    private static byte[] encrypt(byte[] keyBytes, byte[] data) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // Only the algorithm is named, so the provider's default mode and padding apply, the same
        // ones decrypt gets.
        Cipher cipher = Cipher.getInstance( "AES" );
        cipher.init( Cipher.ENCRYPT_MODE, key );
        byte[] encrypted = cipher.doFinal(data);
        return encrypted;
    }

    private static String toBase64(byte[] data)
    {
        byte[] encoded;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Base64.DEFAULT output may hold line breaks, which fromBase64 accepts because it
            // decodes with the same flag.
            encoded = android.util.Base64.encode(data, android.util.Base64.DEFAULT);
        } else {
	        encoded = Base64.encode(data, 0);
        }
        return new String(encoded);
    }

    @Override
    public String decrypt(String key, String encoded) throws EncryptionException {
        try {
            byte[] genkey = getKey(key.getBytes());
            byte[] decoded = decrypt(genkey, fromBase64(encoded));
            return new String(decoded);
        } catch (GeneralSecurityException ex) {
            throw new EncryptionException(ex);
        }
    }

    private static byte[] decrypt(byte[] keyBytes, byte[] data) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance( "AES" );
        cipher.init( Cipher.DECRYPT_MODE, key );
        // A wrong key or damaged input can fail here with BadPaddingException or
        // IllegalBlockSizeException, which decrypt wraps in EncryptionException.
        byte[] clear = cipher.doFinal(data);
        return clear;
    }

    private static byte[] fromBase64(String encoded)
    {
        byte[] data;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            data = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
        } else {
	        data = Base64.decode(encoded, 0);
        }
        return data;
    }

    /**
     * Private so that theInstance is the only object of this class.
     */
    private EncryptionUtils() { }
}
