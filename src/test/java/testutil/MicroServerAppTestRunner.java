package testutil;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

/**
 * Runs a test class as the micro server's own app: its manifest (src/microserver) and its resource
 * package (target/microserver/resources.ap_, built by the second aapt run), in place of the
 * player's.
 */
public class MicroServerAppTestRunner extends RobolectricTestRunner {
	public MicroServerAppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected ManifestFactory getManifestFactory(Config config) {
		return c -> new ManifestIdentifier("com.dalvavan.microserver",
				Paths.get("src/microserver/AndroidManifest.xml").toAbsolutePath(), null, null,
				Collections.emptyList(), Paths.get("target/microserver/resources.ap_").toAbsolutePath());
	}
}
