/*
 * Declares two-string encryption and decryption, either of which may throw EncryptionException.
 */
package dalvavan.player.generic;

public interface EncryptionUtilities
{
  public abstract String decrypt(String s, String s1) throws EncryptionException;
  public abstract String encrypt(String s, String s1) throws EncryptionException;
}
