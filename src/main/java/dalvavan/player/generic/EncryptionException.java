package dalvavan.player.generic;

/**
 * Thrown when encryption or decryption fails; it wraps the underlying cause.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(Throwable cause) {
		super(cause);
	}
}
