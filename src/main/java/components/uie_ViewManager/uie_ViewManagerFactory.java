package components.uie_ViewManager;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * A ViewManager factory class. 
 */
public class uie_ViewManagerFactory implements Factory {
	
	/**
	 * This is shared by every createInstance call.
	 */
	private static uie_ViewManager INSTANCE = null;
	
	/**
	 * Create an instance of the ViewManager component. 
	 * 
	 * @param impl the implementation details.
	 */
	@Override
	public Component createInstance(Object impl) {
		// Only the first impl is used. Later calls return the same component and ignore their
		// impl, so the observer is registered once.
		if (INSTANCE == null) {
			INSTANCE = new uie_ViewManager(impl); 
		}
		return INSTANCE;
	}

}
