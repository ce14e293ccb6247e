/*
 * Shares through an ACTION_SEND intent limited to the package named by TWITTER_PACKAGE, and adds a
 * component interface, id 0, whose logout functions do nothing or report no support. The content
 * type property chooses text or image, and image content falls back to the text body when no image
 * reference is set. The activity is started without awaiting a result, so SENT fires as soon as
 * the launch succeeds.
 */
package components.uie_Share;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

public class uie_Twitter extends IShare {

	private static final String PROP_CALLBACK_URL = "twitter.callbackUrl";
	private static final String PROP_SECRET_KEY = "twitter.secretKey";
	private static final String PROP_CONSUMER_KEY = "twitter.consumerKey";
	private static final String PROP_CONTENT_TYPE = "twitter.contentType";

	private static final String PROP_IMAGE = "twitter.image";
	private static final String PROP_BODY = "twitter.body";

	private final static int INTERFACE_ID = 0;
	private static final String INTERFACE_NAME = "uie_ITwitter";

	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final int CONTENT_TYPE_IMAGE = 0;
	private static final int CONTENT_TYPE_TEXT = 1;

	protected uie_Twitter(final Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	private enum TwitterFunction {
		LOGOUT, IS_LOGOUT_SUPPORTED;

		/**
		 * Index 0 is LOGOUT, 1 is IS_LOGOUT_SUPPORTED, and anything else maps to null.
		 */
		public static TwitterFunction valueOf(final int ord) {
			final TwitterFunction function;
			switch (ord) {
			case 0:
				function = LOGOUT;
				break;
			case 1:
				function = IS_LOGOUT_SUPPORTED;
				break;
			default:
				function = null;
			}
			return function;
		}
	}

	@Override
	public void call(final int ifxId, final int functionIndex,
			final CallContext callContext) {
		// Id 0 matches getComponentId(), so "uie_ITwitter" resolved through getInterfaceId lands
		// here; every other id, including the IShare id 1, goes to IShare.call.
		if (ifxId == INTERFACE_ID) {
			final TwitterFunction func = TwitterFunction.valueOf(functionIndex);
			if (func == null) {
				callContext.signalUJMLException();
			} else {
				switch (func) {
				case IS_LOGOUT_SUPPORTED:
					callContext.setReturnValue(Boolean.FALSE);
					break;
				case LOGOUT:
					//Not supported
					break;
				}
			}
		} else {
			super.call(ifxId, functionIndex, callContext);
		}
	}

	@Override
	protected String getComponentName() {
		return INTERFACE_NAME;
	}

	@Override
	protected int getComponentId() {
		return INTERFACE_ID;
	}

	@Override
	protected boolean isSupported() {
		return checkForIntent();
	}

	private Boolean checkForIntent() {
		// Asks whether the named package has an activity accepting plain-text ACTION_SEND.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(TWITTER_PACKAGE);
		return checkForIntent(intent);
	}

	@Override
	protected void share() {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setPackage(TWITTER_PACKAGE);

		boolean send = false;
		String errMsg = "bad content type";
		// With -1 passed to getInt as the fallback, any value other than 0 or 1 matches neither
		// branch and ends in the "bad content type" error.
		final int contentType = getInt(PROP_CONTENT_TYPE, -1);

		if (contentType == CONTENT_TYPE_TEXT) {
			intent.setType("text/plain");
			final String msg = getString(PROP_BODY, "");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			send = true;
		} else if (contentType == CONTENT_TYPE_IMAGE) {
			final InterfaceReference ref = getRef(PROP_IMAGE, null);
			// Without an image reference the image case posts the text body instead; a uie_Bytes
			// image or any other component is refused with its own error message.
			if (ref == null || ref == InterfaceReference.NULL_INSTANCE) {
				final String urlStr = getString(PROP_BODY, "");
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, urlStr);
				send = true;
			} else {
				if (ref.getComponent() instanceof uie_Bytes) {
					errMsg = "image data not supported";
				} else {
					errMsg = "unexpected data type for image";
				}
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// SENT fires right after startActivity returns, since no result is awaited.
		if (send) {
			try {
				app.startActivity(intent);
				fireOnShareEvent(ShareEvent.SENT, "Twitter");
			} catch (final ActivityNotFoundException ax) {
				fireOnShareEvent(ShareEvent.ERROR, ax.getMessage());
			}
		} else {
			fireOnShareEvent(ShareEvent.ERROR, "Incorrect parameters: "
					+ errMsg);
		}
	}
}
