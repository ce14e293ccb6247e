package components.uie_ActivityIndicator;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * An implementation of {@link com.dalvavan.player.component.Factory} for
 * creating a {@link uie_ActivityIndicator}.
 */
public class uie_ActivityIndicatorFactory implements Factory {

	@Override
	public Component createInstance(Object implementer) {
		// Every call builds a separate indicator with its own properties.
		return new uie_ActivityIndicator(implementer);
	}

}
