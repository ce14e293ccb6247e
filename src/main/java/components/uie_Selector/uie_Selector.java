/*
 * Exposes a single-choice list dialog to scripts. The player calls call() with a function index,
 * which is mapped to a Function constant and forwarded to a delegate that owns the option list,
 * the selection and the dialog. Parameters are read from the CallContext into typed placeholder
 * arrays before use, and results go back through setReturnValue. show() and hide() pass straight
 * to the delegate, which fires ON_CHANGE events when the user confirms, cancels or dismisses the
 * dialog.
 */
package components.uie_Selector;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

public class uie_Selector extends Component
{
	static final String INTERFACE_NAME = "uie_ISelector";
	static final int INTERFACE_ID = 0;
	
	/**
	 * Set once in the constructor; every call, show and hide goes through it.
	 */
	private uie_SelectorDelegate delegate = null;
	
	/**
	 * Event codes passed to fireEvent; ON_CHANGE is code 0.
	 */
	enum Event {
		
		ON_CHANGE(0);
		
		private int eventIndex;
		
		Event(int eventIndex) {
			this.eventIndex = eventIndex;
		}
		
		public int eventIndex() {
			return eventIndex;
		}
		
		/**
		 * Get an event by index.
		 * 
		 * @param eventIndex
		 *            The index of the event to return.
		 * @return The corresponding Event.
		 */
		public static Event getEvent(int eventIndex) {
			for (Event event : Event.values()) {
				if (event.eventIndex() == eventIndex) {
					return event;
				}
			}
			throw new IllegalArgumentException("There is no event for index "
					+ eventIndex);
		}
	}
	
	/**
	 * The indexes are the codes scripts call with. getFunction maps them back by a linear scan, so
	 * each index must stay unique.
	 */
	enum Function {
		
		GET_SELECTED_INDEX(0),
		SET_SELECTED_INDEX(1),
		GET_NAME(2),
		GET_VALUE(3),
		ADD_OPTION(4),
		SIZE(5),
		
		GET_HEIGHT(6),
		SET_BOUNDS(7),
		SET_TEXT_ALIGNMENT(8),
		
		FUCNTION_SET_BG_IMAGE(9),
		FUNCTION_SET_TRANSITION(10);
		
		private int functionIndex;
		
		Function(int functionIndex) {
			this.functionIndex = functionIndex;
		}
		
		public int functionIndex() {
			return functionIndex;
		}
		
		/**
		 * Get a function by index.
		 * 
		 * @param functionIndex
		 *            The index of the function to return.
		 * @return The corresponding Function.
		 */
		public static Function getFunction(int functionIndex) {
			for (Function function : Function.values()) {
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException("There is no function for "
					+ "index " + functionIndex);
		}
	}
	
	/**
	 * Creates a new Selector using the default delegate.
	 * 
	 * @param uieplayerImplementationDetails
	 *            an object provided by Player
	 */
	public uie_Selector(Object uieplayerImplementationDetails) {
		this(uieplayerImplementationDetails, new uie_SelectorDelegate());
	}
	
	/**
	 * Creates a new Selector using the given delegate.
	 * 
	 * @param uieplayerImplementationDetails
	 *            an object provided by Player
	 * @param delegate
	 *            the delegate to use for this Selector
	 */
	public uie_Selector(Object uieplayerImplementationDetails,
			uie_SelectorDelegate delegate) {
		super(uieplayerImplementationDetails);
		
		this.delegate = delegate;
		
		/*
		 * Check to see whether the Selector needs further initialization.
		 */
		if (delegate.getActivity() == null) {
			// A delegate that already has an activity is used as is. Otherwise it gets the
			// player's activity first, because initializeSelector throws when no activity is set.
			delegate.setActivity((PlayerApp) uieInternal_getPlayer()
					.getPlayerApp());
			delegate.initializeSelector(getServices());
		}
	}
	
	@Override
	public int getInterfaceId(String interfaceName) {
		return (INTERFACE_NAME.equals(interfaceName)) ? INTERFACE_ID : -1;
	}
	
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		// An index with no matching constant throws IllegalArgumentException here, before the
		// switch is reached.
		Function function = Function.getFunction(functionIndex);
		
		switch (function) {
			case GET_SELECTED_INDEX: {
				int index = delegate.getSelectedIndex();
				callContext.setReturnValue(index);
				break;
			}
			
			case SET_SELECTED_INDEX: {
				// The array starts with type markers, and getParameters replaces them with the
				// values read. It returns false when they cannot be read, in which case nothing
				// changes.
				Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
				
				if (callContext.getParameters(parameters)) {
					int column = (Integer) parameters[0];
					int row = (Integer) parameters[1];
					
					// The delegate stores only the row as the selection; it does not use the
					// column.
					delegate.setSelectedIndex(column, row);
				}
				break;
			}
			
			case GET_NAME: {
				Object[] parameters = { TYPE_INTEGER };
				// Stays empty when the parameter cannot be read, so a value is always returned.
				String name = "";

				if (callContext.getParameters(parameters)) {
					int index = (Integer) parameters[0];
					name = delegate.getName(index);
				}
				
				callContext.setReturnValue(name);
				break;
			}

			case GET_VALUE: {
				Object[] parameters = { TYPE_INTEGER };
				String value = "";
				
				if (callContext.getParameters(parameters)) {
					int index = (Integer) parameters[0];
					value = delegate.getValue(index);
				}
				
				callContext.setReturnValue(value);
				break;
			}
						
			case ADD_OPTION: {
				Object[] parameters = { TYPE_STRING, TYPE_STRING };
				
				if (callContext.getParameters(parameters)) {
					String name = (String) parameters[0];
					String value = (String) parameters[1];
					
					delegate.addOption(name, value);
				}
				break;
			}
			
			case SIZE: {
				int size = delegate.size();
				callContext.setReturnValue(size);
				break;
			}
			
			case GET_HEIGHT: {
				int height = delegate.getHeight();
				callContext.setReturnValue(height);
				break;
			}
			
			case SET_BOUNDS: {
				Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
				
				if (callContext.getParameters(parameters)) {
					int width = (Integer) parameters[0];
					int height = (Integer) parameters[1];
					
					delegate.setBounds(width, height);
				}
				break;
			}
			
			case SET_TEXT_ALIGNMENT: {
				Object[] parameters = { TYPE_INTEGER };
				
				if (callContext.getParameters(parameters)) {
					int align = (Integer) parameters[0];
					delegate.setTextAlignment(align);
				}
				break;
			}
			
			// Accepted as a no-op: no parameters are read and no value is returned.
			case FUCNTION_SET_BG_IMAGE: {
				break;
			}
			
			// Reached only by constants that have no case above.
			default:
				callContext.signalUJMLException();
		}
	}
	
	@Override
	public void show(int absoluteX, int absoluteY) {
		// Passes this component and the position to the delegate, which builds or rebuilds the
		// dialog on the UI thread.
		delegate.show(this, absoluteX, absoluteY);
	}
	
	@Override
	public void hide() {
		delegate.hide();
	}
	
}
