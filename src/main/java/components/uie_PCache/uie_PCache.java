package components.uie_PCache;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

/**
 * Serves "uie_IPCache" (id 0): fetches URLs into the player's persistent cache and keeps them
 * there, locks and unlocks cached URLs, and reports the space left. The player creates it
 * directly, with itself as the implementation details. The progress of a fetch comes back as
 * events carrying the fetch id: 0 onFetchSucceeded, 1 onFetchFailed, 2 onFetchStarted.
 */
public class uie_PCache extends Component
{
	private static final String interfaceName = "uie_IPCache";
	private static final int interfaceId = 0;

	// Requests to the player, through extra()
	private static final int EXTRA_FETCH = 6;
	private static final int EXTRA_FETCH_WITH_ID = 7;
	private static final int EXTRA_LOCK = 8;
	private static final int EXTRA_AVAILABLE_SPACE = 9;

	// Functions
	private static final int FUNCTION_fetch = 0;
	private static final int FUNCTION_fetchWithId = 1;
	private static final int FUNCTION_lock = 2;
	private static final int FUNCTION_unlock = 3;
	private static final int FUNCTION_getAvailableSpace = 4;

	// Callback codes of the player's reader, which are also the event indexes
	private static final int CALLBACK_FETCHSUCCEEDED = 0;
	private static final int CALLBACK_FETCHFAILED = 1;
	private static final int CALLBACK_FETCHSTARTED = 2;

	public uie_PCache(Object uieplayerImplementationDetails)
	{
		super(uieplayerImplementationDetails);
	}

	public int getInterfaceId(String ifxName)
	{
		if (interfaceName.compareTo(ifxName) == 0)
		{
			return interfaceId;
		}
		return -1;
	}

	public void call(int ifxId, int functionIndex, CallContext cc)
	{
		if (ifxId != interfaceId)
		{
			cc.signalUJMLException();
			return;
		}
		switch (functionIndex)
		{
			case FUNCTION_fetch:
			{
				// fetch(url) -> the id of the fetch; events report its progress.
				Object[] prms = { TYPE_STRING };
				if (cc.getParameters(prms))
				{
					String url = cc.urlFromRelativeReference((String)prms[0]);
					cc.setReturnValue(new Integer(getServices().extra(EXTRA_FETCH, new Object[] { this, url })));
				}
				break;
			}
			case FUNCTION_fetchWithId:
			{
				// fetchWithId(url, id) -> the id, which the events then carry.
				Object[] prms = { TYPE_STRING, TYPE_INTEGER };
				if (cc.getParameters(prms))
				{
					String url = cc.urlFromRelativeReference((String)prms[0]);
					cc.setReturnValue(new Integer(getServices().extra(EXTRA_FETCH_WITH_ID, new Object[] { this, url, prms[1] })));
				}
				break;
			}
			case FUNCTION_lock:
			{
				// lock(url) -> true when the URL is held in the cache.
				Object[] prms = { TYPE_STRING };
				if (cc.getParameters(prms))
				{
					int status = getServices().extra(EXTRA_LOCK, new Object[] { cc.urlFromRelativeReference((String)prms[0]), Boolean.TRUE });
					cc.setReturnValue(status == 1 ? Boolean.TRUE : Boolean.FALSE);
				}
				break;
			}
			case FUNCTION_unlock:
			{
				// unlock(url): the URL may be dropped from the cache again.
				Object[] prms = { TYPE_STRING };
				if (cc.getParameters(prms))
				{
					getServices().extra(EXTRA_LOCK, new Object[] { cc.urlFromRelativeReference((String)prms[0]), Boolean.FALSE });
				}
				break;
			}
			case FUNCTION_getAvailableSpace:
				cc.setReturnValue(new Integer(getServices().extra(EXTRA_AVAILABLE_SPACE, null)));
				break;
			default:
				cc.signalUJMLException();
		}
	}

	/**
	 * Called by the player's reader, on its own thread, as a fetch starts, succeeds or fails. The
	 * parameter is the Integer id of the fetch. fireEvent queues the event for the script.
	 */
	public int callback(int callbackCode, Object callbackParameter)
	{
		switch (callbackCode)
		{
			case CALLBACK_FETCHSUCCEEDED:
			case CALLBACK_FETCHFAILED:
			case CALLBACK_FETCHSTARTED:
				getServices().fireEvent(interfaceId, callbackCode, new Object[] { callbackParameter });
				return 0;
		}
		return -1;
	}
}
