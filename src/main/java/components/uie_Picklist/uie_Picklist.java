/*
 * Exposes a picklist as a player component by mapping integer interface function indices onto a
 * delegate that does the list work. call decodes the index into a Function, reads the typed
 * parameters and forwards them, writing return values back into the call context. prepare creates
 * the picklist view through the player's view operation queue or marks an existing view for
 * reparenting. Show, hide and loaded images are also forwarded to the delegate.
 */
package components.uie_Picklist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;
import com.dalvavan.player.component.InterfaceReference;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.ViewElement;

public class uie_Picklist extends Component
{
	static final String INTERFACE_NAME = "uie_IPicklist";
	static final int INTERFACE_ID = 0;

	/**
	 * Performs the actual picklist work; every interface function, show, hide and loaded image is
	 * forwarded to it.
	 */
	private uie_PicklistDelegate delegate;

	enum Function
	{
		LOAD_PICKLIST_DATA(0),
		REMOVE_PICKLIST_ROW(1),
		ADD_PICKLIST_ROW(2),
		REORDER_PICKLIST(3),
		SET_BOUNDS(4),
		GET_HEIGHT(5);

		private int functionIndex;

		private Function(int functionIndex)
		{
			this.functionIndex = functionIndex;
		}

		public int functionIndex()
		{
			return functionIndex;
		}

		/**
		 * Linear search by index; an index with no matching constant throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static Function getFunction(int functionIndex)
		{
			for (Function function : values())
			{
				if (function.functionIndex() == functionIndex)
				{
					return function;
				}
			}
			throw new IllegalArgumentException("There is no function for index " + functionIndex);
		}
	}

	enum Event
	{
		ON_UPDATE(0);

		private int eventIndex;

		private Event(int eventIndex)
		{
			this.eventIndex = eventIndex;
		}

		public int eventIndex()
		{
			return eventIndex;
		}

		public static Event getEvent(int eventIndex)
		{
			for (Event event : values())
			{
				if (event.eventIndex() == eventIndex)
				{
					return event;
				}
			}
			throw new IllegalArgumentException("There is no event for index " + eventIndex);
		}
	}

	enum Action
	{
		Delete, Move, Add,
	}

	public uie_Picklist(Object uieplayerImplementationDetails)
	{
		this(uieplayerImplementationDetails, new uie_PicklistDelegate());
	}
	
	public uie_Picklist(Object uieplayerImplementationDetails, uie_PicklistDelegate delegate)
	{
		super(uieplayerImplementationDetails);
		this.delegate = delegate;
		// The delegate always gets this component as parent, but gets services and activity only
		// when it has no activity yet, so a delegate passed in with an activity keeps it.
		delegate.setParent(this);
		if(delegate.getActivity() == null)
		{
			delegate.setServices(getServices());
			delegate.setActivity((PlayerApp) uieInternal_getPlayer().getPlayerApp());
		}
	}

	@Override
	public int getInterfaceId(String interfaceName)
	{
		return INTERFACE_NAME.equals(interfaceName) ? INTERFACE_ID : -1;
	}

	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext)
	{
		// Dispatch uses the function index alone, and an index outside Function throws before the
		// switch.
		Function function = Function.getFunction(functionIndex);
		switch (function)
		{
		case REMOVE_PICKLIST_ROW:
		{
			Object[] parameters = { TYPE_INTEGER };
			if (callContext.getParameters(parameters))
			{
				int rownum = (Integer) parameters[0];
				delegate.removePicklistRow(rownum);
			}
			break;
		}
		case ADD_PICKLIST_ROW:
		{
			Object[] parameters = { TYPE_INTEGER };
			if (callContext.getParameters(parameters))
			{
				int rownum = (Integer) parameters[0];
				delegate.addPicklistRow(rownum);
			}
			break;
		}
		case REORDER_PICKLIST:
		{
			delegate.reorderPicklist();
			break;
		}
		case LOAD_PICKLIST_DATA:
		{
			Object[] parameters = { TYPE_REFERENCE, TYPE_INTEGER };
			if (callContext.getParameters(parameters))
			{
				InterfaceReference data = (InterfaceReference) parameters[0];
				int listType = (Integer) parameters[1];
				// The size the delegate reports after loading is handed back to the caller as the
				// return value.
				int size = delegate.loadPicklistData(callContext, data, listType);
				callContext.setReturnValue(size);
			}
			break;
		}
		case SET_BOUNDS:
		{
			Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
			if (callContext.getParameters(parameters))
			{
				final int width = (Integer) parameters[0];
				final int height = (Integer) parameters[1];
				delegate.setBounds(width, height);
			}
			break;
		}
		case GET_HEIGHT:
		{
			callContext.setReturnValue(delegate.getHeight());
			break;
		}
		default:
			callContext.signalUJMLException();
		}
	}

	@Override
	public void prepare()
	{
		// the picklist view is created through the player's view operation queue
		if (thisView == null)
		{
			PlayerApp app = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
			app.queueViewOperation(new PlayerApp.ViewOperation()
			{
				@Override
				public void run()
				{
					thisView = delegate.getPicklist();
				}

				@Override
				public String getRequestor()
				{
					return "uie_PickList";
				}

				@Override
				public String getOperationType()
				{
					return "prepare";
				}
			});
		}
		else
		{
			needsReparenting = true;
			oldParent = parentView;
		}
		// Set in both branches, so the current view becomes the parent for a newly created or a
		// reparented picklist.
		parentView = ViewElement.currentView;
	}

	@Override
	public void show(int absoluteX, int absoluteY)
	{
		delegate.show(absoluteX, absoluteY);
	}

	@Override
	public void unprepare()
	{
	}

	@Override
	public void hide()
	{
		delegate.hide();
	}

	@Override
	public void imageStatus(Object userDefined, Image image)
	{
		super.imageStatus(userDefined, image);
		if (image != null)
		{
			Bitmap bitmap = (Bitmap) image.getAvailableContent();
			// An immutable copy is wrapped, so the drawable keeps its own pixels after the image
			// is released below.
			bitmap = bitmap.copy(bitmap.getConfig(), false);
			Drawable drawable = new BitmapDrawable(bitmap);

			// userDefined is the row passed when the image was requested.
			delegate.setImage(drawable, userDefined);
			releaseImage(image);
		}
	}

}
