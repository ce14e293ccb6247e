package components.uie_ActionSheet;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * An implementation of {@link com.dalvavan.player.component.Factory} for
 * creating a {@link uie_ActionSheet}.
 */
public class uie_ActionSheetFactory implements Factory {

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		// Every call builds a separate action sheet, and each one registers itself as the app's
		// activity listener.
		return new uie_ActionSheet(uieplayerImplementationDetails);
	}

}
