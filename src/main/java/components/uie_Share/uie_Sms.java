/*
 * Builds an ACTION_SENDTO sms intent with the recipients in the URI and the body in an extra,
 * launches it for a result, and reports SENT on the matching result or ERROR when no activity is
 * found.
 */
package components.uie_Share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dalvavan.player.component.InterfaceReference;

public class uie_Sms extends IShare {

	private static final String SMS_PROTOCOL = "sms:"; //$NON-NLS-1$
	private static final String SMS_BODY = "sms_body"; //$NON-NLS-1$
	private static final int REQUEST_CODE = 463501157;
	private static final String INTERFACE_NAME = "uie_ISms"; //$NON-NLS-1$
	private final static int INTERFACE_ID = 0;
	private static final String PROP_RECIPIENTS = "sms.recipients";
	private static final String PROP_BODY = "sms.body";

	protected uie_Sms(final Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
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
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Probes with an sms URI holding no recipient, only a space.
		intent.setData(Uri.parse(SMS_PROTOCOL + ' ')); 
		return checkForIntent(intent);
	}

	@Override
	protected void share() {
		final InterfaceReference ref = getRef(PROP_RECIPIENTS, null);
		// Recipients follow a space and are joined with semicolons: [a, b] gives "sms: a;b", and
		// an empty list gives "sms: ".
		final StringBuilder recipients = new StringBuilder(SMS_PROTOCOL);
		final String[] recipientList = getListData(ref);
		if (recipientList.length > 0) {
			char prepend = ' ';
			for (String recipient : recipientList) {
				recipients.append(prepend).append(recipient);
				prepend = ';';
			}
		} else {
			recipients.append(' ');
		}
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(recipients.toString()));
		final String msg = getString(PROP_BODY, "");
		// The body travels in the extra named by SMS_BODY, not in the URI.
		intent.putExtra(SMS_BODY, msg); 
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			app.startActivityForResult(intent, REQUEST_CODE, this);
		} catch (final ActivityNotFoundException ax) {
			fireOnShareEvent(ShareEvent.ERROR, ax.getMessage());
		}
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Any result tagged with REQUEST_CODE is reported as SENT; other request codes go to the
		// superclass.
		if (requestCode == REQUEST_CODE) {
			fireOnShareEvent(ShareEvent.SENT, "SMS");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
