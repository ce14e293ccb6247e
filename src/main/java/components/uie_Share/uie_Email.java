/*
 * Builds an ACTION_SENDTO mail intent from the component's email properties and launches it for a
 * result, reporting SENT when the matching result returns and ERROR when no activity can take the
 * intent.
 */
package components.uie_Share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Vector;

public class uie_Email extends IShare {

	private static final String EMAIL_PROTOCOL = "mailto:"; //$NON-NLS-1$
	/**
	 * Tags this component's launch so onActivityResult can tell its result from others.
	 */
	private static final int REQUEST_CODE = 1893234768;
	private static final String INTERFACE_NAME = "uie_IEmail"; //$NON-NLS-1$
	private final static int INTERFACE_ID = 0;
	private static final String PROP_SUBJECT = "email.subject";
	private static final String PROP_TO_RECIPIENTS = "email.to.recipients";
	private static final String PROP_CC_RECIPIENTS = "email.cc.recipients";
	private static final String PROP_BCC_RECIPIENTS = "email.bcc.recipients";
	private static final String PROP_ATTACHMENT_URLS = "email.attachment.urls";
	private static final String PROP_BODY_IS_HTML = "email.body.type.ishtml";
	private static final String PROP_BODY = "email.body";

	protected uie_Email(final Object uieplayerImplementationDetails) {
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

	private boolean checkForIntent() {
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Probes with a mailto URI that names no address, only a space.
		intent.setData(Uri.parse(EMAIL_PROTOCOL + ' '));
		return checkForIntent(intent);
	}

	@Override
	protected void share() {
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The last recipient goes into the mailto URI and the rest into EXTRA_EMAIL: for [a, b, c]
		// the data is "mailto: c" and EXTRA_EMAIL is [a, b]; with no recipients the data is just
		// "mailto:".
		String[] values = getListData(getRef(PROP_TO_RECIPIENTS, null));
		final StringBuilder buff = new StringBuilder(EMAIL_PROTOCOL);
		if (values.length > 0) {
			buff.append(' ').append(values[values.length - 1]);
			if (values.length > 1) {
				final String[] to = new String[values.length - 1];
				System.arraycopy(values, 0, to, 0, to.length);
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			}
		}
		intent.setData(Uri.parse(buff.toString()));

		values = getListData(getRef(PROP_CC_RECIPIENTS, null));
		if (values.length > 0) {
			intent.putExtra(Intent.EXTRA_CC, values);
		}

		values = getListData(getRef(PROP_BCC_RECIPIENTS, null));
		if (values.length > 0) {
			intent.putExtra(Intent.EXTRA_BCC, values);
		}
		// Null entries are skipped; one remaining URI is put as a single EXTRA_STREAM and two or
		// more as a parcelable list, so a list of only nulls adds no stream.
		values = getListData(getRef(PROP_ATTACHMENT_URLS, null));
		if (values.length > 0) {
			final Vector<Uri> vector = new Vector<Uri>(values.length);
			for (String url : values) {
				if (url != null) {
					vector.add(Uri.parse(url));
				}
			}
			final Uri[] uris = new Uri[vector.size()];
			vector.toArray(uris);
			if (uris.length == 1) {
				intent.putExtra(android.content.Intent.EXTRA_STREAM, uris[0]);
			} else if (uris.length > 1) {
				intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, new ArrayList<Uri>(vector));
			}
		}
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(PROP_SUBJECT, "")); 
		final String body = getString(PROP_BODY, "");
		// With the HTML flag set, the body is parsed into a Spanned so the receiver gets styled
		// text instead of markup.
		if (getBool(PROP_BODY_IS_HTML, Boolean.FALSE)) {
			final Spanned html = Html.fromHtml(body);
			intent.putExtra(Intent.EXTRA_TEXT, html);
		} else {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// A missing activity is reported as an ERROR event carrying the exception message instead
		// of being thrown.
		try {
			app.startActivityForResult(intent, REQUEST_CODE, this);
		} catch (final ActivityNotFoundException ax) {
			fireOnShareEvent(ShareEvent.ERROR, ax.getMessage());
		}
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Any result tagged with REQUEST_CODE is reported as SENT without consulting the result
		// code; other requests go to the superclass.
		if (requestCode == REQUEST_CODE) {
			fireOnShareEvent(ShareEvent.SENT, "E-Mail");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
