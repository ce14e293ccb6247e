/*
 * Makes a new uie_Picklist for each createInstance call, passing the given object through.
 */
package components.uie_Picklist;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_PicklistFactory implements Factory {

	@Override
	public Component createInstance(Object obj) {
		return new uie_Picklist(obj);
	}

	
}
