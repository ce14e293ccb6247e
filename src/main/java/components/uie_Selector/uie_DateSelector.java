package components.uie_Selector;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

/**
 * Adapts the uie_IDateSelector script interface to a delegate that owns the Android date dialog.
 * Months cross this interface 1-based.
 */
public class uie_DateSelector extends Component
{
	static final int INTERFACE_ID = 0;
	private static final String INTERFACE_NAME = "uie_IDateSelector";
	
	/**
	 * An enumeration of the functions implemented by DateSelector.
	 */
	enum Function {
		SET_DATE(0),
		GET_DAY(1),
		GET_MONTH(2),
		GET_YEAR(3),
		SET_RANGE(4);
		
		private int functionIndex;
		
		Function(int functionIndex) {
			this.functionIndex = functionIndex;
		}
		
		public int functionIndex() {
			return functionIndex;
		}
		
		/**
		 * Get a function by index.
		 * @param functionIndex The index of the function to return.
		 * @return The corresponding Function.
		 */
		public static Function getFunction(int functionIndex) {
			// A linear scan is enough for five entries. An unknown index throws, so call() never
			// reaches its switch with one.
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
	 * An enumeration of the events fired by DateSelector.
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
		 * @param eventIndex The index of the event to return.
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
	
	private uie_DateSelectorDelegate delegate;
	
	/**
	 * Creates a new DateSelector using the default delegate.
	 * @param uieplayerImplementationDetails an object provided by Player
	 */
	public uie_DateSelector(Object uieplayerImplementationDetails) {
		this(uieplayerImplementationDetails, new uie_DateSelectorDelegate());
	}
	
	/**
	 * Creates a new DateSelector using the given delegate.
	 * @param uieplayerImplementationDetails an object provided by Player
	 * @param delegate the delegate to use for this DateSelector
	 */
	public uie_DateSelector(Object uieplayerImplementationDetails,
			uie_DateSelectorDelegate delegate) {
		super(uieplayerImplementationDetails);
		
		// A delegate that already holds an activity is used as it is. It is not re-initialized, so
		// it keeps its services and date.
		this.delegate = delegate;
		
		/*
		 *  Check to see whether the DateSelector needs further initialization
		 */
		if (delegate.getActivity() == null) {
			delegate.setActivity((PlayerApp) uieInternal_getPlayer()
					.getPlayerApp());
			delegate.initializeDateSelector(getServices());
		}
	}
	
	@Override
	public int getInterfaceId(String interfaceName) {
		return (INTERFACE_NAME.equals(interfaceName)) ? INTERFACE_ID : -1;
	}
	
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		// An index outside 0..4 throws IllegalArgumentException here, before the default branch.
		Function function = Function.getFunction(functionIndex);
		
		switch (function) {
			case GET_DAY: {
				int day = delegate.getDay();
				callContext.setReturnValue(day);
				break;
			}
			
			case GET_MONTH: {
				// This is 1-based, for example March returns 3.
				int month = delegate.getMonth();
				callContext.setReturnValue(month);
				break;
			}
			
			case GET_YEAR: {
				int year = delegate.getYear();
				callContext.setReturnValue(year);
				break;
			}
			
			case SET_DATE: {
				Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER,
						TYPE_INTEGER };
				
				// If the parameters cannot be read, nothing changes and no value is returned.
				if (callContext.getParameters(parameters)) {
					int date = (Integer) parameters[0];
					int month = (Integer) parameters[1];
					int year = (Integer) parameters[2];
					
					// Argument order is day, month (1-based), year. The delegate silently ignores
					// values outside its ranges.
					delegate.setDate(date, month, year);
				}
				break;
			}
			
			case SET_RANGE: {
				Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
				
				if (callContext.getParameters(parameters)) {
					int start = (Integer) parameters[0];
					int end = (Integer) parameters[1];
					
					// The delegate only stores the range for its getters.
					delegate.setRange(start, end);
				}
				break;
			}
			
			default:
				callContext.signalUJMLException();
		}
	}
	
	@Override
	public void show(int absoluteX, int absoluteY) {
		delegate.show(absoluteX, absoluteY);
	}
	
	@Override
	public void hide() {
		delegate.hide();
	}
}
