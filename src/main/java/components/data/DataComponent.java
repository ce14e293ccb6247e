package components.data;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

public abstract class DataComponent extends Component {
	public DataComponent(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	/**
     * Clone instances of Hash or List
     * Use this method with caution
     * 
     */
	protected void clone(CallContext callContext)
    {
		InterfaceReference ref = InterfaceReference.NULL_INSTANCE;
		
		try
		{
			if(this instanceof Hash) {
				Hash hash = (Hash)getServices().createInstance("Hash");
				
				if(((Hash)this).container.size() > 0) {
					hash.container = (HashContainer)((Hash)this).container.clone();
				}
				ref = new InterfaceReference( hash, 0 );
				// The instance is released only after the returned InterfaceReference has been
				// built from it.
				getServices().releaseInstance(hash);
			} 
			else if(this instanceof List) {
				List list = (List)getServices().createInstance("List");
				
				if(((List)this).container.size() > 0) {
					list.container = (ListContainer)((List)this).container.clone();
				}
				ref = new InterfaceReference( list, 0 );
				getServices().releaseInstance(list);
			}
		}catch(CloneNotSupportedException cnse) {}
		callContext.setReturnValue(ref);
    }
	
	/**
	 * Returns the deep size of the contents of this object in bytes. This
	 * includes the size of DataStubs, references to embedded Lists and Hashes,
	 * as well as subclasses that implement this interface.
	 * 
	 * TODO: should this also account for other components?? For now throwing
	 * any data found at the value is ok, however this should be updated for potential future optimizations.
	 * 
	 * Also, update the markComponents() to account for disconnected subclasses and 
	 * convert this to be called from within the Player once.
	 */
	public abstract long deepSize();
}
